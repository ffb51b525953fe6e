/*
 * Groups a list of map rows by the values of the configured fields and nests each group's other
 * columns under one sub-field. transformMessage resets the group and child field lists, reads the
 * source variable through ReflectUtil.duplicateObject, and passes it to lookup, which walks down
 * the parsed data path to the lists to regroup. process sorts rows into HashMap buckets keyed by
 * maps of group values, and addMasterSub turns each bucket into an output row through
 * addChildField and addField. childFieldList is instance state that filterChildFields fills during
 * process, and transformMessage clears it first.
 */
package com.vellelia.dee.mule.listofmap.transformer;

import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.dee.mule.util.Utils;
import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class DataGroup extends AbstractMessageTransformer {
	private String dataPath;

	private String source;

	private List<String> fields;

	private String subField;

	private String target;
	/**
	 * 子字段列表
	 */
	private List<String> childFieldList = null;
	
	/**
	 * 分组字段列表
	 */
	private List<String> groupFieldList = null;

	/**
	 * 转换为列表
	 */
	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {

		List<String> tablepaths = Utils.parseTablePath(dataPath);
		
		// Both lists are rebuilt for every message, and filterChildFields then appends to
		// childFieldList once for each list that process groups.
		groupFieldList = new ArrayList<String>();
		childFieldList = new ArrayList<String>();
		for (String groupField : fields) {
			groupFieldList.add(groupField);
		}

		List sourceObject = (List) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, source));
		// With an empty path the grouped list is returned. With any path, the groups are written
		// into the rows, and the return value is null or the top list.
		List<Map> processedData = lookup(tablepaths, sourceObject, null);

		// 按dataPath处理子表时，数据在sourceObject中被原地修改，保存修改后的sourceObject
		if (tablepaths.size() > 0) {
			VariableUtil.saveVariable(message, target, sourceObject);
		} else {
			VariableUtil.saveVariable(message, target, processedData);
		}

		return message;
	}

	/**
	 * Follows tablePaths down the nesting. With no name left, the given list is grouped and
	 * returned. With one name left, each row's list under that key is grouped and put back under
	 * the same key, and null is returned. With more names, the head key's lists are descended with
	 * the rest of the path. Rows whose value is missing or not a List are skipped; for example,
	 * path [orders, lines] groups the lines list inside every order.
	 */
	private List<Map> lookup(List<String> tablePaths, List<Map> sourceObject, Map<String, Object> parent)
			throws TransformerException {
		List<String> remainedPaths = new ArrayList<>();
		remainedPaths.addAll(tablePaths);
		if (remainedPaths.size() == 0) {

			List<Map> processedData = process((List<Map>) sourceObject);
			return processedData;

		}
		else if (remainedPaths.size() == 1) {
			
			for (Map<String, Object> dataLine : sourceObject) {
				Object detailItem = dataLine.get(remainedPaths.get(0));
					
				if (detailItem != null && detailItem instanceof List) {
					@SuppressWarnings("unchecked")
					List<Map> detailList = (List<Map>) detailItem;
					List<Map> processedData = process(detailList);
					dataLine.put(remainedPaths.get(0), processedData);
				}
			}
			
			return null;
		}

		// Read the head key before removing it; the rest of the path applies to its detail rows.
		String nextTable = remainedPaths.get(0);
		remainedPaths.remove(0);

		for (Map<String, Object> dataLine : sourceObject) {
			Object detailItem = dataLine.get(nextTable);

			if (detailItem != null && detailItem instanceof List) {
				List<Map> detailList = (List<Map>) detailItem;
				lookup(remainedPaths, detailList, dataLine);
			}
		}

		return sourceObject;
	}


	/**
	 * 处理数据方法 返回结果为list<Map<String,Object>>，其中key为字段名称，value为字段值
	 */
	private List<Map> process(List<Map> sourceObject) {
		// Rows share a bucket when their maps of group values are equal. For example, fields
		// [dept] with rows {dept:A,name:x}, {dept:A,name:y} and {dept:B,name:z} give bucket
		// {dept:A} holding two rows and bucket {dept:B} holding one.
		Map<Object, Object> targetObject = new HashMap<Object,Object>();
		// --group

		boolean flag = true;
		// An empty list calls filterChildFields zero times and yields an empty result.
		for (Map<String, Object> m : sourceObject) {
			// Only the first row's columns decide the child fields. A column seen only in later
			// rows is dropped, and a column missing from a later row comes out null.
			if(flag){
				filterChildFields(m);
				flag = false;
			}
			Map key = new CaseInsensitiveHashMap<>();
			
			for (String groupField : groupFieldList) {
				key.put(groupField, m.get(groupField));
			}
			
			List value = (List) targetObject.get(key);
			if (value == null) {
				List<Map> list = new ArrayList<Map>();
				list.add(m);
				targetObject.put(key, list);
			} else {
				((List) targetObject.get(key)).add(m);
			}
		}

		// Groups come back in HashMap iteration order, which need not follow the order of the
		// input rows.
		return addMasterSub(targetObject);

	}

	/**
	 * 筛选出子字段
	 */
	private void filterChildFields(Map<String, Object> m) {
		// Every column not named in fields is appended, with no check for names already in the
		// list.
		Iterator<String> it = m.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (!groupFieldList.contains(key)) {
				childFieldList.add(key);
			}
		}
		
	}

	/**
	 * 转为列表
	 */
	private List<Map> addMasterSub(Map<Object, Object> targetObject) {
		// Each bucket's key map becomes the output row itself, with the sub-field put into it.
		// With subField items, the example gives {dept:A, items:[{name:x},{name:y}]} and {dept:B,
		// items:[{name:z}]}.
		List<Map> newListMsg = new ArrayList<Map>();
		Iterator it = targetObject.keySet().iterator();
		while (it.hasNext()) {
			Map key = (Map) it.next();
			List values = (List) targetObject.get(key);
			key.put(subField, addChildField(values));
			newListMsg.add(key);
		}
		return newListMsg;
	}

	/**
	 * 为子列表添加字段
	 */
	private List addChildField(List values) {
		List subFieldList = new ArrayList();
		// With no child fields, because every column is a group field, the original rows are kept
		// whole, group columns included.
		if(childFieldList.size() > 0){
			for (Object value : values) {
				if (value instanceof Map) {
					Map mvalue = (Map) value;
					addField(subFieldList, mvalue);
				} else if (value instanceof List) {
					List<Map> lvalue = (List<Map>) value;
					List newList = new ArrayList();
					for (Map lv : lvalue) {
						addField(newList, lv);
					}
					subFieldList.add(newList);
				}
			}
		}
		else{
			subFieldList.addAll(values);
		}
		

		return subFieldList;
	}

	/**
	 * 添加字段
	 */
	private void addField(List subList, Map value) {
		// Each child field is copied into a fresh map, as null when the row lacks it.
		Map subField = new CaseInsensitiveHashMap<>();
		for (String childField : childFieldList) {
			subField.put(childField, value.get(childField));
		}
		subList.add(subField);
	}

	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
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
