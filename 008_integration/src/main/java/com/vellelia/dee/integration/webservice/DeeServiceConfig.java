/*
 * Builds and publishes a CXF JAX-WS web service as a Spring bean: a WSImpl wired with the injected
 * deploy data access is wrapped in an endpoint on the injected bus, has the authorization
 * interceptor attached, and is published.
 */
package com.vellelia.dee.integration.webservice;

import com.vellelia.dee.web.data.access.IDeployDataAccess;

import javax.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("deeDefaultDeeServiceConfig")
public class DeeServiceConfig {

    @Autowired
    private Bus bus;

    @Autowired
    private IDeployDataAccess deployDataAccess;

    @Autowired
    private CXFAuthorizationInterceptor ci;

    @Bean("deeDefaultEndpoint")
    public Endpoint endpoint() {
        // WSImpl is created with new, not by Spring, so its data access must be set by hand.
        WSImpl ws = new WSImpl();
        ws.setDeployDataAccess(deployDataAccess);
        EndpointImpl endpoint = new EndpointImpl(bus, ws);
        // The interceptor is added before publishing, so no call reaches the service unchecked.
        endpoint.getInInterceptors().add(ci);
        // The address is relative, so it resolves against the bus's transport.
        endpoint.publish("/DeeWSService");
        return endpoint;
    }
}
