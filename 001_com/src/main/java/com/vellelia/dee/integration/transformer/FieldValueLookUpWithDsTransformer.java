/*
 * Looks up database rows for records in a message payload and stores them in those records.
 * execute reads the settings, processData starts a walk over a single map or a list of maps, and
 * lookup descends through the nested child lists named by the table path while stacking ancestor
 * records. At the deepest level, process builds a flat parameter map, runs the main query and then
 * the fallback queries until one returns rows, and writes the result into the record. The payload
 * is changed in place and returned.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.dee.web.util.CaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.UnsupportedDataTypeException;
import javax.sql.DataSource;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 根据 数据及实现，查询并获取数据
 * 
 *
 */
public class FieldValueLookUpWithDsTransformer implements DeeTransformer {

	protected final Log logger = LogFactory.getLog(getClass());

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

		String tablePath = (String) properties.get("tablePath");
		String query = (String) properties.get("query");
		DataSource ds = (DataSource) properties.get("ds");
		// The cast unboxes directly, so a missing firstRecode property throws a
		// NullPointerException instead of defaulting to false.
		boolean firstRecode = (boolean) properties.get("firstRecode");
		List<String> optionOrderQueries = (List<String>) properties.get("optionOrderQueries");

		String subField = (String) properties.get("subField");
		Object payload = message.getPayload();
		processData(payload, JdbcUtils.parseTablePath(tablePath), query, ds, firstRecode, optionOrderQueries, subField);
		return payload;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void processData(Object data, List tablePaths, String query, DataSource ds, boolean firstRecode,
			List<String> optionOrderQueries, String subField) throws UnsupportedDataTypeException {

		if (data instanceof Map) {
			Map dataMap = (Map) data;

			lookup(dataMap, tablePaths, new ArrayList<Map<String, Object>>(), query, ds, firstRecode, optionOrderQueries, subField);

		} else if (data instanceof List) {
			// Each list element must be a Map or the cast fails; it gets norowno = index + 1, so
			// the third element gets 3.
			for (int i = 0; i < ((List) data).size(); i++) {
				Map subData = (Map) ((List) data).get(i);

				subData.put("norowno", i + 1);
				lookup(subData, tablePaths, new ArrayList<Map<String, Object>>(), query, ds, firstRecode, optionOrderQueries, subField);
			}
		} else {
			throw new UnsupportedDataTypeException("[FixFieldsAddtransformer] 不支持消息类型 [" + data.getClass() + "]");
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void lookup(Map<String, Object> dataLine, List<String> tablePaths, List<Map<String, Object>> parentRecords, String query, DataSource ds, boolean firstRecode,
			List<String> optionOrderQueries, String subField) {

		// The copy lets this level drop its head path without changing the list that the caller
		// and sibling records still use.
		List<String> remainedPaths = new ArrayList<String>();
		remainedPaths.addAll(tablePaths);

		// With one path or none left, the record is at the target depth. For example, with paths
		// [head, line] a head record finds its children under key line, and each child is then
		// called with [line] and processed.
		if (remainedPaths.size() < 2) {
			process(dataLine, parentRecords, query, ds, firstRecode, optionOrderQueries, subField);
		} else {
			// The record is an ancestor only while its own children are walked.
			parentRecords.add(dataLine);

			String nextTable = remainedPaths.get(1);
			remainedPaths.remove(0);

			Object detailItem = (Object) dataLine.get(nextTable);

			// A missing child key or a non-List value means the branch has nothing to process;
			// non-map entries are skipped but still use up a row number.
			if (detailItem != null && detailItem instanceof List) {
				List detailList = (List) detailItem;
				for (int i = 0; i < detailList.size(); i++) {

					Object detailLine = (Object) detailList.get(i);

					if (detailLine instanceof Map) {
						((Map) detailLine).put("norowno", i + 1);
						lookup((Map) detailLine, remainedPaths, parentRecords, query, ds, firstRecode, optionOrderQueries, subField);
					}
				}
			}
			parentRecords.remove(parentRecords.size() - 1);

		}
	}

	/**
	 * Builds the parameter source for one record: its own keys unprefixed, plus each ancestor's
	 * keys under a dotted path from the outermost ancestor inward. A segment is the ancestor's
	 * mule.data.import.table-name, or h plus its 1-based depth when that is absent, so ancestors
	 * [unnamed, orders] give h1.id and h1.orders.qty.
	 */
	protected Map<String, Object> getMixAllMap(Map<String, Object> currentRecord, List<Map<String, Object>> parentRecords) {
		Map mixMap = new CaseInsensitiveHashMap();
		mixMap.putAll(currentRecord);

		if (parentRecords != null && parentRecords.size() > 0) {
			String path = null;
			for (int i = 0; i < parentRecords.size(); i++) {
				Map<String, Object> record = parentRecords.get(i);

				String currentPath = (String) record.get("mule.data.import.table-name");

				if (currentPath == null) {
					currentPath = "h" + (i + 1);
				}

				if (path == null) {
					path = currentPath;
				} else {
					path = path + "." + currentPath;
				}

				Iterator<Map.Entry<String, Object>> iter = record.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
					String key = path + "." + entry.getKey();
					mixMap.put(key, entry.getValue());
				}
			}
		}
		return mixMap;
	}

	@SuppressWarnings("unchecked")
	public void process(Map<String, Object> currentRecord, List<Map<String, Object>> parentRecords, String query, DataSource ds, boolean firstRecode,
			List<String> optionOrderQueries, String subField) {

		try {

			Map<String, Object> mixMap = getMixAllMap(currentRecord, parentRecords);

			if (query != null && ds != null) {

				List<Map<String, Object>> queryData = new ArrayList<Map<String, Object>>();
				List<Object> readParams = new ArrayList<Object>();
				// parseStatement fills readParams, which getParams resolves against the merged map
				// into the values bound to readStmt.
				String readStmt = JdbcUtils.parseStatement(query, readParams);

				Object[] readParamsValue = JdbcUtils.getParams(readParams, mixMap, "UTF-8");

				// A null or empty parameter skips the main query, which leaves queryData empty for
				// the fallbacks.
				if (!checkParamNull(readParamsValue)) {
					queryData = select(readStmt, readParamsValue, ds);
				}

				if (queryData.isEmpty() && (optionOrderQueries != null && !optionOrderQueries.isEmpty())) {
					queryData = queryData(optionOrderQueries, mixMap, ds);
				}

				// params is only log text. An empty value prints as null with a leading comma, so
				// [null, A] prints ,null,A and [A, B] prints A,B.
				String params = "";
				boolean emptyValue = true;
				if (readParamsValue != null) {
					for (int i = 0; i < readParamsValue.length; i++) {
						if (readParamsValue[i] == null || "".equals(readParamsValue[i].toString())) {
							params = params + "," + null;
						} else {
							emptyValue = false;
							if (i == 0) {
								params = params + readParamsValue[i].toString();
							} else {
								params = params + "," + readParamsValue[i].toString();
							}
						}
					}
					// If every parameter was empty, or there were none, and nothing was found, the
					// record is skipped without a warning.
					if (emptyValue && queryData.isEmpty()) {
						return;
					}
				}

				String message = null;
				if (queryData.isEmpty()) {
					message = "FieldValueLookUpWithDstransformer query [" + query + "] Param [" + params + "] did not find any record.";
				}
				if (queryData.isEmpty()) {
					logger.warn(message);
				}

				// With subField set, all rows are kept as a list under that key; otherwise a
				// single row's columns overwrite same-named fields.
				if (subField != null && queryData != null && !queryData.isEmpty()) {
					currentRecord.put(subField, queryData);
				} else {
					if (queryData.size() > 1) {
						// Several rows are merged only when firstRecode is true, which takes the
						// first; otherwise only an error is logged.
						if (firstRecode) {
							currentRecord.putAll(queryData.get(0));
							message = "FieldValueLookUpWithDstransformer select [" + query + "] Param [" + params + "] find more than one record, fetch the first record.";
							logger.info(message);
						} else {
							message = "FieldValueLookUpWithDstransformer select [" + query + "] Param [" + params + "] find more than one record.";
							logger.error(message);
						}
					} else if (queryData.size() == 1) {
						currentRecord.putAll(queryData.get(0));
						message = "FieldValueLookUpWithDstransformer select [" + query + "] Param [" + params + "] find one recode.";
						logger.info(message);
					}
				}

			}

		} catch (Exception e) {
			// Any failure is logged and rethrown unchecked, which stops the walk of the whole
			// payload.
			logger.error(e.getMessage() + ".[TransformerName:FieldValueLookUpWithDstransformer]", e);
			throw new RuntimeException(e);
		}
	}

	public List<Map<String, Object>> select(String readStmt, Object[] readParamsValue, DataSource ds) throws Exception {
		return JdbcUtils.query(ds, readStmt, readParamsValue);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> queryData(List<String> optionOrderQueries, Map<String, Object> mixMap, DataSource ds) throws TransformerException {
		List<Map<String, Object>> queryData = new ArrayList<Map<String, Object>>();
		try {

			for (int i = 0; i < optionOrderQueries.size(); i++) {
				List<Object> readParams = new ArrayList<Object>();
				String readStmt = JdbcUtils.parseStatement(optionOrderQueries.get(i), readParams);
				Object[] readParamsValue = JdbcUtils.getParams(readParams, mixMap, "UTF-8");
				if (!checkParamNull(readParamsValue)) {
					queryData = select(readStmt, readParamsValue, ds);
				}
				if (!queryData.isEmpty()) {
					return queryData;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return queryData;
	}
	
	/**
	 * Returns true at the first null value or value with empty text; an empty array gives false,
	 * so a statement without parameters runs.
	 */
	private boolean checkParamNull(Object[] readParamsValue) {
		boolean isNullParam = false;
		for (int k = 0; k < readParamsValue.length; k++) {
			if (readParamsValue[k] == null || "".equals(readParamsValue[k].toString())) {
				isNullParam = true;
				break;
			}
		}
		return isNullParam;
	}
}
