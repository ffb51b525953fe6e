/*
 * Declares the SOAP port that clients call. Its single operation, deeServiceHv, sends two strings,
 * xml and action, wrapped in a deeServiceHv request element (the DeeServiceHv bean). It returns
 * the string carried in the deeServiceHvReturn element of the deeServiceHvResponse wrapper (the
 * DeeServiceHvResponse bean). ObjectFactory is listed so JAXB knows both wrapper classes.
 */
package com.vellelia.dee.service;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://vellelia.com/dee/service/", name = "BokeDeeServiceWS")
@XmlSeeAlso({ ObjectFactory.class })
public interface BokeDeeServiceWS {

    @WebResult(name = "deeServiceHvReturn", targetNamespace = "http://vellelia.com/dee/service/")
    @RequestWrapper(localName = "deeServiceHv", targetNamespace = "http://vellelia.com/dee/service/", className = "com.vellelia.dee.service.DeeServiceHv")
    @WebMethod
    @ResponseWrapper(localName = "deeServiceHvResponse", targetNamespace = "http://vellelia.com/dee/service/", className = "com.vellelia.dee.service.DeeServiceHvResponse")
    public String deeServiceHv(
        @WebParam(name = "xml", targetNamespace = "http://vellelia.com/dee/service/")
        String xml,
        @WebParam(name = "action", targetNamespace = "http://vellelia.com/dee/service/")
        String action
    );
}
