/*
 * Serialises the incoming payload to an XStream string with the shared helper, logs it, and
 * returns a three-element array of the configured class name, the method name, and a one-element
 * argument array holding that string.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class InvokeHimalayaTransformer extends AbstractTransformer {
	private String className;
	private String methodName;

	@Override
	protected Object doTransform(Object message, String encode) throws TransformerException {
		// The cast requires a Serializable payload; any other type fails here with a
		// ClassCastException before anything is logged.
		final String message2Save = ObjectEncodingHelper.toXStream((Serializable)message);
		
		logger.info("需要保存的信息为" + message2Save);

		return new Object[] { className, methodName, new Object[] { message2Save } };
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

}
