/*
 * Registers a ServerEndpointExporter bean, which makes Spring register @ServerEndpoint classes
 * with the standard WebSocket container.
 */
package com.vellelia.dee.integration.configfilesync.websocket;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
public class WebSocketConfig {

    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
