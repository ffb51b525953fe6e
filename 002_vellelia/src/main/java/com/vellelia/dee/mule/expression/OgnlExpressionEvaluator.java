/*
 * Evaluates an OGNL expression with the message payload as the root object and returns its value.
 * Any OgnlException is rethrown as a MuleRuntimeException that keeps the original message and
 * cause.
 */
package com.vellelia.dee.mule.expression;

import ognl.Ognl;
import ognl.OgnlException;

import org.mule.api.MuleMessage;
import org.mule.api.MuleRuntimeException;
import org.mule.api.expression.ExpressionEvaluator;
import org.mule.config.i18n.MessageFactory;

public class OgnlExpressionEvaluator implements ExpressionEvaluator{

	public static final String NAME = "ognl";
	
	@Override
	public Object evaluate(String expression, MuleMessage message) {
		
		try {
			Object root = message.getPayload();
			return Ognl.getValue(expression, root);
		} catch (OgnlException e) {
			throw new MuleRuntimeException(MessageFactory.createStaticMessage(e.getMessage()),e);
		} 

	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("setName");
	}
}
