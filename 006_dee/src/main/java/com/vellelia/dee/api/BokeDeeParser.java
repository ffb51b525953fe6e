/*
 * Contract for turning a raw response string into a response object.
 */
package com.vellelia.dee.api;

public interface BokeDeeParser {

	  Object parse(String rsp) throws ApiException;
	  
	  Class getResponseClass() throws ApiException;
}
