/*
 * Parses text such as "a: 1;b" into a CaseInsensitiveHashMap, here {a=" 1", b=null}, splitting
 * pairs on ';' and each pair at its first ':'.
 */
package com.vellelia.dee.mule.common.transformer;

import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;

import java.util.Map;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class String2MapTransformer extends AbstractTransformer{

    public String2MapTransformer()
    {
        registerSourceType(String.class);
        setReturnClass(Map.class);
    }

    @SuppressWarnings( { "unchecked", "unchecked" })
    @Override
    protected Object doTransform(Object src, String encoding) throws TransformerException
    {
        Map<String, String> result = new CaseInsensitiveHashMap<String>();
        String input = (String)src;
        String[] pairs = input.split(";");
        for(int i=0;i<pairs.length;i++)
        {
        	String pair = pairs[i];
        	int spPoint = pair.indexOf(':');
        	// Only the key is trimmed. A pair with no colon is stored with a null value, and a
        	// repeated key keeps its last value.
        	if(spPoint >=0)
        	{
        		String key = pair.substring(0,spPoint).trim();
        		String value = pair.substring(spPoint + 1);
        		result.put(key, value);        		
        	}else
        	{
        		result.put(pair.trim(), null);
        	}
        }
        return result;
    }

}
