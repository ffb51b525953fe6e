/*
 * Runs an SQL string taken from the Mule message payload against the configured DataSource and
 * replaces the payload with the outcome. transformMessage prepends the optional querySub and
 * strips a trailing semicolon. It then routes by the statement's first keyword: SELECT goes
 * through a query runner into a list of row maps, UPDATE/INSERT/DELETE/TRUNCATE go to
 * SimpleUpdateSQLStrategy.executeStatement for row counts, and anything else is run as a
 * stored-procedure call by executeProcStatement. Connections come from the current Mule
 * transaction when it holds one for this DataSource, and new ones are bound to it. Without a
 * transaction, each path closes its own connection, and the write path commits or rolls back
 * first.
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

public class ExecuteWithSQLParamTransformer extends AbstractMessageTransformer {
	/**
	 * When true, a failing UPDATE/INSERT/DELETE/TRUNCATE is logged and reported in the result
	 * instead of ending the transform with an exception.
	 */
	private Boolean ignoreSQLError = false;
	/**
	 * Prepended with one space to the payload SQL; for example, querySub "select *" and payload
	 * "from t" give "select * from t".
	 */
	private String querySub;

	/**
	 * Replaced by a DataSourceWrapper on the first transform if it is a StandardXADataSource, so
	 * later calls see the wrapper and skip that step.
	 */
	private DataSource ds;

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		
		//当使用XA事务时,判断DataSource是否是StandardXADataSource的实例
		if(this.ds instanceof StandardXADataSource) {
			//包装为DataSourceWrapper
			this.ds = new DataSourceWrapper((StandardXADataSource)ds);
		}

		try {
			//读取sql参数
			String query = (String) message.getPayload();
			
			//SQL前缀
			if (querySub != null) {
				query = querySub + " " + query;
			}
			
			//去掉SQL结尾的分号,若存在
			if((query != null) && (query.trim().endsWith(";"))){
				// Only one trailing semicolon is removed and the result is trimmed; for example, "
				// delete from t; " becomes "delete from t".
				query = query.trim().substring(0, query.trim().length()-1);
			}

			// The keyword checks ignore case and leading whitespace, so "  Select ..." lands here,
			// while text starting with another word falls through to the procedure branch.
			if (isSelect(query)) {
				Connection con = null;
				try {
					//解析SQL中的MEL表达式
					List<Object> readParams = new ArrayList<Object>();
					// The statement returned by parseStatement, not the raw query, is what gets
					// executed, with the values from getParams bound by position.
					String readStmt = JdbcUtils.parseStatement(query, readParams);
					Object[] readParamsValue = JdbcUtils.getParams(readParams, message, query, super.muleContext);//获取mule上下文中的sql参数
					

					// A strategy instance is created only to use getConnection, which reuses or
					// binds the connection of the current transaction.
					con = new SimpleUpdateSQLStrategy().getConnection(ds);
					QueryRunner queryRunner = new QueryRunnerEx();
					ResultSetHandler resultSetHandler = new CustomerMapListHandler();

					List res = (List) queryRunner.query(con, readStmt, readParamsValue, resultSetHandler);

					message.setPayload(res);
				} finally {
					// 如果是事务执行那么直接方法可以暂时不用关闭
					// 需要关闭connection
					Transaction tx = TransactionCoordination.getInstance().getTransaction();
					// Inside a transaction the connection stays open for the transaction to
					// finish; otherwise it is closed here, and this read path never commits.
					if (tx == null) {
						com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
					}
				}
				
			} else if (isUpdate(query) || isInsert(query) || isDelete(query) || isTruncate(query)) {
				SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
				// The current event supplies the payload that executeStatement checks for a List,
				// which decides between per-row results and a single row count.
				Object result = strategy.executeStatement(ds, super.getEndpoint(), RequestContext.getEvent(), query,
						ignoreSQLError);
				message.setPayload(result);
			} else {
				// 判断是否是存储过程
				SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
				boolean callQuery = false;
				// Braces give JDBC escape call syntax; for example, "callquery p(#[x])" becomes
				// "{call p(#[x])}" with callQuery true, and "call p(#[x])" becomes "{call
				// p(#[x])}" with callQuery false. A query already starting with "{" is used as is,
				// so callQuery stays false.
				if (!query.trim().startsWith("{")) {
					if (query.trim().startsWith("callquery")) {
						callQuery = true;
						query = query.replaceFirst("callquery", "call");
					}
					query = "{" + query + "}";
				}
				Object result = strategy.executeProcStatement(ds, message, query, ignoreSQLError, callQuery);
				message.setPayload(result);
			}
			return message;
		} catch (Exception e) {
			// Every failure, including SQL errors not swallowed by ignoreSQLError, surfaces as a
			// TransformerException carrying the original cause.
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
		}
	}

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

	//执行更新语句、存储过程语句、判断是否是Oracle数据库
	private static class SimpleUpdateSQLStrategy {
		protected static Logger logger = Logger.getLogger(SimpleUpdateSQLStrategy.class);

		// 校验存储过程out参数
		public static List<Integer> checkOutParamIndex(String proc) {
			// Numbers each #[...] expression from 1 in order of appearance and keeps the positions
			// of those starting with "#[datatype" in any case; for example, "{call p(#[a],
			// #[datatype:12])}" yields [2]. These positions are later matched to parameter
			// indexes, so they only line up if every placeholder comes from a #[...] expression.
			List<Integer> outParamIndexs = new ArrayList<Integer>();
			int i = 1;
			while (proc.indexOf("#[") > -1 && proc.indexOf("]", proc.indexOf("#[")) > -1) {
				String muleExpression = proc.substring(proc.indexOf("#["), proc.indexOf("]", proc.indexOf("#[")) + 1);
				// Dropping the text up to the consumed "]" makes the loop end after the last
				// complete expression; an unclosed "#[" stops it.
				proc = proc.substring(proc.indexOf("]", proc.indexOf("#[")) + 1);
				if (muleExpression.toLowerCase().startsWith("#[datatype")) {
					outParamIndexs.add(i);
				}
				i++;
			}

			return outParamIndexs;
		}

		// 执行存储过程语句
		@SuppressWarnings("unchecked")
		public Object executeProcStatement(DataSource ds, MuleMessage message, String query, Boolean ignoreSQLError,
				Boolean callQuery) throws Exception {
			// out参数信息
			List<Integer> outParamIndexs = checkOutParamIndex(query);

			List paramNames = new ArrayList();

			String sql = JdbcUtils.parseStatement(query, paramNames);

			sql = escapeStatement(sql);

			Object[] paramValues = JdbcUtils.getParams(paramNames, message, sql, message.getMuleContext());

			// 执行语句
			Connection conn = getConnection(ds);
			CallableStatement proc = null;
			try {
				proc = conn.prepareCall(sql);

				// 参数绑定
				if (paramValues != null) {
					for (int i = 0; i < paramValues.length; i++) {
						boolean isOutParam = false;
						for (int outParamIndex : outParamIndexs) {
							if (outParamIndex == i + 1) {
								isOutParam = true;
							}
						}
						if (isOutParam) {
							// For an out position, the value evaluated for the #[datatype...]
							// expression must be an Integer SQL type code, because it is cast and
							// passed to registerOutParameter.
							proc.registerOutParameter(i + 1, (Integer) paramValues[i]);
						} else {
							proc.setObject(i + 1, paramValues[i]);
						}
					}
				}

				// In the callquery form the procedure's result set is returned as row maps, and
				// registered out parameters are not read.
				if (callQuery) {
					ResultSet rset = proc.executeQuery();
					return row2Map(rset);
				} else {
					proc.execute();
					List results = new ArrayList();
					// 处理返回值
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
					}
				}
			} finally {
				// The statement is always closed, but the connection is closed only when no
				// transaction owns it.
				if (proc != null) {
					proc.close();
				}
				Transaction tx = TransactionCoordination.getInstance().getTransaction();
				if (tx == null) {
					com.vellelia.dee.transport.jdbc.JdbcUtils.close(conn);
				}
			}
			return null;
		}

		// ResultSet行集转化为map
		@SuppressWarnings("unchecked")
		private List<Map<String, Object>> row2Map(ResultSet rs) throws SQLException {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

			// Each row becomes a CaseInsensitiveHashMap keyed by column label; a Blob column is
			// read byte by byte and its ByteArrayOutputStream, not a byte array, is stored as the
			// value.
			while (rs.next()) {
				Map map = new CaseInsensitiveHashMap();
				ResultSetMetaData rsmd = rs.getMetaData();
				int cols = rsmd.getColumnCount();

				for (int i = 1; i <= cols; i++) {
					if (rs.getObject(i) instanceof Blob) {
						int ch;
						InputStream is = ((Blob) rs.getObject(i)).getBinaryStream();
						ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
						try {
							while ((ch = is.read()) != -1) {
								bytestream.write(ch);
							}
						} catch (IOException e) {
							// The read error is rethrown as an SQLException that keeps only the
							// message.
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

		// 检查是否为Oracle 数据库
		@SuppressWarnings("unused")
		private boolean checkDataBaseOracle(Connection conn) throws SQLException {
			String databaseType = conn.getMetaData().getDatabaseProductName().toLowerCase();
			if (databaseType.indexOf("oracle") > -1) {
				return true;
			}
			return false;
		}

		// 执行增删改sql语句
		public Object executeStatement(DataSource ds, ImmutableEndpoint endpoint, MuleEvent event, Object query,
				Boolean ignoreSQLError) throws Exception {
			String statement = null;
			// Accepts a String or an IteratorQuery; with any other type the statement stays null.
			if (query instanceof String) {
				statement = (String) query;
			} else if (query instanceof IteratorQuery) {
				statement = ((IteratorQuery) query).getQuery();
			}

			List paramNames = new ArrayList();

			String sql = JdbcUtils.parseStatement(statement, paramNames);

			sql = escapeStatement(sql);

			Object payload = event.getMessage().getPayload();
			int nbRows = 0;
			// With a List payload the statement runs once per element, with that element as the
			// payload. Each result map holds the values as P1, P2, ..., plus "query", "lines" and
			// "exception", which is null on success. For example, two elements and two expressions
			// give two maps, each with P1 and P2.
			if (payload instanceof List) {
				@SuppressWarnings("unchecked")
				List payLoad = (List) payload;
				@SuppressWarnings({ "unchecked", "rawtypes" })
				List results = new ArrayList();

				for (int i = 0; i < payLoad.size(); i++) {

					@SuppressWarnings({ "rawtypes", "unchecked" })
					Map result = new HashMap();

					Object[] paramValues = JdbcUtils.getParams(paramNames,
							new DefaultMuleMessage(payLoad.get(i), event.getMessage(), event.getMuleContext()), sql,
							event.getMuleContext());
					for (int j = 0; j < paramValues.length; j++) {
						result.put("P" + (j + 1), paramValues[j]);
					}

					result.put("query", sql);
					@SuppressWarnings("unchecked")
					Map resultMap = excuteQuery(sql, ds, paramValues, ignoreSQLError);
					nbRows = (Integer) resultMap.get("nbRows");

					result.put("lines", nbRows);
					result.put("exception", resultMap.get("exception"));

					results.add(result);
				}
				return results;
			} else {
				// The iterator expression is evaluated against the message; for a List result the
				// statement runs once per element and the row counts are summed, and for any other
				// result the count stays 0.
				if (query instanceof IteratorQuery) {
					IteratorQuery itquery = (IteratorQuery) query;
					Object value = event.getMuleContext().getExpressionManager().evaluate(itquery.getIterator(),
							event.getMessage());
					if (value instanceof List) {
						@SuppressWarnings({ "unchecked", "rawtypes" })
						List list = (List) value;
						for (int i = 0; i < list.size(); i++) {
							Object[] paramValues = JdbcUtils.getParams(paramNames,
									new DefaultMuleMessage(list.get(i), event.getMessage(), event.getMuleContext()),
									itquery.getQuery(), event.getMuleContext());
							@SuppressWarnings("unchecked")
							Map resultMap = excuteQuery(sql, ds, paramValues, ignoreSQLError);
							nbRows += (Integer) resultMap.get("nbRows");
						}
					}
				} else {
					// In the plain case the statement runs once with the whole message as
					// parameter source, and its row count is returned.
					Object[] paramValues = JdbcUtils.getParams(paramNames,
							new DefaultMuleMessage(event.getMessage(), event.getMessage(), event.getMuleContext()), sql,
							event.getMuleContext());
					@SuppressWarnings("unchecked")
					Map resultMap = excuteQuery(sql, ds, paramValues, ignoreSQLError);
					nbRows = (Integer) resultMap.get("nbRows");
				}
				return nbRows;
			}
		}

		/**
		 * Returns the connection the current transaction already holds for this DataSource, or
		 * opens a new one and binds it, so later calls in the same transaction share it. If
		 * binding fails, the new connection is closed before the RuntimeException is thrown.
		 */
		public Connection getConnection(DataSource ds) throws Exception {
			// Obtain transaction from current context, if any
			Transaction tx = TransactionCoordination.getInstance().getTransaction();

			if (tx != null && tx.hasResource(ds)) {
				// Use session bound to transaction
				logger.debug("Retrieving connection from current transaction: " + tx);
				return (Connection) tx.getResource(ds);
			} else {
				logger.debug("Retrieving new connection from data source");
				Connection con = ds.getConnection();
				if (tx != null) {
					logger.debug("Binding connection " + con + " to current transaction: " + tx);
					try {
						tx.bindResource(ds, con);
					} catch (TransactionException e) {
						com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
						throw new RuntimeException("Could not bind connection to current transaction: " + tx, e);
					}
				}
				return con;
			}
		}

		@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
		private Map excuteQuery(String sql, DataSource ds, Object[] paramValues, Boolean ignoreSQLError)
				throws Exception {
			// The transaction is looked up once, and that decides both the commit on success and
			// the rollback on failure below.
			Transaction tx = TransactionCoordination.getInstance().getTransaction();
			Connection con = null;
			int nbRows;
			Map returnMap = new HashMap();
			try {
				con = getConnection(ds);
				if (logger.isDebugEnabled()) {
					logger.debug("SQL UPDATE: " + sql + ", params = " + ArrayUtils.toString(paramValues));
				}
				QueryRunner qr = new QueryRunnerEx();
				nbRows = qr.update(con, sql, paramValues);

				// A count other than 1 only logs a warning; an update touching 3 rows still
				// succeeds and returns 3.
				if (nbRows != 1) {
					logger.warn("Row count for write should be 1 and not " + nbRows);
				}

				// 如果是NON-XA那么这边事务则手动提交
				if (tx == null) {
					// Without a transaction each statement is committed and closed on its own, so
					// with a List payload earlier rows stay committed when a later one fails under
					// ignoreSQLError.
					com.vellelia.dee.transport.jdbc.JdbcUtils.commitAndClose(con);
				}

				logger.debug("MuleEvent dispatched succesfuly");
				returnMap.put("nbRows", nbRows);
				return returnMap;
			} catch (Exception e) {
				logger.debug("Error dispatching event: " + e.getMessage(), e);
				if (tx == null) {
					// on NON-XA Transaction
					com.vellelia.dee.transport.jdbc.JdbcUtils.rollbackAndClose(con);
				}
				// When ignoreSQLError is false the exception propagates after the rollback;
				// otherwise the result reports 0 rows and the error message.
				if (!ignoreSQLError) {
					throw e;
				}
				e.printStackTrace();
				logger.error(e.getMessage(), e);
				returnMap.put("nbRows", 0);
				returnMap.put("exception", e.getMessage());
			}
			return returnMap;
		}

		protected String escapeStatement(String statement) {
			return statement;
		}

	}

	public DataSource getDs() {
		return ds;
	}

	/**
	 * A StandardXADataSource set here is wrapped in place on the next transform.
	 */
	public void setDs(DataSource ds) {
		this.ds = ds;
	}

	public Boolean getIgnoreSQLError() {
		return ignoreSQLError;
	}

	public void setIgnoreSQLError(Boolean ignoreSQLError) {
		this.ignoreSQLError = ignoreSQLError;
	}

	public String getQuerySub() {
		return querySub;
	}

	public void setQuerySub(String querySub) {
		this.querySub = querySub;
	}

}
