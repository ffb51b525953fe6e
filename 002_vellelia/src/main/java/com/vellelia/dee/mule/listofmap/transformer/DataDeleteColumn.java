/*
 * Removes a set of columns from the rows of a list of maps. The rows can be the top-level list or
 * a nested child list reached through a data path. transformMessage parses the path and works on a
 * ReflectUtil duplicate of the source variable. lookup then descends to the level the path names,
 * process strips the fields from each row there, and the result is saved under target.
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
 * 数据删除列方法
 */
public class DataDeleteColumn extends AbstractMessageTransformer {

	/**
	 * Data path string, which Utils.parseTablePath turns into a list of table names.
	 */
	private String dataPath;

	private String source;

	/**
	 * Column names to remove from each row.
	 */
	private List<String> fields;

	private String target;

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {

		List<String> tablepaths = Utils.parseTablePath(dataPath);
		// Work on the duplicate returned by ReflectUtil, because process removes keys from these
		// rows in place.
		List<Map> targetList = (List) ReflectUtil.duplicateObject(VariableUtil.getVariable(message,source));
		List<Map> processedData = lookup(tablepaths, targetList);

		VariableUtil.saveVariable(message, target, processedData);

		return message;
	}

	

	public DataDeleteColumn(String tablePath, String source, String target, List fields) {
		this.dataPath = tablePath;
		this.source = source;
		this.target = target;
		this.fields = fields;
	}

	/**
	 * 处理数据方法 返回结果为list<Map<String,Object>>，其中key为字段名称，value为字段值
	 */
	private List<Map> process(List<Map> targetList) {
		for (Map<String, Object> m : targetList) {//每一行字段数据
			for(String field : fields){
				// A field the row does not have is skipped quietly, since Map.remove just returns
				// null for it.
				m.remove(field);
			}
		}
		return targetList;
	}

	/**
	 * The first path entry names the list passed in, and each later entry is a key on its rows.
	 * With [orders, items], each order row's items list is processed and put back under items.
	 * With fewer than two entries, the given list itself is processed.
	 */
	private List<Map> lookup(List<String> tablePaths, List<Map> sourceObject) throws TransformerException {
		List<String> remainedPaths = new ArrayList<>();
		remainedPaths.addAll(tablePaths);
		if (remainedPaths.size() < 2) {
			List<Map> processedData = process(sourceObject);
			return processedData;
		}

		String nextTable = remainedPaths.get(1);
		remainedPaths.remove(0);

		for (Map<String, Object> dataLine : sourceObject) {
			Object detailItem = dataLine.get(nextTable);
			// Rows that lack the key, or whose value is not a List, are left unchanged.
			if (detailItem != null && detailItem instanceof List) {
				List<Map> detailList = (List<Map>) detailItem;
				List<Map> processedData = lookup(remainedPaths, detailList);
				dataLine.put(nextTable, processedData);

			}
		}

		return sourceObject;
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
