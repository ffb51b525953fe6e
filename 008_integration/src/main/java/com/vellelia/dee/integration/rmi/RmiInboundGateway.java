/*
 * Exports itself through an RmiServiceExporter under the prefix plus the request channel name, so
 * the channel name must be set before onInit runs. The exported interface is
 * RequestReplyExchanger. Its exchange method either waits for the flow's reply or just sends the
 * message one way. destroy unexports the service after the gateway itself is shut down.
 */
package com.vellelia.dee.integration.rmi;

import java.rmi.RemoteException;
import java.rmi.registry.Registry;

import org.springframework.integration.gateway.MessagingGatewaySupport;
import org.springframework.integration.gateway.RequestReplyExchanger;
import org.springframework.messaging.Message;
import org.springframework.remoting.rmi.RmiServiceExporter;

/**
 * Receives the messages that an RmiOutboundGateway sends to
 * rmi://host:registryPort/com.vellelia.dee.integration.rmiGateway.&lt;request channel&gt; and hands
 * them to the request channel, answering with the reply when one is expected. It works as
 * spring-integration-rmi's inbound gateway, under this program's service-name prefix.
 */
public class RmiInboundGateway extends MessagingGatewaySupport implements RequestReplyExchanger {

    public static final String SERVICE_NAME_PREFIX = "com.vellelia.dee.integration.rmiGateway.";

    private final RmiServiceExporter exporter = new RmiServiceExporter();

    private String requestChannelName;

    private int registryPort = Registry.REGISTRY_PORT;

    private boolean expectReply = true;

    @Override
    public void setRequestChannelName(String requestChannelName) {
        // Also kept here because onInit builds the export name from it.
        super.setRequestChannelName(requestChannelName);
        this.requestChannelName = requestChannelName;
    }

    public void setRegistryPort(int registryPort) {
        this.registryPort = registryPort;
    }

    public void setExpectReply(boolean expectReply) {
        this.expectReply = expectReply;
    }

    @Override
    public String getComponentType() {
        return "rmi:inbound-gateway";
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The registry port defaults to Registry.REGISTRY_PORT, the standard RMI registry port
        // 1099.
        this.exporter.setRegistryPort(this.registryPort);
        this.exporter.setService(this);
        this.exporter.setServiceInterface(RequestReplyExchanger.class);
        // Example: channel "orderIn" is exported as
        // com.vellelia.dee.integration.rmiGateway.orderIn, the same name HttpServiceController
        // builds in its RMI URL.
        this.exporter.setServiceName(SERVICE_NAME_PREFIX + this.requestChannelName);
        try {
            // The exporter is not a Spring bean here, so its afterPropertiesSet has to be called
            // by hand to bind the service; a RemoteException stops initialisation.
            this.exporter.afterPropertiesSet();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Message<?> exchange(Message<?> request) {
        if (this.expectReply) {
            return sendAndReceiveMessage(request);
        }
        // One-way mode: the message is sent without waiting for a reply, and the remote caller
        // gets null back.
        send(request);
        return null;
    }

    @Override
    public void destroy() {
        super.destroy();
        try {
            // Unexporting frees the registry name; a failure is only logged, so shutdown carries
            // on.
            this.exporter.destroy();
        } catch (RemoteException e) {
            logger.warn(e, "RMI service could not be unexported");
        }
    }
}
