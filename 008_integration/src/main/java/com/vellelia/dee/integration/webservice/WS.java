/*
 * A JAX-WS contract with one operation, deeService, which takes an action string and a data string
 * and returns an Object. WSImpl implements it, and CXFAuthorizationInterceptor relies on action
 * being the first parameter.
 */
package com.vellelia.dee.integration.webservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(targetNamespace = "http://vellelia.com/dee/service/", name = "WS")
public interface WS {
	@WebResult(name = "return", targetNamespace = "")
	@WebMethod(action = "urn:deeService")
	public java.lang.Object deeService(
			@WebParam(name = "action", targetNamespace = "") java.lang.String action,
			@WebParam(name = "data", targetNamespace = "") java.lang.String data);
}
