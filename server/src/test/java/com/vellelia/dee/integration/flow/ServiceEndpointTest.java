package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class ServiceEndpointTest extends FlowTestSupport {

	@Test
	void webServiceInboundIsGeneratedCompiledAndPublished() {
		String define = "{\\\"serviceName\\\":\\\"greeter\\\",\\\"targetNamespace\\\":\\\"http://flows.test/\\\",\\\"methodName\\\":\\\"greet\\\","
				+ "\\\"requestParams\\\":[{\\\"key\\\":\\\"name\\\",\\\"type\\\":\\\"java.lang.String\\\",\\\"isArray\\\":\\\"false\\\"}],"
				+ "\\\"responseParams\\\":[{\\\"key\\\":\\\"greeting\\\",\\\"type\\\":\\\"java.lang.String\\\",\\\"isArray\\\":\\\"false\\\"}],"
				+ "\\\"isAuth\\\":1,\\\"username\\\":\\\"u\\\",\\\"password\\\":\\\"p\\\"}";
		String channel = "boke_dee_ws_WsService_Greet";
		deploy("WsService", "Greet", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"WebService\",\"paramDefine\":\"" + define + "\"}",
				inbound(channel) + channel(channel, true, "WsService", "Greet", "N") + groovy(channel, null, "N", "'hi ' + payload.name"),
				"autoRun=true\n");
		icm.loadNewIntegrationContext();

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_XML);
		String call = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<t:greetResquest xmlns:t=\"http://flows.test/\"><name>dee</name></t:greetResquest></s:Body></s:Envelope>";
		String url = "http://127.0.0.1:" + port + "/ws/Greeter";
		ResponseEntity<String> r = new TestRestTemplate("u", "p").postForEntity(url, new HttpEntity<>(call, headers), String.class);
		assertTrue(r.getBody().contains(">hi dee</greeting>"), r.getBody());
		assertEquals(500, new TestRestTemplate("u", "bad").postForEntity(url, new HttpEntity<>(call, headers), String.class)
				.getStatusCodeValue());
	}
}
