/*
 * Enriches each record of a Map or List payload in place by running the configured SQL lookups and
 * merging the returned columns into the record. tablePath describes a hierarchy of nested detail
 * lists. lookup descends this hierarchy, keeps the chain of ancestor records on a shared stack,
 * and calls process only at the last level. process builds a case-insensitive parameter map from
 * the record and its ancestors via getMixAllMap and skips any query with a null or empty
 * parameter. It then copies the columns of a single match, or of the first match when firstRecode
 * is set. The payload object itself is returned.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

public class MutiFieldValueLookUpWithDsTransformer implements DeeTransformer {


	protected final Log logger = LogFactory.getLog(getClass());

	@SuppressWarnings("unchecked")
	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		String tablePath = (String)properties.get("tablePath");
		DataSource ds = (DataSource)properties.get("ds");
		// firstRecode is unboxed, so the property must be present; it is read before the
		// assertions run.
		boolean firstRecode = (Boolean) properties.get("firstRecode");

		List<String> queries = (List<String>) properties.get("queries");

		Assert.notNull(queries, "queries is not allow be null!");
		Assert.notNull(tablePath, "tablePath is not allow be null!");
		Assert.notNull(ds, "DataSource is not allow be null!");
		Object payload = message.getPayload();
		processData(payload, JdbcUtils.parseTablePath(tablePath), queries, ds, firstRecode);
		return payload;
	}

	@SuppressWarnings("unchecked")
	private void processData(Object data, List tablePaths, List<String> queries, DataSource ds, boolean firstRecode) throws UnsupportedDataTypeException {
		if (data instanceof Map<?, ?>) {
			Map<String, Object> dataMap = (Map<String, Object>) data;
			lookup(dataMap, tablePaths, new ArrayList<Map<String,Object>>(), queries, ds, firstRecode);
		} else if (data instanceof List<?>) {
			for (int i = 0; i < ((List<Map<String, Object>>) data).size(); i++) {
				Map<String, Object> subData = ((List<Map<String, Object>>) data).get(i);
				// Each row gets a 1-based norowno field before lookup, so queries can refer to the
				// row position; the payload is changed directly.
				subData.put("norowno", i + 1);
				lookup(subData, tablePaths, new ArrayList<Map<String,Object>>(), queries, ds, firstRecode);
			}
		} else
			throw new UnsupportedDataTypeException("[MutiFieldValueLookUpWithDsTransformer] 不支持消息类型 [" + data.getClass() + "]");
	}

	@SuppressWarnings("unchecked")
	private void lookup(Map<String, Object> dataLine, List<String> tablePaths,
			List<Map<String, Object>> parentRecords, List<String> queries,
			DataSource ds, boolean firstRecode) {

		List<String> remainedPaths = new ArrayList<String>();
		remainedPaths.addAll(tablePaths);
		// With fewer than two table names the record is at the deepest level and is looked up. The
		// path list is copied first, so removing its first name leaves the caller's list intact
		// for sibling records.
		if (remainedPaths.size() < 2) {
			process(dataLine, parentRecords, queries, ds, firstRecode);

		} else {
			// 不是叶子节点，递归执行
			parentRecords.add(dataLine);

			// Example: paths [order, line] take the list stored under key "line" in this record
			// and look up each of its map rows with the remaining paths [line], with this record
			// as parent.
			String nextTable = remainedPaths.get(1);
			remainedPaths.remove(0);
			Object detailItem = dataLine.get(nextTable);
			// A missing or non-list detail value is skipped without error, and so are list entries
			// that are not maps.
			if(detailItem!=null && detailItem instanceof List<?>){
				List<Map<String,Object>> detailList = (List<Map<String,Object>>)detailItem;
				for(int i=0;i<detailList.size();i++){
					Object detailLine = detailList.get(i);
					if(detailLine instanceof Map<?,?>){
						((Map<String, Object>) detailLine).put("norowno", i+1);
						lookup((Map<String, Object>) detailLine, remainedPaths, parentRecords, queries, ds, firstRecode);
					}
				}
			}
			// Popping after all children keeps parentRecords equal to the ancestors of the records
			// still to be visited.
			parentRecords.remove(parentRecords.size() - 1);
		}
	}

	public void process(Map<String, Object> currentRecord,
			List<Map<String, Object>> parentRecords, List<String> queries,
			DataSource ds, boolean firstRecode) {
		try {
			// The parameter map is built once, so columns merged by an earlier query are not
			// visible as parameters to later queries in this loop.
			Map<String, Object> mixMap = getMixAllMap(currentRecord, parentRecords);
			if (queries != null && !queries.isEmpty()) {
				for (String query : queries) {
					// foundRecords
					List<Map<String, Object>> queryData = new ArrayList<Map<String, Object>>();
					List<Object> readParams = new ArrayList<Object>();
					// readParams starts empty, is filled by parseStatement, and is then turned
					// into values from mixMap by getParams.
					String readStmt = JdbcUtils.parseStatement(query,
							readParams);
					Object[] readParamsValue = JdbcUtils.getParams(readParams,
							mixMap, "UTF-8");
					if (!checkParamNull(readParamsValue)) {
						queryData = select(readStmt, readParamsValue, ds);
					}
					// When there are several matches, only the first row is merged if firstRecode
					// is set, and nothing is merged otherwise. No match leaves the record
					// unchanged. Merged columns overwrite fields of the same name.
					if (queryData.size() > 1) {
						if (firstRecode) {
							currentRecord.putAll(queryData.get(0));
							String message = "MutiFieldValueLookUpWithDsTransformer"
									+ " select [" + query + "] Param ["
									+ readParamsValue + "] find more than one record, fetch the first record.";
							logger.info(message);
						} else {
							String message = "MutiFieldValueLookUpWithDsTransformer"
									+ " select [" + query + "] Param ["
									+ readParamsValue + "] find more than one record.";
							logger.error(message);
						}
					} else if (queryData.size() == 1) {
						currentRecord.putAll(queryData.get(0));
						String message = "MutiFieldValueLookUpWithDsTransformer"
								+ " select [" + query + "] Param ["
								+ readParamsValue + "] find one recode.";
						logger.info(message);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including one raised by the query, is logged and rethrown unchecked,
			// which stops the whole transform.
			logger.error(e.getMessage() + ".[TransformerName:"
					+ "MutiFieldValueLookUpWithDsTransformer" + "]", e);
			throw new RuntimeException(e);
		}
	}

	protected Map<String, Object> getMixAllMap(
			Map<String, Object> currentRecord,
			List<Map<String, Object>> parentRecords) {
		// Current fields are stored unprefixed. Each ancestor's fields are prefixed by the dotted
		// path from the top, using its mule.data.import.table-name value, or "h" plus its 1-based
		// depth. Example: two unnamed ancestors give keys like "h1.id" for the top record and
		// "h1.h2.id" for the next.
		Map<String, Object> mixMap = new CaseInsensitiveHashMap();
		mixMap.putAll(currentRecord);
		if (parentRecords != null && parentRecords.size() > 0) {
			String path = null;
			for (int i = 0; i < parentRecords.size(); i++) {
				Map<String, Object> record = parentRecords.get(i);
				String currentPath = (String) record
						.get("mule.data.import.table-name");
				if (currentPath == null) {
					currentPath = "h" + (i + 1);
				}
				if (path == null) {
					path = currentPath;
				} else {
					path += ("." + currentPath);
				}

				Iterator<Map.Entry<String, Object>> iter = record.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					String key = path + "." + entry.getKey();
					mixMap.put(key, entry.getValue());
				}

			}
		}
		return mixMap;
	}

	public List<Map<String, Object>> select(String readStmt,
			Object[] readParamsValue, DataSource ds) throws Exception {
		return JdbcUtils.query(ds, readStmt, readParamsValue);
	}

	private boolean checkParamNull(Object[] readParamsValue) {
		// Returns true when any value is null or prints as an empty string; a query without
		// parameters therefore always runs.
		boolean isNullParam = false;
		for (int k = 0; k < readParamsValue.length; k++) {
			if (readParamsValue[k] == null
					|| "".equals(readParamsValue[k].toString())) {
				isNullParam = true;
				break;
			}
		}
		return isNullParam;

	}
}
