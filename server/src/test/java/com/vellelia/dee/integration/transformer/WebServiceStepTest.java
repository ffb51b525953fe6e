package com.vellelia.dee.integration.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web service step against a CXF endpoint published on 127.0.0.1: the step reads the WSDL,
 * builds its classes and calls an operation with the payload's values by position.
 */
class WebServiceStepTest {

	public static class Order {
		public String code;
		public int amount;
	}

	@WebService(targetNamespace = "http://orders.test/", serviceName = "OrderService")
	public static class OrderService {
		public String place(@WebParam(name = "customer") String customer, @WebParam(name = "order") Order order) {
			return customer + " ordered " + order.amount + " x " + order.code;
		}
	}

	static Endpoint endpoint;

	static String wsdl;

	@BeforeAll
	static void publish() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String address = "http://127.0.0.1:" + port + "/orders";
		endpoint = Endpoint.publish(address, new OrderService());
		wsdl = address + "?wsdl";
	}

	@AfterAll
	static void stop() {
		endpoint.stop();
	}

	static Object[] settings() {
		return new Object[] {"ws_path", wsdl, "ws_method", "place", "connectTimeout", 3000, "readTimeout", 30000};
	}

	@Test
	void callsTheOperationWithAMapAsItsBeanArgument() throws Throwable {
		Map<String, Object> order = new HashMap<>();
		order.put("code", "A1");
		order.put("amount", 3);
		List<Object> payload = Arrays.asList("dee", order);
		assertEquals(Collections.singletonList("dee ordered 3 x A1"), Steps.message("DeeWebserviceTransformer", payload, settings()).getPayload());
	}

	@Test
	void refusesAWrongNumberOfArguments() {
		Throwable e = assertThrows(IllegalArgumentException.class,
				() -> Steps.message("DeeWebserviceTransformer", Collections.singletonList("dee"), settings()));
		assertTrue(e.getMessage().contains("请求参数个数为[2]，而实际传入参数个数为[1]"), e.getMessage());
	}
}
