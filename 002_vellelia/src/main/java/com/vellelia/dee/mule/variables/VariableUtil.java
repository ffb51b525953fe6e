/*
 * Stores named variables as inbound message properties under a fixed prefix, with the name
 * CURRENT, in any letter case, standing for the payload itself.
 */
package com.vellelia.dee.mule.variables;

import org.mule.api.MuleMessage;
import org.mule.api.transport.PropertyScope;

public class VariableUtil {

	/**
	 * Example: variable "order" is kept in property "com_vellelia_dee_order".
	 */
	private static final String PREFIX = "com_vellelia_dee_";

	public static final String CURRENT = "CURRENT";
	
	public static Object getVariable(MuleMessage mm, String variableName) {

		if(CURRENT.equalsIgnoreCase(variableName)) {
			return mm.getPayload();
		}
		
		return mm.getProperty(PREFIX + variableName, PropertyScope.INBOUND);
	}

	public static void saveVariable(MuleMessage mm, String variableName, Object variable) {

		if(CURRENT.equalsIgnoreCase(variableName)) {
			mm.setPayload(variable);
		}else{
			mm.setProperty(PREFIX + variableName, variable, PropertyScope.INBOUND);
		}
		
	}
	
	/**
	 * There is no CURRENT check here, so removing "CURRENT" removes only a prefixed property and
	 * leaves the payload.
	 */
	public static Object removeVariable(MuleMessage mm, String variableName){
		return mm.removeProperty(PREFIX + variableName, PropertyScope.INBOUND);
	}
}
