package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class HttpInboundTest extends FlowTestSupport {

	@Test
	void requestCrossesTheLoopBackToTheFlowAndBack() {
		deploy("HttpEcho", "Echo", "{\"id\":\"p1\",\"bigType\":\"inbound\",\"smallType\":\"Http\",\"request_channel\":\"EchoRequest\"}",
				inbound("EchoRequest") + channel("EchoRequest", true, "HttpEcho", "Echo", "Greet")
						+ groovy("EchoRequest", "EchoReply", "Greet", "'hello ' + payload.name + '/' + message.getInboundProperty('x-test')")
						+ channel("EchoReply", false, "HttpEcho", "Echo", "Reply")
						+ groovy("EchoReply", null, "Reply", "message.setInboundProperty('Http_Response_Header', ['X-Flow': 'echo']); payload.toUpperCase()"),
				"autoRun=true\nstartIndex=1\n");
		icm.loadNewIntegrationContext();

		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Test", "abc");
		ResponseEntity<String> r = new TestRestTemplate().exchange("http://127.0.0.1:" + port + "/http/EchoRequest?name=dee",
				HttpMethod.GET, new HttpEntity<>(headers), String.class);
		assertEquals("HELLO DEE/ABC", r.getBody());
		assertEquals("echo", r.getHeaders().getFirst("X-Flow"));
	}
}
