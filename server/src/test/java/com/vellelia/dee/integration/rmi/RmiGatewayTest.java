/*
 * Checks that an RmiOutboundGateway call reaches an RmiInboundGateway and comes back carrying the
 * reply that a channel subscriber produced. The inbound gateway lives in a small Spring context
 * and feeds the channel registered as orders_in. The outbound gateway is pointed at a URL made of
 * the same port plus a name that ends in that channel name.
 */
package com.vellelia.dee.integration.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/** A message sent through RMI to a request channel, as the VM services call each other. */
class RmiGatewayTest {

    @Test
    void outboundGatewayReachesTheInboundGatewayOfTheChannel() throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free port, and the socket is closed before the
        // gateway binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        DirectChannel channel = new DirectChannel();
        // The subscriber replies by sending "re:" plus the payload to the channel in the
        // reply-channel header, so the cast needs a MessageChannel there and not a channel name.
        channel.subscribe(m -> ((MessageChannel) m.getHeaders().getReplyChannel())
                .send(MessageBuilder.withPayload("re:" + m.getPayload()).build()));
        int registryPort = port;
        try (GenericApplicationContext ctx = new GenericApplicationContext()) {
            ctx.registerBean("orders_in", DirectChannel.class, () -> channel);
            ctx.registerBean("gateway", RmiInboundGateway.class, () -> {
                RmiInboundGateway gateway = new RmiInboundGateway();
                gateway.setRequestChannelName("orders_in");
                gateway.setRegistryPort(registryPort);
                return gateway;
            });
            // The refresh creates both beans, so the inbound gateway exists before the outbound
            // call.
            ctx.refresh();

            RmiOutboundGateway out = new RmiOutboundGateway(
                    "rmi://127.0.0.1:" + port + "/com.vellelia.dee.integration.rmiGateway.orders_in");
            Message<?> reply = (Message<?>) out.handleRequestMessage(MessageBuilder.withPayload("42").build());
            // A payload of "42" returns as "re:42", which proves it went through the subscriber
            // and back over RMI.
            assertEquals("re:42", reply.getPayload());
        }
    }
}
