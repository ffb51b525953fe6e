/*
 * Evaluates the OGNL expression configured under "expression" with the message payload as root
 * object and returns its value.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

public class OgnlTransformer implements DeeTransformer {

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

		String expression = (String) properties.get("expression");
		Object payload = message.getPayload();

		try {
			Object value = Ognl.getValue(expression, payload);
			return value;
		} catch (OgnlException e) {
			// The wrapper keeps the OgnlException as its cause and appends this class name to the
			// message.
			throw new RuntimeException(e.getMessage() + ".[TransformerName:" + this.getClass().getName() + "]", e);
		}
	
	}

}
