/*
 * Turns a properties-format stream payload into a case-insensitive map. Values containing "#[" are
 * evaluated as Mule expressions, and the resulting objects are stored; other values are stored as
 * text. A payload that is not an InputStream loads nothing and yields an empty map.
 */
package com.vellelia.dee.mule.pollhttp.transformer;

import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;

public class Properties2MapTransformer  extends AbstractTransformer{

	@Override
	protected Object doTransform(Object message, String encoding)
			throws TransformerException {
		Properties prop = new Properties();
		if(message instanceof InputStream){
			try {
				prop.load((InputStream) message);
			} catch (IOException e) {
				throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()));
			}
		}
		
		Map<String,Object> map = new CaseInsensitiveHashMap<Object>();

		// One wrapper message is built around the original payload and shared by every expression
		// evaluated below.
		MuleMessage muleMessage = new DefaultMuleMessage(message, muleContext);
		 for(Iterator it = prop.keySet().iterator(); it.hasNext();)  
         {  
             String key = (String)it.next();
             String value = prop.getProperty(key);
             if(value.contains("#[")){
            	 // The evaluated result replaces the text, so this entry may hold a non-String
            	 // object.
            	 map.put(key, muleContext.getExpressionManager().evaluate(value, muleMessage));
             } else {
            	 map.put(key,prop.getProperty(key) );
             }
         } 
		return map;
	}

}
