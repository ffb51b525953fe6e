/*
 * Sends a payload to a named gateway over RMI on the local host and returns the reply's payload.
 */
package com.vellelia.dee.integration.webservice;

import com.vellelia.dee.integration.classloader.DeeClassLoaderHelper;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;

import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

public class DeeWebServiceFactoryBean {

	protected Object invokeVMService(String vmName, Object payload) {
		// The port comes only from the rmi_port system property and must be non-empty.
		String rmi_port = System.getProperty("rmi_port");
		if (rmi_port == null || "".equals(rmi_port)) {
			throw new RuntimeException("rmi_port is required!");
		}
		Thread.currentThread().setContextClassLoader(DeeClassLoaderHelper.getClassLoader());
		RmiOutboundGateway gateway = new RmiOutboundGateway(
				"rmi://localhost:" + rmi_port + "/" + "com.vellelia.dee.integration.rmiGateway." + vmName);
		Message msg = MessageBuilder.withPayload(payload).build();
		Message rs = (Message) gateway.handleRequestMessage(msg);
		return rs.getPayload();
	}
}
