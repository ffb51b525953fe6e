/*
 * Walks a dot-separated key path down nested Maps in the message payload. For example, the payload
 * {a:{b:5}} with the expression "a.b" gives 5.
 */
package com.vellelia.dee.mule.expression;

import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionEvaluator;

public class MapPayloadExtendExpressionEvaluator implements ExpressionEvaluator{
	
	public static final String NAME = "map-payload-ext";
	
	/**
	 * 扩展读取Map的功能，是mule的功能在应用上的扩展
	 */
	public Object evaluate(String expression, MuleMessage message) {
		Object objResult=message.getPayload();
		String[] splitedExpression = expression.split("\\.");
		
		if(splitedExpression != null){
			for(int i=0; i < splitedExpression.length;i++){
				// A segment is applied only while the current value is a Map. Once it is not,
				// later segments are skipped, so "a.b.c" on the same payload still gives 5. A
				// missing key yields null, and null stops the walk.
				if(objResult instanceof Map){
					objResult = ((Map)objResult).get(splitedExpression[i]);
				}
			}
			return objResult;
		}else{
			return null;
		}
		
	}

	public String getName() {
		return NAME;
	}
	
	public void setName(String name) {
		throw new UnsupportedOperationException("setName");
	}

}
