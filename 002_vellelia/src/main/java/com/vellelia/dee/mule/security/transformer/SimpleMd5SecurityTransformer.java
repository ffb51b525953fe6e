/*
 * Checks a token read from the payload with an OGNL expression. The first five characters are
 * digested with md5, and the last five characters of that digest must equal the rest of the token.
 * A null token or a mismatch throws a TransformerException; otherwise the payload is returned
 * unchanged.
 */
package com.vellelia.dee.mule.security.transformer;

import com.vellelia.himalaya.util.io.DigesterHelper;

import ognl.Ognl;
import ognl.OgnlException;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;

public class SimpleMd5SecurityTransformer extends AbstractTransformer {


	private String valueExpression;
	
	@Override
	protected Object doTransform(Object message, String encoding)
			throws TransformerException {
		try {
			// The expression's result must be a String, or the cast fails.
			String securtyValue = (String)Ognl.getValue(valueExpression, message);
			if(securtyValue == null){
				throw new TransformerException(MessageFactory
        				.createStaticMessage("user validate fail.[TransformerName:" + getName() + "]"));      
			} else {
				// The token must be at least five characters long or substring throws; a valid one
				// is five name characters followed by the five-character check.
				String userName = securtyValue.substring(0,5);
				// The transform's encoding feeds the digest, so the same token can fail under
				// another encoding.
				String password = DigesterHelper.getDigester("md5", userName, encoding);
				if(! password.substring(password.length()-5).equals(securtyValue.substring(5))){
					throw new TransformerException(MessageFactory
            				.createStaticMessage("user validate fail.[TransformerName:" + getName() + "]"));      
				}
			}
		} catch (OgnlException e) {
			throw new TransformerException(MessageFactory
   				 .createStaticMessage(e.getMessage() + ".[TransformerName:" + getName() + "]"), e);      
		}
		return message;
	}

	public String getValueExpression() {
		return valueExpression;
	}

	public void setValueExpression(String valueExpression) {
		this.valueExpression = valueExpression;
	}

	/**
	 * Prints the digest of a sample token, which helps when building a matching check value.
	 */
	public static void main(String[] args) {
		String aa = "ddddd28942";
		String bb = DigesterHelper.getDigester("md5", aa, "UTF-8");
		System.out.println(bb);
	}
}
