package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.dee.yigo2.function.InvokePost;
import com.vellelia.yigo.mid.base.DefaultContext;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * 019's function, called as the ERP host calls it, POSTs to a loaded flow's /http/&lt;channel&gt;
 * and returns RETURNCODE|RETURNMSG of the MESSAGE/HEADER reply the flow builds.
 */
class InvokePostFlowTest extends FlowTestSupport {

	@Test
	void functionReturnsTheFlowsCodeAndMessage() throws Throwable {
		deploy("Erp", "Order", "{\"id\":\"p1\",\"bigType\":\"inbound\",\"smallType\":\"Http\",\"request_channel\":\"ErpOrder\"}",
				inbound("ErpOrder") + channel("ErpOrder", true, "Erp", "Order", "N") + groovy("ErpOrder", null, "N",
						"'<MESSAGE><HEADER><RETURNCODE>0</RETURNCODE><RETURNMSG>got ' + new String(payload.bokedee_request_body, 'UTF-8')"
								+ " + '</RETURNMSG></HEADER></MESSAGE>'"),
				"autoRun=true\n");
		icm.loadNewIntegrationContext();

		// a URL prefix key that interfaceURL.properties does not hold: read from the system properties
		System.setProperty("InvokePostFlowTest.url", "http://127.0.0.1:" + port);
		assertEquals("0|got order 001", new InvokePost().doCmd(new DefaultContext(),
				new ArrayList<Object>(Arrays.asList("/http/ErpOrder", "order 001", "InvokePostFlowTest.url", "", "", ""))));
	}
}
