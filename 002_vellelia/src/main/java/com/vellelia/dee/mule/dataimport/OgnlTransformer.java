/*
 * Replaces the payload with the value an OGNL expression yields when it is evaluated with the
 * incoming object as root.
 */
package com.vellelia.dee.mule.dataimport;

import ognl.Ognl;
import ognl.OgnlException;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;

public class OgnlTransformer extends AbstractTransformer{
	
	private String expression;

	@Override
	protected Object doTransform(Object message, String encoding)
			throws TransformerException {
		try {
			return Ognl.getValue(expression, message);
		} catch (OgnlException e) {
			// Appending the transformer name shows which configured expression failed.
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage() + ".[TransformerName:" + getName() + "]"), e);
		}
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

}
