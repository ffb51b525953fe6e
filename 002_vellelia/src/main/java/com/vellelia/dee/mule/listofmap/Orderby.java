/*
 * Sorts a list of row maps taken from a message variable by one or more fields and stores the list
 * in the target variable. fields is a comma-separated list of name:direction pairs, parsed once
 * per message. The comparator walks these pairs in order, and the first field whose values differ
 * decides.
 */
package com.vellelia.dee.mule.listofmap;

import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;
import com.sun.istack.NotNull;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class Orderby extends AbstractMessageTransformer {
	@NotNull
	private String source;
	@NotNull
	private String fields;
	@NotNull
	private String target;
	private final String ASC = "asc";

	@Override
	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {
		final String[] orderByFields = fields.split(",");
		// The list is sorted in place, and that same list is saved to target.
		List<Map<String, Object>> sourceObject = (List<Map<String, Object>>) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, source));
		Collections.sort(sourceObject, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				boolean isAsc = true;
				int result = 0;
				Object value1;
				Object value2;
				for (String sortField : orderByFields) {
					// Each entry needs a colon part. asc in any letter case sorts ascending, and
					// any other text sorts descending, so age:desc and age:x behave alike.
					String[] fs = sortField.split(":");
					if (fs[1].equalsIgnoreCase(ASC)) {
						isAsc = true;
					} else {
						isAsc = false;
					}
					value1 = o1.get(fs[0]);
					value2 = o2.get(fs[0]);
					// Two nulls skip that field; otherwise a null sorts before any value in
					// ascending order and after it in descending order.
					if ((value1 == null) || (value2 == null)) {
						if (value1 == value2) {
							continue;
						}
						result = ((value1 == null) == isAsc) ? -1 : 1;
						break;
					}
					// Comparable values use their own ordering; any other values are compared
					// lexicographically by their toString text.
					if (value1 instanceof Comparable<?>) {
						if (isAsc) {
							result = ((Comparable<Object>) value1).compareTo(value2);
						} else {
							result = ((Comparable<Object>) value2).compareTo(value1);
						}
					} else {
						String v1 = value1.toString();
						String v2 = value2.toString();
						if (isAsc) {
							result = v1.compareTo(v2);
						} else {
							result = v2.compareTo(v1);
						}
					}
					if (result != 0) {
						break;
					}
				}
				// The result is zero when all fields tie; Collections.sort is stable, so tied rows
				// keep their source order.
				return result;
			}
		});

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
