/*
 * Enriches a record with columns read from the database. For each configured query, parameters are
 * resolved from the map that getMixAllMap builds out of the current and parent records. A single
 * matching row is merged into the current record. No row, several rows or a blank parameter leaves
 * the record unchanged.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.dee.mule.jdbc.IDataAccess;
import com.vellelia.dee.mule.jdbc.JdbcUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;

public class MutiFieldValueLookUpTransformer extends
		AbstractDataImportTransformer {
	private List<String> queries;
	private IDataAccess dataAccess;

	@Override
	public void process(Map<String, Object> currentRecord,
			List<Map<String, Object>> parentRecords) throws TransformerException {
		try {
			Map<String, Object> mixMap = getMixAllMap(
					currentRecord, parentRecords);
			if (queries != null) {
				if (!queries.isEmpty()) {
					for (String query : queries) {
						List<Map> queryData = new ArrayList<Map>();
						List<Object> readParams = new ArrayList<Object>();
						// readParams is filled by parseStatement and read by getParams, so the two
						// calls must stay in this order.
						String readStmt = JdbcUtils
								.parseStatement(query, readParams);
						Object[] readParamsValue = JdbcUtils.getParams(
								readParams, mixMap, query, muleContext);
						
						// a missing or empty parameter skips the lookup
						if (!checkParamNull(readParamsValue)) {
							queryData = dataAccess.select(readStmt,
									readParamsValue);
						}
						// Several rows are ambiguous, so an error is logged and the record is left
						// untouched for this query.
						if (queryData.size() > 1) {
							String message = getName()+" transformer select [" + query + "]"
									+ " Param [" + Arrays.toString(readParamsValue) + "]"
							+ " find more than one record.";									
							logger.error(message);
							continue;
						}
						if (queryData.size() == 1) {
							// Row columns overwrite same-named keys already in the record.
							currentRecord.putAll(queryData.get(0));
							String message = getName()+" transformer select [" + query + "]"
									+ " Param [" + Arrays.toString(readParamsValue) + "]"
							+ " find one recode.";	
							logger.info(message);
						}

					}
				}
			}
		} catch (Exception e) {
			logger.error(getName()+"transformer error:"+e.getMessage(), e);
			// Any failure, including one from select, is logged and rethrown as a
			// TransformerException, which stops the remaining queries.
			throw new TransformerException(
					MessageFactory.createStaticMessage(e.getMessage()), e);
		}

	}
	
	private boolean checkParamNull(Object[] readParamsValue) {
		boolean isNullParam = false;
		for (int k = 0; k < readParamsValue.length; k++) {
			// Example: params [5, ""] count as blank because "" matches; an empty array is never
			// blank, so a query with no parameters always runs.
			if(readParamsValue[k]==null || "".equals(readParamsValue[k].toString())){
				isNullParam = true;
				break;
			}
		}
		return isNullParam;
	}

	public IDataAccess getDataAccess() {
		return dataAccess;
	}

	public void setDataAccess(IDataAccess dataAccess) {
		this.dataAccess = dataAccess;
	}

	@Override
	public void process(DataImportTransformerContext context,
			Map<String, Object> currentRecord,
			List<Map<String, Object>> parentRecords) throws TransformerException {
		
	}

	public List<String> getQueries() {
		return queries;
	}

	public void setQueries(List<String> queries) {
		this.queries = queries;
	}

}
