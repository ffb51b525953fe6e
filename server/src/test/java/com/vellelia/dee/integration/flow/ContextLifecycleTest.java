package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;

import com.vellelia.dee.integration.web.controller.InterfaceRunManagerController;
import com.vellelia.dee.web.util.LicInfoVerify;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

class ContextLifecycleTest extends FlowTestSupport {

	@Autowired
	InterfaceRunManagerController controller;

	/** A flow whose context notes its start in the system property "lifeOrder". */
	static void life(String name, String special) {
		deploy(name, "S", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"Http\",\"request_channel\":\"" + name + "Request\"}",
				inbound(name + "Request") + channel(name + "Request", true, name, "S", "N")
						+ groovy(name + "Request", null, "N", "payload")
						+ "<bean class=\"org.springframework.beans.factory.config.MethodInvokingFactoryBean\">"
						+ "<property name=\"staticMethod\" value=\"java.lang.System.setProperty\"/><property name=\"arguments\"><list>"
						+ "<value>lifeOrder</value><value>#{T(java.lang.System).getProperty('lifeOrder','')}" + name + ";</value>"
						+ "</list></property></bean>\n",
				special);
	}

	boolean running(String name) {
		return icm.getFolderContextMap().get(name).isRunning();
	}

	@Test
	void loadsStartsInOrderAndIsRunThroughTheController() {
		life("LifeA", "autoRun=true\nstartIndex=2\n");
		life("LifeB", "autoRun=true\nstartIndex=1\n");
		life("LifeC", "autoRun=false\n");
		icm.loadNewIntegrationContext();
		assertTrue(running("LifeA") && running("LifeB"));
		assertFalse(running("LifeC"));

		MockHttpServletRequest request = new MockHttpServletRequest();
		String refused = controller.handleMessage(request, "stop", "[\"LifeA\"]").getBody();
		assertFalse(refused.startsWith("["), refused);
		assertTrue(running("LifeA"));

		try (MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class)) {
			lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
			lic.when(() -> LicInfoVerify.verifyMaxInterface(anyInt())).thenReturn("success");
			assertTrue(controller.handleMessage(request, "stop", "[\"LifeA\"]").getBody().contains("\"mode\":\"start\""));
			assertFalse(running("LifeA"));
			controller.handleMessage(request, "start", "[\"LifeA\",\"LifeC\"]");
			assertTrue(running("LifeA") && running("LifeC"));

			life("LifeD", "autoRun=true\n");
			controller.handleMessage(request, "refresh", null);
			assertTrue(running("LifeD"));

			System.clearProperty("lifeOrder");
			controller.handleMessage(request, "reload", null);
			assertTrue(running("LifeA") && running("LifeD"));
			// no startIndex first, then by startIndex
			String order = System.getProperty("lifeOrder");
			assertTrue(order.indexOf("LifeD;") < order.indexOf("LifeB;") && order.indexOf("LifeB;") < order.indexOf("LifeA;"), order);
			assertFalse(running("LifeC"));
		}

		String published = controller.getServicePublishInfo(request, null).getBody();
		assertTrue(published.contains("/http/LifeBRequest"), published);
		assertEquals(1, published.split("/http/LifeBRequest", -1).length - 1);
	}
}
