package com.vellelia.dee.integration.rmi;

/**
 * Sends a message to the RmiInboundGateway at the given rmi:// URL and returns its reply;
 * spring-integration-rmi's outbound gateway.
 */
public class RmiOutboundGateway extends org.springframework.integration.rmi.RmiOutboundGateway {

    public RmiOutboundGateway(String url) {
        super(url);
    }
}
