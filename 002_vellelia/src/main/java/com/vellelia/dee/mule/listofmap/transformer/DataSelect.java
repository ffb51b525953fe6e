/*
 * Keeps only the listed columns in the rows of a list of maps and drops all others. The rows can
 * be the top-level list or a nested child list reached through a data path. transformMessage
 * copies the source variable, lookup descends the path to the list, and process prunes each row
 * there using checkField. The result is saved under target.
 */
package com.vellelia.dee.mule.listofmap.transformer;

import com.vellelia.dee.mule.util.Utils;
import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * 数据选择列方法
 */
public class DataSelect extends AbstractMessageTransformer {

	private String dataPath;

	private String source;

	private List<String> fields;

	private String target;

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {

		List<String> tablepaths = Utils.parseTablePath(dataPath);
		// Work on the ReflectUtil duplicate, since process removes keys from these rows in place.
		List<Map> targetList = (List<Map>) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, source));
		List<Map> processedData = lookup(tablepaths, targetList);

		VariableUtil.saveVariable(message, target, processedData);

		return message;
	}

	/**
	 * 处理数据方法 返回结果为list<Map<String,Object>>，其中key为字段名称，value为字段值
	 */
	private List<Map> process(List<Map> sourceList) {
		for (Map<String, Object> m : sourceList) {//每一行字段数据
			// The keys are copied first because removing from a map while iterating its own keySet
			// would throw ConcurrentModificationException.
			List<String> keys = new ArrayList<>();
			keys.addAll(m.keySet());
			
			for(String fieldName : keys){
				// With an empty fields list, every column is removed and the rows become empty
				// maps.
				if(!checkField(fieldName)){
					m.remove(fieldName);
				}
			}
		}
		return sourceList;
	}

	private List<Map> lookup(List<String> tablePaths, List<Map> sourceObject) throws TransformerException {
		List<String> remainedPaths = new ArrayList<>();
		remainedPaths.addAll(tablePaths);
		// With [orders, items], each order row's items list is pruned and put back. With fewer
		// than two entries, the given list is pruned.
		if (remainedPaths.size() < 2) {
			List<Map> processedData = process(sourceObject);
			return processedData;
		}

		String nextTable = remainedPaths.get(1);
		remainedPaths.remove(0);

		for (Map<String, Object> dataLine : sourceObject) {
			Object detailItem = dataLine.get(nextTable);
			if (detailItem != null && detailItem instanceof List) {
				List<Map> detailList = (List<Map>) detailItem;
				List<Map> processedData = lookup(remainedPaths, detailList);
				dataLine.put(nextTable, processedData);
			}
		}

		return sourceObject;
	}
	
	/**
	 * Matching is case-insensitive, so a listed field ID keeps a column named id.
	 */
	private boolean checkField(String fieldName){
		for(String field : fields){
			if(field.equalsIgnoreCase(fieldName)){
				return true;
			}
		}
		return false;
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

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}


}
