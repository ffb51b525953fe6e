/*
 * Runs a configured list of SQL statements, in order, against one data source as a Mule message
 * transformer, and collects one result per statement. A string entry is sorted by its leading
 * keyword. A select is read into row maps; update, insert, delete and truncate go through
 * executeStatement; anything else is run as a stored-procedure call. IteratorQuery entries run an
 * insert or update once per element of an evaluated list. Connections come from the current Mule
 * transaction when one exists and are closed or committed here only when none is active. Finally,
 * resultIndexOf decides which collected result, if any, replaces the message payload.
 */
package com.vellelia.dee.transport.jdbc.transformer;

import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.mule.jdbc.transformer.bean.IteratorQuery;
import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.dee.transport.jdbc.xa.DataSourceWrapper;
import com.vellelia.exchange.commons.dbutils.QueryRunnerEx;
import com.vellelia.exchange.jdbc.handler.CustomerMapListHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.log4j.Logger;
import org.enhydra.jdbc.standard.StandardXADataSource;
import org.mule.DefaultMuleMessage;
import org.mule.RequestContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transaction.TransactionCoordination;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.util.ArrayUtils;

public class ExecuteSQLSimpleTransformer extends AbstractMessageTransformer {

	/**
	 * Entries are expected to be String or IteratorQuery. Any other type, or an IteratorQuery that
	 * is neither select, update nor insert, adds no result, so result positions then shift
	 * relative to list positions.
	 */
	private List<Object> queries;
	/**
	 * A 1-based index into the collected results, where 999 selects the whole result list. Null,
	 * zero or a negative value leaves the payload as it was.
	 */
	private Integer resultIndexOf;
	/**
	 * Passed to update statements, where a failure is logged and reported as zero rows plus the
	 * error message instead of being thrown.
	 */
	private Boolean ignoreSQLError = false;

	public Boolean getIgnoreSQLError() {
		return ignoreSQLError;
	}

	public void setIgnoreSQLError(Boolean ignoreSQLError) {
		this.ignoreSQLError = ignoreSQLError;
	}

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException {
		// The field itself is replaced, so later messages already see the wrapper and skip this
		// step.
		if (ds instanceof StandardXADataSource) {
			ds = new DataSourceWrapper((StandardXADataSource) ds);
		}
		List<Object> queryResult = new ArrayList<Object>();
		try {
			for (int i = 0; i < queries.size(); i++) {
				if (queries.get(i) instanceof String) {
					String query = (String) queries.get(i);
					// Named expressions are parsed out, resolved against the message and bound as
					// positional parameters. A null or empty row list is recorded as null, so the
					// statement still takes its result slot.
					if (isSelect(query)) {
						Connection con = null;
						try {
							List<Object> readParams = new ArrayList<Object>();
							String readStmt = JdbcUtils.parseStatement(query,
									readParams);
							Object[] readParamsValue = JdbcUtils.getParams(
									readParams, message, query, this.muleContext);
							con = new SimpleUpdateSQLStrategy().getConnection(
									ds);
							QueryRunner queryRunner = new QueryRunnerEx();
							ResultSetHandler resultSetHandler = new CustomerMapListHandler();
							List res = (List) queryRunner.query(con, readStmt,
									readParamsValue, resultSetHandler);
							if (res == null || res.isEmpty()) {
								queryResult.add(null);
							} else {
								queryResult.add(res);
							}
						} finally {
							// A connection obtained while a transaction is active is bound to that
							// transaction by getConnection, so only a connection taken outside a
							// transaction is closed here.
							Transaction tx = TransactionCoordination
									.getInstance().getTransaction();
							if (tx == null) {
								com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
							}
						}
					} else if (isUpdate(query) || isInsert(query)
							|| isDelete(query) || isTruncate(query)) {
						SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
						Object result = strategy.executeStatement(ds,
								super.getEndpoint(), RequestContext.getEvent(),
								query, ignoreSQLError);
						queryResult.add(result);
					} else {
						SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
						boolean callQuery = false;
						// Statements not already in JDBC escape braces are wrapped. For example,
						// "callquery p(#[x])" becomes "{call p(#[x])}" with callQuery set, so the
						// procedure's rows are read as a result set; "call p(#[x])" becomes "{call
						// p(#[x])}".
						if (!(query.trim().startsWith("{"))) {
							if (query.trim().startsWith("callquery")) {
								callQuery = true;
								query = query
										.replaceFirst("callquery", "call");
							}
							query = "{" + query + "}";
						}
						Object result = strategy.executeProcStatement(ds,
								message, query, ignoreSQLError, callQuery);
						queryResult.add(result);
					}
				}else if (queries.get(i) instanceof IteratorQuery) {
					IteratorQuery query = (IteratorQuery) queries.get(i);
					// A select is rejected, and only an update or insert is executed; the trimmed
					// statement is compared in lower case.
					if(isSelect(query.getQuery())){
						throw new UnsupportedOperationException("Iterator query for 'SELECT' statement is not supported");
					}else if(query.getQuery().trim().toLowerCase().startsWith("update") || query.getQuery().trim().toLowerCase().startsWith("insert")){
						SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
						Object result = strategy.executeStatement(ds,
								super.getEndpoint(), RequestContext.getEvent(),
								query, ignoreSQLError);
						queryResult.add(result);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including the rejected iterator select, reaches the caller as a
			// TransformerException carrying the original message and cause.
			throw new TransformerException(
					MessageFactory.createStaticMessage(e.getMessage()), e);
		}
		// For example, resultIndexOf 3 sets the payload to the third statement's result
		// (queryResult.get(2)). This call is outside the try, so an index beyond the result count
		// throws IndexOutOfBoundsException unwrapped.
		if (this.resultIndexOf != null && this.resultIndexOf > 0 && this.resultIndexOf!=999) {
			message.setPayload(queryResult.get(this.resultIndexOf - 1));
		} else if (this.resultIndexOf != null && this.resultIndexOf == 999) {
			message.setPayload(queryResult);
		}
		return message;
	}

	/**
	 * Each keyword check trims the statement, lower-cases it and tests the prefix; a null
	 * statement gives false.
	 */
	private boolean isSelect(String sql) {
		return null != sql && sql.trim().toLowerCase().startsWith("select");
	}

	private boolean isUpdate(String sql) {
		return null != sql && sql.trim().toLowerCase().startsWith("update");
	}

	private boolean isInsert(String sql) {
		return null != sql && sql.trim().toLowerCase().startsWith("insert");
	}

	private boolean isDelete(String sql) {
		return null != sql && sql.trim().toLowerCase().startsWith("delete");
	}

	private boolean isTruncate(String sql) {
		return null != sql && sql.trim().toLowerCase().startsWith("truncate");
	}

	public void setQueries(List<Object> queries) {
		this.queries = queries;
	}

	/**
	 * Holds no instance state, so a fresh instance is created for every statement.
	 */
	private static class SimpleUpdateSQLStrategy {
		protected static Logger logger = Logger
				.getLogger(SimpleUpdateSQLStrategy.class);

		// check for out parameters
		public static List<Integer> checkOutParamIndex(String proc) {

			// Scans the #[...] expressions from left to right, numbering them from 1; each one
			// that starts with "#[datatype" (case-insensitive) is an out parameter. An expression
			// ends at the first "]" after its "#[". For example, "{call p(#[a], #[datatype:b])}"
			// gives [2].
			List<Integer> outParamIndexs = new ArrayList<Integer>();
			int i = 1;
			while (proc.indexOf("#[") > -1 && proc.indexOf("]", proc.indexOf("#[")) > -1) {
				String muleExpression = proc.substring(proc.indexOf("#["),
						proc.indexOf("]", proc.indexOf("#[")) + 1);
				proc = proc.substring(proc.indexOf("]", proc.indexOf("#[")) + 1);
				if (muleExpression.toLowerCase().startsWith("#[datatype")) {
					outParamIndexs.add(i);
				}
				i++;
			}
			return outParamIndexs;
		}

		/**
		 * Calls a stored procedure. Returns the rows of a call query, the
		 * value(s) of the out parameters, or null when there are none.
		 */
		public Object executeProcStatement(DataSource ds, MuleMessage message,
				String query, Boolean ignoreSQLError, Boolean callQuery)
				throws Exception {

			// Out positions are computed from the raw query because parseStatement turns the
			// expressions into placeholders.
			List<Integer> outParamIndexs = checkOutParamIndex(query);
			List paramNames = new ArrayList();
			String sql = JdbcUtils.parseStatement(query, paramNames);
			sql = this.escapeStatement(sql);
			Object[] paramValues = JdbcUtils.getParams(paramNames, message,
					sql, message.getMuleContext());

			Connection conn = getConnection(ds);
			CallableStatement proc = null;
			try {
				proc = conn.prepareCall(sql);
				if (paramValues != null) {
					for (int i = 0; i < paramValues.length; i++) {
						boolean isOutParam=false;
						// Positions are 1-based. An out parameter's resolved value is cast to
						// Integer and registered as its SQL type, so that expression must evaluate
						// to an Integer; every other value is bound with setObject.
						for (int outParamIndex : outParamIndexs) {
							if(outParamIndex==i+1){
								isOutParam=true;
							}
						}
						if (isOutParam) {
							proc.registerOutParameter(i + 1,
									(Integer) paramValues[i]);
						} else {
							proc.setObject(i + 1, paramValues[i]);
						}
					}
				}
				// With callQuery, the returned rows become the result. Otherwise, out values are
				// read after execution: one out parameter returns its value directly, several
				// return a list in declaration order, and none returns null. An out value that is
				// itself a ResultSet is converted to row maps.
				if (callQuery) {
					ResultSet rset = proc.executeQuery();
					return row2Map(rset);
				} else {
					proc.execute();
					List results = new ArrayList();
					if (!outParamIndexs.isEmpty()) {
						for (int outIndex : outParamIndexs) {
							Object result = proc.getObject(outIndex);
							if (result instanceof ResultSet) {
								result = row2Map((ResultSet) result);
							}
							if (outParamIndexs.size() == 1) {
								return result;
							} else {
								results.add(result);
							}
						}
						return results;
					} else {
						return null;
					}
				}
			} finally {
				// The statement is closed whatever the outcome, but the connection is closed only
				// when no transaction owns it.
				if (proc != null)
					proc.close();
				Transaction tx = TransactionCoordination.getInstance()
						.getTransaction();
				if (tx == null) {
					com.vellelia.dee.transport.jdbc.JdbcUtils.close(conn);
				}
			}
		}

		private List<Map<String, Object>> row2Map(ResultSet rs)
				throws SQLException {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				// Each row becomes a case-insensitive map keyed by column label. A Blob column is
				// copied byte by byte and stored as the ByteArrayOutputStream itself, not as a
				// byte array, and a read IOException is rethrown as SQLException.
				Map map = new CaseInsensitiveHashMap();
				ResultSetMetaData rsmd = rs.getMetaData();
				int cols = rsmd.getColumnCount();
				for (int i = 1; i <= cols; i++) {
					if (rs.getObject(i) instanceof Blob) {
						InputStream is = ((Blob) rs.getObject(i))
								.getBinaryStream();
						ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
						int ch;
						try {
							while ((ch = is.read()) != -1) {
								bytestream.write(ch);
							}
						} catch (IOException e) {
							throw new SQLException(e.getMessage());
						}
						map.put(rsmd.getColumnLabel(i), bytestream);
					} else {
						map.put(rsmd.getColumnLabel(i), rs.getObject(i));
					}
				}
				resultList.add(map);
			}
			return resultList;
		}

		/**
		 * Matches when the lower-cased product name reported by the driver contains "oracle"
		 * anywhere.
		 */
		private boolean checkDataBaseOracle(Connection conn) throws SQLException {
			String databaseType = conn.getMetaData().getDatabaseProductName()
					.toLowerCase();
			if (databaseType.toLowerCase().indexOf("oracle") > -1) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Runs an update statement. Returns one result map per element of a
		 * list payload, otherwise the number of updated rows.
		 */
		public Object executeStatement(DataSource ds, ImmutableEndpoint endpoint,
				MuleEvent event, Object query, Boolean ignoreSQLError)
				throws Exception {

			// The statement text comes from either a plain string or the IteratorQuery's query.
			String statement=null;
			if(query instanceof String){
				statement=(String) query;
			}else if(query instanceof IteratorQuery){
				statement=((IteratorQuery) query).getQuery();
			}
			
			List paramNames = new ArrayList();
			String sql = JdbcUtils.parseStatement(statement, paramNames);
			sql = escapeStatement(sql);
			Object payload = event.getMessage().getPayload();
			int nbRows = 0;
			// A list payload with a plain statement runs it once per element, with each element as the message
			// payload. The result is a list of maps holding the parameters P1..Pn, the SQL, the
			// line count and any ignored exception, not a row count.
			if (payload instanceof List && !(query instanceof IteratorQuery)) {
				List payLoad = (List) payload;
				List results=new ArrayList();
				for(int i=0;i<payLoad.size();i++){
					Map result=new HashMap();
					// Each element becomes the payload of a new message built with the current
					// one, so the parameter expressions resolve against that element.
					Object[] paramValues = JdbcUtils.getParams(paramNames,
							new DefaultMuleMessage(payLoad.get(i), event.getMessage(),
									event.getMuleContext()), sql, event.getMuleContext());
					for (int j = 0; j < paramValues.length; j++) {
						result.put("P" + (j + 1), paramValues[j]);
					}
					result.put("query", sql);
					Map resultMap=excuteQuery(sql, ds, paramValues, ignoreSQLError);
					// Each element's count goes into its own result map. The returned list, not
					// nbRows, is the result of this branch.
					nbRows = (Integer) resultMap.get("nbRows");
					result.put("lines", nbRows);
					result.put("exception", resultMap.get("exception"));
					results.add(result);
				}
				
				return results;
			}else if(query instanceof IteratorQuery){
				IteratorQuery itquery = (IteratorQuery) query;
				// The iterator expression is evaluated against the current message. A non-list
				// value runs nothing and returns 0; otherwise counts are summed, so three elements
				// each updating one row return 3.
				Object value=event.getMuleContext().getExpressionManager().evaluate(itquery.getIterator(), event.getMessage());
				if(value instanceof List){
					List list=(List) value;
					for(int i=0;i<list.size();i++){
						Object[] paramValues = JdbcUtils.getParams(paramNames,
								new DefaultMuleMessage(list.get(i), event.getMessage(),
										event.getMuleContext()), itquery.getQuery(), event.getMuleContext());
						Map resultMap=excuteQuery(sql, ds, paramValues, ignoreSQLError);
						nbRows+=(Integer)resultMap.get("nbRows");
					}
				}
			}else {
				// The current message is wrapped as the payload of a new message, so expressions
				// are resolved against it, and the statement runs once.
				Object[] paramValues = JdbcUtils.getParams(paramNames,
						new DefaultMuleMessage(event.getMessage(), event.getMessage(),
								event.getMuleContext()), sql, event.getMuleContext());
				Map resultMap=excuteQuery(sql, ds, paramValues, ignoreSQLError);
				nbRows = (Integer) resultMap.get("nbRows");
			}
			
			return nbRows;
		}

		/**
		 * Within a transaction, every statement on the same data source shares one bound
		 * connection. A newly opened connection is bound so later statements reuse it, and if
		 * binding fails, the connection is closed before a RuntimeException is thrown.
		 */
		public Connection getConnection(DataSource ds) throws Exception {
			Transaction tx = TransactionCoordination.getInstance()
					.getTransaction();

			if (tx != null) {
				if (tx.hasResource(ds)) {
					logger.debug("Retrieving connection from current transaction: "
							+ tx);
					return (Connection) tx.getResource(ds);
				}
			}

			logger.debug("Retrieving new connection from data source");
			Connection con = ds.getConnection();
			if (tx != null) {
				logger.debug("Binding connection " + con
						+ " to current transaction: " + tx);
				try {
					tx.bindResource(ds, con);
				} catch (TransactionException e) {
					com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
					throw new RuntimeException(
							"Could not bind connection to current transaction: "
									+ tx, e);
				}
			}
			return con;
		}

		/**
		 * The transaction is looked up once before the connection is taken. A row count other than
		 * 1 only logs a warning. Outside a transaction the connection is committed and closed on
		 * success, or rolled back and closed on failure. With ignoreSQLError, a failure returns
		 * nbRows 0 plus the error message instead of rethrowing.
		 */
		private Map excuteQuery(String sql, DataSource ds, Object[] paramValues,
				Boolean ignoreSQLError) throws Exception {
			Transaction tx = TransactionCoordination.getInstance()
					.getTransaction();
			Connection con = null;
			Map returnMap=new HashMap();
			try {
				con = getConnection(ds);

				if (logger.isDebugEnabled()) {
					logger.debug("SQL UPDATE: " + sql + ", params = "
							+ ArrayUtils.toString(paramValues));
				}

				QueryRunner qr = new QueryRunnerEx();

				int nbRows = qr.update(con, sql, paramValues);
				if (nbRows != 1)
					logger.warn("Row count for write should be 1 and not "
							+ nbRows);

				if (tx == null) {
					com.vellelia.dee.transport.jdbc.JdbcUtils.commitAndClose(con);
				}

				logger.debug("MuleEvent dispatched succesfuly");
				
				returnMap.put("nbRows", nbRows);
				return returnMap;
			} catch (Exception e) {
				logger.debug("Error dispatching event: " + e.getMessage(), e);
				if (tx == null) {
					com.vellelia.dee.transport.jdbc.JdbcUtils.rollbackAndClose(con);
				}
				if (!ignoreSQLError) {
					throw e;
				} else {
					e.printStackTrace();
					logger.error(e.getMessage(), e);
					returnMap.put("nbRows", 0);
					returnMap.put("exception", e.getMessage());
					return returnMap;
				}
			}
		}

		/**
		 * Returns the statement unchanged; both execution paths pass the parsed SQL through it
		 * before running.
		 */
		protected String escapeStatement(String statement) {
			return statement;
		}
	}

	public DataSource getDs() {
		return ds;
	}

	public void setDs(DataSource ds) {
		this.ds = ds;
	}

	/**
	 * Set through setDs. An XA data source is swapped for its wrapper on the first transform.
	 */
	private DataSource ds;

	public Integer getResultIndexOf() {
		return resultIndexOf;
	}

	public void setResultIndexOf(Integer resultIndexOf) {
		this.resultIndexOf = resultIndexOf;
	}
}
