/*
 * Adds fixed fields to the records of a message payload at the depth named by the table path. The
 * walk matches the lookup transformer's: a single map or a list of maps is descended through child
 * lists while ancestors are stacked, and rows are numbered into rowNumColumn. At the target depth,
 * findValue computes each field and process merges the results into the record, overwriting
 * same-named keys.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.expression.ExpressionManager;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.UnsupportedDataTypeException;

/**
 * 添加字段
 * 
 *
 */
@SuppressWarnings("rawtypes")
public class FixFieldsAddTransformer implements DeeTransformer {

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		String tablePath = (String) properties.get("tablePath");
		Map fixFields = (Map) properties.get("fixFields");
		String rowNumColumn = (String) properties.get("rowNumColumn");

		Object payload = message.getPayload();
		processData(payload, JdbcUtils.parseTablePath(tablePath), fixFields, rowNumColumn);
		return payload;
	}

	@SuppressWarnings("unchecked")
	private void processData(Object data, List tablePaths, Map fixFields, String rowNumColumn) throws Exception {

		if (data instanceof Map) {
			Map dataMap = (Map) data;

			lookup(dataMap, tablePaths, new ArrayList<Map<String, Object>>(), fixFields, rowNumColumn);

		} else if (data instanceof List) {
			for (int i = 0; i < ((List) data).size(); i++) {
				Map subData = (Map) ((List) data).get(i);

				// Top-level list rows are numbered from 1 under rowNumColumn, the same way child
				// rows are numbered below.
				subData.put(rowNumColumn, i + 1);
				lookup(subData, tablePaths, new ArrayList<Map<String, Object>>(), fixFields, rowNumColumn);
			}
		} else {
			throw new UnsupportedDataTypeException("[FixFieldsAddtransformer] 不支持消息类型 [" + data.getClass() + "]");
		}

	}

	@SuppressWarnings("unchecked")
	private void lookup(Map<String, Object> dataLine, List<String> tablePaths, List<Map<String, Object>> parentRecords, Map fixFields, String rowNumColumn) throws Exception {

		List<String> remainedPaths = new ArrayList<String>();
		remainedPaths.addAll(tablePaths);

		// Only records at the last path level get fields; records at earlier levels serve only as
		// ancestors.
		if (remainedPaths.size() < 2) {
			process(fixFields, dataLine, parentRecords);
		} else {
			parentRecords.add(dataLine);

			String nextTable = remainedPaths.get(1);
			remainedPaths.remove(0);

			Object detailItem = (Object) dataLine.get(nextTable);

			if (detailItem != null && detailItem instanceof List) {
				List detailList = (List) detailItem;
				for (int i = 0; i < detailList.size(); i++) {

					Object detailLine = (Object) detailList.get(i);

					if (detailLine instanceof Map) {
						((Map) detailLine).put(rowNumColumn, i + 1);
						lookup((Map) detailLine, remainedPaths, parentRecords, fixFields, rowNumColumn);
					}
				}
			}
			// Popping after the children keeps the ancestor list matched to the current branch for
			// the next sibling.
			parentRecords.remove(parentRecords.size() - 1);
		}
	}

	@SuppressWarnings("unchecked")
	private void process(Map fixFields, Map<String, Object> currentRecord, List<Map<String, Object>> parentRecords) throws Exception {

		currentRecord.putAll(findValue(fixFields, currentRecord, parentRecords));

	}

	@SuppressWarnings("unchecked")
	public Map findValue(Map fields, Map<String, Object> currentRecord, List<Map<String, Object>> parentRecords) throws Exception {
		Map findMap = new HashMap();
		Iterator it = fields.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = (String) fields.get(key);

			if (value != null && value.startsWith("#[")) {
				Object findValue = ExpressionManager.getInstance().evaluate(value, currentRecord, "utf-8");
				if (findValue == null) {
					findValue = ExpressionManager.getInstance().evaluate(value, parentRecords, "utf-8");
				}
				findMap.put(key, findValue);
			} else {
				findMap.put(key, value);
			}
		}
		return findMap;
	}
}
