/*
 * Groups a list of maps from the source variable by the values of the comma-separated fields. Each
 * distinct combination becomes one master map holding those fields plus, under subField, a list of
 * child maps made of the remaining columns. Rows are gathered in a HashMap keyed by
 * case-insensitive maps of group values. Groups may be cut into chunks of maxSize, and
 * addMasterSub then projects the child columns. Group order in the output follows HashMap
 * iteration, not source order.
 */
package com.vellelia.dee.mule.listofmap;

import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;
import com.sun.istack.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

/**
 * 分组
 */
public class Group extends AbstractMessageTransformer {

	@NotNull
	private String source;

	@NotNull
	private String fields;

	/**
	 * When set, each source row gets its 0-based position in the source list under this name.
	 */
	private String sequenceField;

	/**
	 * Null or not above zero means no chunking.
	 */
	private Integer maxSize;

	@NotNull
	private String subField;

	@NotNull
	private String target;

	@SuppressWarnings("unchecked")
	@Override
	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {
		Object sourceObj = ReflectUtil.duplicateObject(VariableUtil.getVariable(message, source));
		if (sourceObj == null || sourceObj instanceof NullPayload) {
			return message;
		}
		if (!(sourceObj instanceof List<?>)) {
			throw new TransformerException(MessageFactory.createStaticMessage("当前transformer[" + this.getName()
					+ "]只支持数据类型为[LIST]的数据，不支持数据类型为[" + sourceObj.getClass().getName() + "]"));
		}
		List<Map<String, Object>> sourceObject = (List<Map<String, Object>>) sourceObj;

		// Group names are lowercased, and row values are looked up under the lowercased name.
		String[] groupFields = this.fields.split(",");

		List<String> groupFieldList = new ArrayList<String>();

		List<String> childFieldList = new ArrayList<String>();

		// 统一转小写
		for (String groupField : groupFields) {
			groupFieldList.add(groupField.toLowerCase());
		}

		// Keys are maps, so two rows share a group when their group-field values are equal under
		// map equality.
		Map<Object, Object> targetObject = new HashMap<Object, Object>();

		int index = 0;
		boolean flag = true;
		for (Map<String, Object> m : sourceObject) {
			// flag is never cleared, so every row is scanned and childFieldList becomes the union
			// of non-group keys across all rows, in first-seen order.
			if (flag) {
				filterChildFields(m, groupFieldList, childFieldList);
			}
			// The scan above runs before this put, so the sequence field joins childFieldList only
			// if a source row already had it.
			if (null != sequenceField) {
				m.put(sequenceField, index);
			}
			// The key map later becomes the master record that addMasterSub fills in.
			Map<String, Object> key = new CaseInsensitiveHashMap<Object>();

			for (String groupField : groupFieldList) {
				key.put(groupField, m.get(groupField));
			}
			List<Map<String, Object>> value = (List<Map<String, Object>>) targetObject.get(key);
			if (value == null) {
				List<Map> list = new ArrayList<Map>();
				list.add(m);
				targetObject.put(key, list);
			} else {
				((List<Map<String, Object>>) targetObject.get(key)).add(m);
			}
			index++;
		}
		// Chunking runs before projection, so a group's value becomes a list of lists and
		// addChildField projects each chunk.
		if (null != maxSize && maxSize > 0) {
			splitByMaxSize(targetObject);
		}
		VariableUtil.saveVariable(message, this.target, addMasterSub(targetObject, childFieldList));
		return message;
	}

	/**
	 * 除去分组字段,剩余的就是子表字段
	 */
	@SuppressWarnings("unchecked")
	private void filterChildFields(Map<String, Object> m, List<String> groupFieldList, List<String> childFieldList) {
		// contains compares each raw key case-sensitively with the lowercased group names, so a
		// key whose case differs from its group name is also listed as a child field.
		Iterator<String> it = m.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if ((!groupFieldList.contains(key)) && (!childFieldList.contains(key))) {
				childFieldList.add(key);
			}
		}
	}

	/**
	 * 把分组键作为主表，分组内容作为子表字段放入主表
	 */
	@SuppressWarnings("unchecked")
	private List<Map> addMasterSub(Map<Object, Object> targetObject, List<String> childFieldList) {
		List<Map> newListMsg = new ArrayList<Map>();
		Iterator it = targetObject.keySet().iterator();
		while (it.hasNext()) {
			// The group key map itself is returned as the master record, with the child list put
			// under subField.
			Map key = (Map) it.next();
			List values = (List) targetObject.get(key);
			key.put(this.subField, addChildField(values, childFieldList));
			newListMsg.add(key);
		}
		return newListMsg;
	}

	/**
	 * 拼子表字段map
	 */
	private List addChildField(List values, List<String> childFieldList) {
		List subFieldList = new ArrayList();
		// An absent child column is stored as null in the child map.
		if (childFieldList.size() > 0) {
			for (Object value : values) {
				if ((value instanceof Map)) {
					Map mvalue = (Map) value;
					addField(subFieldList, mvalue, childFieldList);
				} else if ((value instanceof List)) {
					List<Map> lvalue = (List) value;
					List newList = new ArrayList();
					for (Map lv : lvalue) {
						addField(newList, lv, childFieldList);
					}
					subFieldList.add(newList);
				}
			}
		} else {
			// When every column is a group field, the rows or chunks are passed through unchanged.
			subFieldList.addAll(values);
		}
		return subFieldList;
	}

	private void addField(List subList, Map value, List<String> childFieldList) {
		Map subField = new CaseInsensitiveHashMap();
		for (String childField : childFieldList) {
			subField.put(childField, value.get(childField));
		}
		subList.add(subField);
	}

	/**
	 * 按每次取值最大个数，拆分各分组的list
	 */
	@SuppressWarnings("unchecked")
	private void splitByMaxSize(Map<Object, Object> target) {
		Iterator it = target.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();

			List<Map> l = (List<Map>) target.get(key);

			List<List<Map>> newValue = new ArrayList<List<Map>>();
			List<Map> splitValue = null;

			// Example with maxSize 2 and five rows: a remainder of 0 starts a new chunk at i = 0,
			// 2 and 4, giving [[r0,r1],[r2,r3],[r4]].
			int arraySize = l.size();

			for (int i = 0; i < arraySize; i++) {
				int mod = -1;
				if (null != maxSize && maxSize > 0) {
					mod = i % maxSize;
				}
				if (mod == -1 || mod > 0) {
					splitValue.add(l.get(i));
				} else {
					if (splitValue != null) {
						newValue.add(splitValue);
					}
					splitValue = new ArrayList<Map>();
					splitValue.add(l.get(i));
				}
			}
			// Adds the last chunk, which the loop never pushes itself.
			if ((splitValue != null) && (!splitValue.isEmpty())) {
				newValue.add(splitValue);
			}
			target.put(key, newValue);
		}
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

	public String getSequenceField() {
		return sequenceField;
	}

	public void setSequenceField(String sequenceField) {
		this.sequenceField = sequenceField;
	}

	public Integer getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(Integer maxSize) {
		this.maxSize = maxSize;
	}

	public String getSubField() {
		return subField;
	}

	public void setSubField(String subField) {
		this.subField = subField;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

}
