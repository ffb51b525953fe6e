/*
 * Describes one API call by its method name, text parameters and expected response class.
 */
package com.vellelia.dee.api;

import java.util.Map;

public interface BokeDeeRequest {

	String getApiMethodName();
    /**
	 * @return the fields
	 */
 	public Map<String,String> getTextParams();

 	public Class getResponseClass();
}
