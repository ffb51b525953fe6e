package com.vellelia.dee.mule.util.log;

import org.mule.api.MuleMessage;

/**
 * Finds a business value of the message for the log by an expression.
 */
public abstract class AbstractBusinessDataFind {

	public abstract String findData(MuleMessage message, String expression);
}
