/*
 * A JAX-WS Service subclass that builds a proxy for the deeSpServiceWrapped port, implementing
 * BokeDeeServiceWS. Callers supply a WSDL URL; WSClient always passes the URL taken from the
 * request, so the address in the annotation is only a default. Each getter returns a new proxy
 * bound to the port's qualified name.
 */
package com.vellelia.dee.service;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "BokeDeeServiceWSService", targetNamespace = "http://vellelia.com/dee/service/", wsdlLocation = "http://localhost:48000/BokeDee/services/deeSpServiceWrapped?wsdl")
public class BokeDeeServiceWSService
    extends Service
{

    public BokeDeeServiceWSService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the fixed service QName, so the WSDL at wsdlLocation must declare a service with that
     * namespace and local name, or construction fails.
     */
    public BokeDeeServiceWSService(URL wsdlLocation) {
        super(wsdlLocation, new QName("http://vellelia.com/dee/service/", "BokeDeeServiceWSService"));
    }

    @WebEndpoint(name = "deeSpServiceWrapped")
    public BokeDeeServiceWS getDeeSpServiceWrapped() {
        return super.getPort(new QName("http://vellelia.com/dee/service/", "deeSpServiceWrapped"), BokeDeeServiceWS.class);
    }

    @WebEndpoint(name = "deeSpServiceWrapped")
    public BokeDeeServiceWS getDeeSpServiceWrapped(WebServiceFeature... features) {
        return super.getPort(new QName("http://vellelia.com/dee/service/", "deeSpServiceWrapped"), BokeDeeServiceWS.class, features);
    }

}
