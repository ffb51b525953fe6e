package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.webservice.WS;
import com.vellelia.dee.web.data.access.IDeployDataAccess;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SoapEntryTest extends FlowTestSupport {

	@Autowired
	IDeployDataAccess deployDataAccess;

	WS client(String user, String password) {
		JaxWsProxyFactoryBean f = new JaxWsProxyFactoryBean();
		f.setServiceClass(WS.class);
		f.setAddress("http://127.0.0.1:" + port + "/ws/DeeWSService");
		f.setUsername(user);
		f.setPassword(password);
		return (WS) f.create();
	}

	@Test
	void actionRunsItsFlowBehindBasicAuth() {
		deploy("WsEntry", "Order", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"WsOrder\"}",
				inbound("WsOrder") + channel("WsOrder", true, "WsEntry", "Order", "N") + groovy("WsOrder", null, "N", "'got ' + payload"),
				"autoRun=true\n");
		write("deployConfig/BaseConfig/WebServiceActionMapping.json", "[{\"id\":\"m1\",\"key\":\"order\",\"interfaces\":\"WsEntry\","
				+ "\"services\":\"Order\",\"requestChannel\":\"WsOrder\",\"isauth\":1,\"username\":\"u\",\"password\":\"p\"},"
				+ "{\"id\":\"m2\",\"key\":\"open\",\"interfaces\":\"WsEntry\",\"services\":\"Order\",\"requestChannel\":\"WsOrder\",\"isauth\":0}]");
		// what the runtime caches after the licence check
		deployDataAccess.getCacheConfig().put("webServiceMappingConfig",
				deployDataAccess.findPublicDeployList("WebServiceActionMapping.json"));
		icm.loadNewIntegrationContext();

		assertEquals("got <a/>", client("u", "p").deeService("order", "<a/>"));
		assertEquals("got x", client(null, null).deeService("open", "x"));
		assertTrue(assertThrows(SOAPFaultException.class, () -> client("u", "bad").deeService("order", "x")).getMessage()
				.contains("401"));
		assertTrue(assertThrows(SOAPFaultException.class, () -> client(null, null).deeService("none", "x")).getMessage()
				.contains("none"));
	}
}
