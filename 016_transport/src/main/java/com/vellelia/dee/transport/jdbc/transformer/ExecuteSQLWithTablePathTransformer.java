/*
 * Runs a configured list of SQL statements once per record, binding named parameters from one map
 * built from the current and parent records. Statements starting with update, insert, delete or
 * truncate run as parameterized updates whose row count can be written back into the record. Any
 * other statement except select is wrapped in braces as a JDBC call escape and run as a callable
 * statement. Connections come from the active Mule transaction when there is one, and are closed
 * or committed here only when there is none.
 */
package com.vellelia.dee.transport.jdbc.transformer;

import com.vellelia.dee.mule.dataimport.AbstractDataImportTransformer;
import com.vellelia.dee.mule.dataimport.DataImportTransformerContext;
import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.dee.transport.jdbc.xa.DataSourceWrapper;
import com.vellelia.exchange.commons.dbutils.QueryRunnerEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.log4j.Logger;
import org.enhydra.jdbc.standard.StandardXADataSource;
import org.mule.api.MuleContext;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transaction.TransactionCoordination;
import org.mule.util.ArrayUtils;

public class ExecuteSQLWithTablePathTransformer extends AbstractDataImportTransformer {

	/**
	 * Run in list order; null entries fail the instanceof check and are skipped, but still consume
	 * a result index.
	 */
	private List<String> queries;

	/**
	 * When true, the row count of the statement at list index i is stored under
	 * resultFileNamePrefix + (i + 1), so the first update statement gives "bokedee_rs_1" by
	 * default. Call statements never write a result.
	 */
	private boolean addResult = false;
	private String resultFileNamePrefix = "bokedee_rs_";

	private javax.sql.DataSource ds;
	/**
	 * When true, a failing update-style statement is logged and counted as 0 rows instead of
	 * aborting the record.
	 */
	private Boolean ignoreSQLError = false;

	@Override
	public void process(Map<String, Object> currentRecord, List<Map<String, Object>> parentRecords) throws TransformerException {
		
		// The field itself is replaced, so only the first call wraps and later calls reuse the
		// wrapper.
		if (ds instanceof StandardXADataSource){
			ds = new DataSourceWrapper((StandardXADataSource)ds);
		}

		// Every statement in the loop resolves its parameter values from this same map.
		Map<String, Object> mixMap = getMixAllMap(currentRecord, parentRecords);
		try {
			for (int i = 0; i < queries.size(); i++) {
				if (queries.get(i) instanceof String) {
					String sql = (String) queries.get(i);
					// A select is rejected before any other dispatch, and the wrap below turns it
					// into a TransformerException. Statements earlier in the list have already run
					// by then.
					if (isSelect(sql)) {
						throw new RuntimeException("本 Transformer 不支持 select 查询!");
					}

					if (isUpdate(sql) || isInsert(sql) || isDelete(sql) || isTruncate(sql)) {
						final SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
						int result = (Integer) strategy.executeStatement(mixMap, ds, sql, this.muleContext, this.ignoreSQLError);
						if (addResult) {
							currentRecord.put(this.resultFileNamePrefix + (i + 1), result);
						}
					} else {

						final SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();

						boolean callQuery = false;
						// Text not already in braces becomes a call escape, and a leading
						// "callquery" becomes "call" and marks the call as returning a result set.
						// For example, "callquery p(#[a])" becomes "{call p(#[a])}" with callQuery
						// true.
						if (!sql.trim().startsWith("{")) {
							if (sql.trim().startsWith("callquery")) {
								callQuery = true;
								sql = sql.replaceFirst("callquery", "call");
							}

							sql = "{" + sql + "}";
						}
						// The returned value is discarded, so addResult has no effect for calls.
						strategy.executeProcStatement(ds, mixMap, sql, this.muleContext, this.ignoreSQLError, callQuery);

					}
				}
			}
		} catch (Exception e) {

			// The first failing statement stops the loop, and the cause's message becomes the
			// transformer message.
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
		}
		

	}

	/**
	 * This overload does nothing, so in this class statements run only through the two-argument
	 * process.
	 */
	@Override
	public void process(DataImportTransformerContext context, Map<String, Object> currentRecord, List<Map<String, Object>> parentRecords)
			throws TransformerException {
	}

	/**
	 * These keyword checks ignore case and leading whitespace and match a prefix only, so "
	 * Insert into t" counts as an insert.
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

	/**
	 * Opens or reuses connections and runs either a parameterized update or a callable statement.
	 */
	private static class SimpleUpdateSQLStrategy {
		protected static Logger logger = Logger.getLogger(SimpleUpdateSQLStrategy.class);

		public static List<Integer> checkOutParamIndex(String proc) {
			List<Integer> outParamIndexs = new ArrayList<Integer>();
			int i = 1;
			// Placeholders are counted left to right from 1, and each one whose text starts with
			// "#[datatype" (case-insensitive) is an out parameter at that position. For example,
			// "call p(#[a], #[datatype:x])" gives [2].
			while (proc.indexOf("#[") > -1 && proc.indexOf("]", proc.indexOf("#[")) > -1) {
				// Each pass drops the text up to the found "]", so a "#[" with no later "]" ends
				// the loop.
				String muleExpression = proc.substring(proc.indexOf("#["), proc.indexOf("]", proc.indexOf("#[")) + 1);
				proc = proc.substring(proc.indexOf("]", proc.indexOf("#[")) + 1);
				if (muleExpression.toLowerCase().startsWith("#[datatype")) {
					outParamIndexs.add(i);
				}
				i++;
			}
			return outParamIndexs;

		}

		public Object executeProcStatement(final DataSource ds, final Map<String, Object> mixMap, String sql,
				final MuleContext muleContext, final Boolean ignoreSQLError, final Boolean callQuery) throws Exception {

			// Out positions are read from the raw text before parseStatement rewrites the
			// placeholders. They are then matched against JDBC parameter indexes (i + 1) below.
			List<Integer> outParamIndexs = checkOutParamIndex(sql);

			// 拼装参数
			List paramNames = new ArrayList();
			sql = JdbcUtils.parseStatement(sql, paramNames);
			Object[] paramValues = JdbcUtils.getParams(paramNames, mixMap, sql, muleContext);
			// 获取连接
			final Connection conn = getConnection(ds);

			CallableStatement proc = null;
			try {

				proc = conn.prepareCall(sql);
				// 设置参数
				if (paramValues != null) {

					for (int i = 0; i < paramValues.length; i++) {
						boolean isOutParam = false;
						for (int outParamIndex : outParamIndexs) {
							if (outParamIndex == i + 1) {
								isOutParam = true;
							}
						}

						if (isOutParam) {
							// For an out position, the resolved parameter value is cast to Integer
							// and used as the SQL type code, so that expression must evaluate to
							// an Integer.
							proc.registerOutParameter((i + 1), (Integer) paramValues[i]);
						} else {
							proc.setObject((i + 1), paramValues[i]);
						}
					}
				}

				// A callquery returns the first result set as a list of maps, and its out
				// parameters are registered but never read.
				if (callQuery) {
					ResultSet rset = proc.executeQuery();
					return row2Map(rset);
				} else {
					proc.execute();

					List results = new ArrayList();
					// One out parameter is returned as its bare value, and several come back as a
					// list in position order. Result-set values become lists of maps, and with no
					// out parameters the method returns null.
					if (!outParamIndexs.isEmpty()) {

						for (int outIndex : outParamIndexs) {

							Object result = proc.getObject(outIndex);
							if (result instanceof ResultSet) {
								result = row2Map((ResultSet) result);
							}

							if (outParamIndexs.size() == 1) {
								return result;
							}

							results.add(result);
						}
						return results;
					}
				}

			} finally {
				if (proc != null) {
					proc.close();
				}
				// Inside a transaction the connection is bound to it, so only the statement is
				// closed here.
				Transaction tx = TransactionCoordination.getInstance().getTransaction();
				if (tx == null) {
					com.vellelia.dee.transport.jdbc.JdbcUtils.close(conn);
				}
			}

			return null;
		}

		/**
		 * Resultset数据转换成Map列表
		 */
		private List<Map<String, Object>> row2Map(ResultSet rs) throws SQLException {

			// Each row becomes a case-insensitive map keyed by column label, and an empty result
			// set yields an empty list. Blob values are copied byte by byte into a
			// ByteArrayOutputStream, which is stored instead of the Blob, and a read IOException
			// is rethrown as SQLException.
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

			while (rs.next()) {
				CaseInsensitiveHashMap map = new CaseInsensitiveHashMap();
				java.sql.ResultSetMetaData rsmd = rs.getMetaData();
				int cols = rsmd.getColumnCount();

				for (int i = 1; i <= cols; i++) {

					if (rs.getObject(i) instanceof java.sql.Blob) {
						java.sql.Blob myBlob = (java.sql.Blob) rs.getObject(i);
						java.io.InputStream is = myBlob.getBinaryStream();
						int ch;
						ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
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
		 * 执行预处理SQL语句
		 */

		public int executeStatement(final Map<String, Object> mixMap, final DataSource ds, String sql,
				final MuleContext muleContext, final Boolean ignoreSQLError) throws Exception {
			// Replaces named placeholders and resolves their values from mixMap, then returns the
			// affected-row count. That count is 0 when an error was ignored.
			List paramNames = new ArrayList();
			sql = JdbcUtils.parseStatement(sql, paramNames);

			int nbRows = 0;
			Object[] paramValues = JdbcUtils.getParams(paramNames, mixMap, sql, muleContext);

			Map resultMap = excuteQuery(sql, ds, paramValues, ignoreSQLError);
			nbRows = (Integer) resultMap.get("nbRows");
			return nbRows;
		}

		public Connection getConnection(final DataSource ds) throws Exception {
			// see if transactional resource exists for this template
			final Transaction tx = TransactionCoordination.getInstance().getTransaction();
			// Reusing the bound connection keeps all statements for one data source in the same
			// transaction on one connection.
			if (tx != null && tx.hasResource(ds)) {
				logger.debug("Retrieving connection from current transaction: " + tx);
				final Connection con = (Connection) tx.getResource(ds);
				return con;
			}

			logger.debug("Retrieving new connection from data source");
			final Connection con = ds.getConnection();

			if (tx != null) {
				logger.debug("Binding connection " + con + " to current transaction: " + tx);
				try {
					// If binding fails, the new connection is closed before the exception, so it
					// is never leaked unbound.
					tx.bindResource(ds, con);
				} catch (final TransactionException e) {
					com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
					throw new RuntimeException("Could not bind connection to current transaction: " + tx, e);

				}
			}
			return con;
		}

		private Map excuteQuery(final String sql, final DataSource ds, final Object[] paramValues,
				final Boolean ignoreSQLError) throws Exception {
			final Transaction tx = TransactionCoordination.getInstance().getTransaction();
			Connection con = null;
			Map returnMap = new HashMap();
			try {

				con = getConnection(ds);
				if (logger.isDebugEnabled()) {
					logger.debug("SQL UPDATE: " + sql + ", params = " + ArrayUtils.toString(paramValues));
				}

				final QueryRunner qr = new QueryRunnerEx();
				final int nbRows = qr.update(con, sql, paramValues);
				// A count other than 1 only logs a warning. For example, a delete that removes 5
				// rows still returns 5.
				if (nbRows != 1) {
					logger.warn("Row count for write should be 1 and not " + nbRows);
				}
				// Outside a transaction each update is committed at once; inside one, committing
				// is left to the transaction.
				if (tx == null) {
					com.vellelia.dee.transport.jdbc.JdbcUtils.commitAndClose(con);
				}
				logger.debug("MuleEvent dispatched succesfuly");

				returnMap.put("nbRows", nbRows);
				return returnMap;
			} catch (final Exception e) {
				logger.debug("Error dispatching event: " + e.getMessage(), e);
				if (tx == null) {
					// Rollback happens only outside a transaction, and then ignoreSQLError decides
					// between rethrowing and returning nbRows 0 with the message under
					// "exception".
					com.vellelia.dee.transport.jdbc.JdbcUtils.rollbackAndClose(con);
				}

				if (!ignoreSQLError) {
					throw e;
				}
				e.printStackTrace();
				logger.error(e.getMessage(), e);

				returnMap.put("nbRows", 0);
				returnMap.put("exception", e.getMessage());
				return returnMap;
			}
		}
	}

	public void setQueries(List<String> queries) {
		this.queries = queries;
	}

	/**
	 * An XA data source given here is wrapped on the first process call.
	 */
	public void setDs(DataSource ds) {
		this.ds = ds;
	}
	
	public void setAddResult(boolean addResult) {
		this.addResult = addResult;
	}

	public void setResultFileNamePrefix(String resultFileNamePrefix) {
		this.resultFileNamePrefix = resultFileNamePrefix;
	}



	/**
	 * The value is unboxed when an update fails, so it must not be null at that point.
	 */
	public void setIgnoreSQLError(Boolean ignoreSQLError) {
		this.ignoreSQLError = ignoreSQLError;
	}
}
