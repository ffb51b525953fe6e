/*
 * Replaces a nested child list in each row with several new child lists, each holding only the
 * columns that splitMap gives it. transformMessage parses the data path and passes the source
 * variable's rows to lookup, which descends the path; doSplit then rewrites the rows in place. The
 * same list object is then saved under target.
 */
package com.vellelia.dee.mule.listofmap.transformer;

import com.vellelia.dee.mule.util.Utils;
import com.vellelia.dee.mule.variables.VariableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * 数据拆分的处理类
 */
public class DataSplit extends AbstractMessageTransformer {

	private String dataPath;

	private String source;

	private List<String> fields;

	private String target;

	/**
	 * Maps each new child-list key to the columns copied into it, and a column may appear under
	 * several keys.
	 */
	private Map<String, List<String>> splitMap = new HashMap<String, List<String>>();

	public Map<String, List<String>> getSplitMap() {
		return splitMap;
	}

	public void setSplitMap(Map<String, List<String>> splitMap) {
		this.splitMap = splitMap;
	}

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {

		List<String> tablepaths = Utils.parseTablePath(dataPath);
		List<Map<String, Object>> data = (List<Map<String, Object>>) VariableUtil.getVariable(message, source);

		lookup(tablepaths, data);

		VariableUtil.saveVariable(message, target, data);

		return message;
	}

	/**
	 * Rows with no value under key are left untouched. Otherwise the child list is removed, and
	 * for each splitMap entry every child row is projected to that entry's columns, with null
	 * where a column is absent. For example, key items holding [{a:1,b:2,c:3}] with splitMap
	 * {x:[a,b], y:[c]} turns the row into {x:[{a:1,b:2}], y:[{c:3}]}.
	 */
	private void doSplit(List<Map<String, Object>> records, String key) {
		for (Map<String, Object> data : records) {// 单行数据
			List<Map<String, Object>> sourceData = (List<Map<String, Object>>) data.get(key);
			if (sourceData == null) {
				continue;
			}
			// Removing first lets a splitMap key reuse the original child key, since the new list
			// is put afterwards.
			data.remove(key);
			for (String splitKey : splitMap.keySet()) {
				List<String> fields = splitMap.get(splitKey);
				List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> record : sourceData) {
					Map<String, Object> recordCpy = new HashMap<String, Object>();
					for (String fieldName : fields) {
						recordCpy.put(fieldName, record.get(fieldName));
					}
					dataList.add(recordCpy);
				}
				data.put(splitKey, dataList);
			}
		}
	}

	/**
	 * splitMap keeps its empty default until setSplitMap is called, and while it is empty doSplit
	 * only removes each row's child list.
	 */
	public DataSplit(String tablePath, String source, String target, List fields) {

		this.dataPath = tablePath;
		this.source = source;
		this.target = target;
		this.fields = fields;
	}

	/**
	 * With one name left, that name is the child list to split in each row. With more names, the
	 * head name's lists are descended with the rest, and rows whose value is missing or not a List
	 * are skipped. For example, [orders, lines] splits the lines list of every row inside each top
	 * row's orders list.
	 */
	private void lookup(List<String> tablePaths, List<Map<String, Object>> sourceObject) throws TransformerException {
		List<String> remainedPaths = new ArrayList<>();
		remainedPaths.addAll(tablePaths);
		if (remainedPaths.size() < 2) {
			doSplit(sourceObject, remainedPaths.get(0));
		} else {

			// Read the child key at the head before removing it, so the rest of the path applies to the children.
			String nextTable = remainedPaths.get(0);
			remainedPaths.remove(0);

			for (Map<String, Object> dataLine : sourceObject) {
				Object detailItem = dataLine.get(nextTable);
				if (detailItem != null && detailItem instanceof List) {
					List<Map<String, Object>> detailList = (List<Map<String, Object>>) detailItem;
					lookup(remainedPaths, detailList);
				}
			}
		}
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
