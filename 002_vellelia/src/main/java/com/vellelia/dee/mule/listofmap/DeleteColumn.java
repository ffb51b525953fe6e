/*
 * Reads a list of maps from the message variable named by source, passed through
 * ReflectUtil.duplicateObject. It then removes every comma-separated name in fields from each map
 * and saves the list to the variable named by target. The message itself is returned unchanged.
 */
package com.vellelia.dee.mule.listofmap;

import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;
import com.sun.istack.NotNull;

import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * 删除列
 */
public class DeleteColumn extends AbstractMessageTransformer {

	@NotNull
	private String source;

	@NotNull
	private String fields;

	@NotNull
	private String target;

	@Override
	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {
		List<Map<String, Object>> targetList = (List<Map<String, Object>>) ReflectUtil
				.duplicateObject(VariableUtil.getVariable(message, source));

		// The names are not trimmed: "a, b" removes "a" and " b". The map's own case rules decide
		// whether a name matches a key.
		String[] fs = fields.split(",");
		for (Map<String, Object> m : targetList) {
			for (String field : fs) {
				m.remove(field);
			}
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

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

}
