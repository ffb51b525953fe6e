/*
 * Mule transformer that concatenates the list-of-map variables named in source, in the order
 * listed, and saves the combined list as the variable named by target. It returns the same
 * message.
 */
package com.vellelia.dee.mule.listofmap;

import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;
import com.sun.istack.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class Union extends AbstractMessageTransformer {

    @NotNull
    private String source;
    
    
    @NotNull
    private String target;
    
    
    @SuppressWarnings("unchecked")
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
    	// Names are split on commas without trimming, so a space beside a comma stays part of the
    	// name.
    	String[] sources = this.source.split(",");
    	// With fewer than two names, the transform fails with an exception.
    	if(sources.length < 2) {
    		throw new RuntimeException("union 操作至少两个以上的源数据！");
    	}
    	// Rows are neither merged nor deduplicated: lists of 2 and 3 rows give 5 rows.
    	List<Map<String, Object>> targetList = new ArrayList<Map<String,Object>>();
    	for(int i=0;i<sources.length;i++) {
    		List<Map<String,Object>> sourceList = (List<Map<String, Object>>) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, sources[i]));
    		targetList.addAll(sourceList);
    	}
    	VariableUtil.saveVariable(message, target, targetList);
    	return message;
    }


	public String getSource() {
		return source;
	}


	public void setSource(String source) {
		this.source = source;
	}


	public String getTarget() {
		return target;
	}


	public void setTarget(String target) {
		this.target = target;
	}

}
