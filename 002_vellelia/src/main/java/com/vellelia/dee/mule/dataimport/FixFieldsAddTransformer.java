/*
 * Writes fixed or expression-derived values into the current record and overwrites fields already
 * there. Both process overloads do the same thing: they use fixFields when it has entries and
 * otherwise fixFileds, then merge what findValue produces for each key.
 */
package com.vellelia.dee.mule.dataimport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;

/**
 * 给currentMap赋值，如果currentMap中已有值则覆盖
 */
@SuppressWarnings("rawtypes")
public class FixFieldsAddTransformer extends AbstractDataImportTransformer {
	private Map fixFields = new HashMap();

	/**
	 * A second mapping, used only when fixFields is empty; the two are never combined.
	 */
	private Map fixFileds = new HashMap();

	public Map getFixFileds() {
		return fixFileds;
	}

	public void setFixFileds(Map fixFileds) {
		this.fixFileds = fixFileds;
	}

	public void process(DataImportTransformerContext context,
			Map<String, Object> currentRecord,
			List<Map<String, Object>> parentRecords)
			throws TransformerException {
		if (fixFields.isEmpty()) {
			currentRecord.putAll(findValue(fixFileds, currentRecord,
					parentRecords));
		} else {
			currentRecord.putAll(findValue(fixFields, currentRecord,
					parentRecords));
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public void process(Map<String, Object> currentRecord,
			List<Map<String, Object>> parentRecords)
			throws TransformerException {
		if (fixFields.isEmpty()) {
			currentRecord.putAll(findValue(fixFileds, currentRecord,
					parentRecords));
		} else {
			currentRecord.putAll(findValue(fixFields, currentRecord,
					parentRecords));
		}
	}

	private Map findValue(Map fields, Map<String, Object> currentRecord,
			List<Map<String, Object>> parentRecords) {
		Map findMap = new HashMap();
		Iterator it = fields.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = (String) fields.get(key);
			// Values starting with #[ are first evaluated against a message whose payload is the
			// current record, and a null result is retried against the parent record list. Other
			// values, null included, are copied as they are.
			if ((value != null) && value.startsWith("#[")) {
				MuleMessage mm = new DefaultMuleMessage(currentRecord,
						muleContext);
				Object findValue = muleContext.getExpressionManager().evaluate(
						value, mm);
				if (findValue == null) {
					mm = new DefaultMuleMessage(parentRecords, muleContext);
					findValue = muleContext.getExpressionManager().evaluate(
							value, mm);
				}
				// A null from both evaluations is still stored, so putAll replaces an existing
				// field with null.
				findMap.put(key, findValue);
			} else {
				findMap.put(key, value);
			}
		}
		return findMap;
	}

	public Map getFixFields() {
		return fixFields;
	}

	public void setFixFields(Map fixFields) {
		this.fixFields = fixFields;
	}
}
