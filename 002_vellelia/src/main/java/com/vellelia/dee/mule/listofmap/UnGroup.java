/*
 * Flattens child lists of a list-of-map message variable into rows and saves them under the target
 * variable. For each row and each comma-separated field name, every child map is merged over a
 * copy of the parent row, with the child list field removed.
 */
package com.vellelia.dee.mule.listofmap;

import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;
import com.sun.istack.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class UnGroup extends AbstractMessageTransformer {
	@NotNull
	private String source;
	@NotNull
	private String fields;
	@NotNull
	private String target;

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {

		final String[] unGroupFields = fields.split(",");
		List<Map<String, Object>> sourceObject = (List<Map<String, Object>>) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, source));
		List<Map<String, Object>> transfer = new ArrayList<Map<String, Object>>();
		Map<String, Object> newValue;
		Object child;
		for (Map<String, Object> m : sourceObject) {
			// With several fields, each field yields its own rows from the same parent rather than
			// a combination, and the other child lists stay in those rows.
			for (String unGroupField : unGroupFields) {
				// Example: {id:1, items:[{a:1},{a:2}]} with field "items" gives {id:1,a:1} and
				// {id:1,a:2}; child values overwrite parent values on shared keys.
				child = m.get(unGroupField);
				// A field that is missing, null or not a List throws, as does any child element
				// that is not a map or a list of maps.
				if (child instanceof List) {
					List childList = (List) child;
					newValue = null;
					for (Object o : childList) {
						if (o instanceof Map) {
							newValue = new CaseInsensitiveHashMap<Object>();
							newValue.putAll(m);
							newValue.putAll((Map) o);
							newValue.remove(unGroupField);
							transfer.add(newValue);
						} else if (o instanceof List) {
							List lol = (List) o;
							for (Object co : lol) {
								if (co instanceof Map) {
									newValue = new CaseInsensitiveHashMap<Object>();
									newValue.putAll(m);
									newValue.putAll((Map) co);
									newValue.remove(unGroupField);
									transfer.add(newValue);
								} else {
									throw new RuntimeException("UnGroup transformer 消息类型不正确！");
								}
							}
						} else {
							throw new RuntimeException("UnGroup transformer 消息类型不正确！");
						}
					}
				} else {
					throw new RuntimeException("UnGroup transformer 消息类型不正确！");
				}
			}
		}
		// The new rows replace the list's contents; an empty child list yields no rows for that
		// parent.
		sourceObject.clear();
		sourceObject.addAll(transfer);

		VariableUtil.saveVariable(message, target, sourceObject);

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
