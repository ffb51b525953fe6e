/*
 * Keeps only the listed fields in every row of a list-of-map message variable and saves the result
 * under the target variable.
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

public class Select extends AbstractMessageTransformer {
	@NotNull
	private String source;
	@NotNull
	private String fields;
	@NotNull
	private String target;

	@Override
	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {

		List<Map<String, Object>> targetList = (List<Map<String, Object>>) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, source));
		String[] fieldArray = fields.split(",");
		for (Map<String, Object> m : targetList) {
			// Keys are copied first so that removing entries does not modify the key set being
			// iterated.
			List<String> keys = new ArrayList<String>();
			keys.addAll(m.keySet());
			for (String fieldName : keys) {
				if (!checkField(fieldName, fieldArray)) {
					m.remove(fieldName);
				}
			}
		}

		VariableUtil.saveVariable(message, target, targetList);

		return message;
	}

	/**
	 * Names match ignoring case but are not trimmed: fields "ID,name" keeps keys "id" and "Name",
	 * while "ID, name" no longer matches "name".
	 */
	private boolean checkField(String fieldName, String[] fieldArray) {
		for (String field : fieldArray) {
			if (field.equalsIgnoreCase(fieldName)) {
				return true;
			}
		}
		return false;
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
