/*
 * Performs the same row lookup as the IDataAccess variant, but queries run on a DataSource through
 * its own select, and firstRecode decides what happens when a query returns several rows. For each
 * query the parameters come from the map getMixAllMap builds from the current and parent records.
 * A blank parameter skips the query. One row, or the first of several when firstRecode is set, is
 * merged into the current record.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.exchange.commons.dbutils.QueryRunnerEx;
import com.vellelia.exchange.jdbc.handler.CustomerMapListHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.ResultSetHandler;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;

public class MutiFieldValueLookUpWithDsTransformer extends
		AbstractDataImportTransformer {
	private List<String> queries;
	/**
	 * Defaults to true, so multi-row results take their first row instead of being rejected.
	 */
	private boolean firstRecode = true;
	private DataSource  ds;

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
						String readStmt = JdbcUtils
								.parseStatement(query, readParams);
						Object[] readParamsValue = JdbcUtils.getParams(
								readParams, mixMap, query, muleContext);
						
						// a missing or empty parameter skips the lookup
						if (!checkParamNull(readParamsValue)) {
							// Each call opens and closes its own connection from ds.
							queryData = select(readStmt,
									readParamsValue);
						}
						if (queryData.size() > 1) {
							if(firstRecode){
								// Example: three rows with firstRecode true merge only row 0; with
								// it false, an error is logged and nothing is merged.
								currentRecord.putAll(queryData.get(0));
								String message = getName()+" transformer select [" + query + "]"
                                + " Param [" + Arrays.toString(readParamsValue) + "]"
                                + " find more than one record, fetch the first record.";
								logger.info(message);
								continue;
							}else{
								String message = getName()+" transformer select [" + query + "]"
	  									+ " Param [" + Arrays.toString(readParamsValue) + "]"
	  							+ " find more than one record.";									
	  							logger.error(message);
	  							continue;
							}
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
			// Errors from select are logged there and again here before being wrapped, so one
			// failure gives two log entries.
			throw new TransformerException(
					MessageFactory.createStaticMessage(e.getMessage()), e);
		}

	}
	
    public List<Map> select(String readStmt, Object[] readParamsValue)
            throws Exception {
        // The handler builds the list of row maps that is returned as a raw List.
        ResultSetHandler resultSetHandler = new CustomerMapListHandler();
        Connection con = null;
        try {
            QueryRunnerEx queryRunner = new QueryRunnerEx();
            con = ds.getConnection();
            Object res = queryRunner.query(con, readStmt,
                    readParamsValue, resultSetHandler);
            return (List) res;
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
            throw e;
        } finally {
            // Closing in finally releases the connection whether the query succeeds or throws.
            if (con != null)
                con.close();
        }
    }
	
	private boolean checkParamNull(Object[] readParamsValue) {
		boolean isNullParam = false;
		for (int k = 0; k < readParamsValue.length; k++) {
			// A null or empty-string parameter marks the set as blank; an empty array never does.
			if(readParamsValue[k]==null || "".equals(readParamsValue[k].toString())){
				isNullParam = true;
				break;
			}
		}
		return isNullParam;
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

	public DataSource getDs() {
		return ds;
	}

	public void setDs(DataSource ds) {
		this.ds = ds;
	}

	public boolean isFirstRecode() {
		return firstRecode;
	}

	public void setFirstRecode(boolean firstRecode) {
		this.firstRecode = firstRecode;
	}

}
