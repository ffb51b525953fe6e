/*
 * Runs SQL queries, updates and stored procedure calls against one DataSource for Mule flows,
 * optionally inside the flow's current Mule transaction. The MuleMessage overloads turn `#[...]`
 * expressions in the statement into positional parameters via JdbcUtils, then delegate to the
 * Object[] versions. Writes and procedure calls take connections from the private getConnection,
 * which reuses or binds a connection held by the active transaction. When no transaction is
 * joined, the caller's method commits or rolls back and closes the connection itself. A joined
 * connection is left open for the transaction to finish.
 */
package com.vellelia.dee.mule.jdbc;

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
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.jdbc.standard.StandardXADataSource;
import org.mule.api.MuleMessage;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.transaction.TransactionCoordination;

public class DBoperator {

	/**
	 * Not final: saveOrUpdate and the public getConnection replace a StandardXADataSource with a
	 * DataSourceWrapper, so all later calls, select included, use the wrapper.
	 */
	private DataSource ds;

	/**
	 * One runner shared by every call on this instance.
	 */
	private QueryRunnerEx queryRunner = new QueryRunnerEx();

	public DBoperator(DataSource ds) {
		this.ds = ds;
	}

	public List<Map> select(String sql, Object[] paramsValue) throws Exception {

		Connection con = null;
		try {
			con = this.ds.getConnection();
			// CustomerMapListHandler builds the result, and the cast below assumes it yields a
			// List of Maps.
			Object res = this.queryRunner.query(con, sql, paramsValue, new CustomerMapListHandler());
			return (List) res;
		} catch (Exception e) {
			throw e;
		} finally {
			// Reads never join a transaction, so the connection is always closed here, on success
			// or failure.
			com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
		}
	}

	public List<Map> select(String sql, MuleMessage message) throws Exception {
		List<Object> readParams = new ArrayList<Object>();
		// The list filled while parsing is passed to getParams, which supplies values from the
		// message in the same order.
		sql = JdbcUtils.parseStatement(sql, readParams);
		Object[] readParamsValue = JdbcUtils.getParams(readParams, message, sql, message.getMuleContext());
		return select(sql, readParamsValue);
	}

	public int saveOrUpdate(String sql, Object[] paramsValue, boolean joinTransaction) throws Exception {
		if (this.ds instanceof StandardXADataSource) {
			this.ds = new DataSourceWrapper((StandardXADataSource) this.ds);
		}
		// Joining is requested but only honoured when a Mule transaction is active, so true with
		// no transaction behaves like false.
		joinTransaction = joinTransaction && TransactionCoordination.getInstance().getTransaction() != null;
		Connection con = null;
		try {
			con = getConnection(this.ds, joinTransaction);
			int rows = this.queryRunner.update(con, sql, paramsValue);
			// A joined connection is neither committed nor closed here, because the transaction
			// owns it.
			if (!joinTransaction) {
				com.vellelia.dee.transport.jdbc.JdbcUtils.commitAndClose(con);
			}
			return rows;
		} catch (Exception e) {
			if (!joinTransaction) {
				com.vellelia.dee.transport.jdbc.JdbcUtils.rollbackAndClose(con);
			}
			throw e;
		}
	}

	public int saveOrUpdate(String sql, MuleMessage message, boolean joinTransaction) throws Exception {
		List<Object> readParams = new ArrayList<Object>();
		sql = JdbcUtils.parseStatement(sql, readParams);
		Object[] readParamsValue = JdbcUtils.getParams(readParams, message, sql, message.getMuleContext());
		return saveOrUpdate(sql, readParamsValue, joinTransaction);
	}

	public Object executeProc(String procStr, MuleMessage message, boolean joinTransaction) throws Exception {

		boolean callQuery = false;
		// 处理"{call ......}"包装
		if (!procStr.trim().startsWith("{")) {
			if (procStr.trim().startsWith("callquery")) {
				callQuery = true;
				procStr = procStr.replaceFirst("callquery", "call");
			}
			procStr = "{" + procStr + "}";
		}
		// 区分输入输出参数，针对存储过程为out类型参数（配置时java.sql.Types手动指定#[datatype:java.sql.Types:OUT-0]）
		List<Integer> outParamIndexs = checkOutParamIndex(procStr);
		// OUT indexes are computed before parsing, so they match the order of the `#[...]`
		// expressions that become parameters.
		List paramNames = new ArrayList();
		procStr = JdbcUtils.parseStatement(procStr, paramNames);
		Object[] paramValues = JdbcUtils.getParams(paramNames, message, procStr, message.getMuleContext());
		joinTransaction = joinTransaction && TransactionCoordination.getInstance().getTransaction() != null;
		Connection conn = getConnection(this.ds, joinTransaction);
		CallableStatement proc = null;
		try {
			proc = conn.prepareCall(procStr);
			if (paramValues != null) {
				for (int i = 0; i < paramValues.length; i++) {
					boolean isOutParam = false;
					for (Integer integer : outParamIndexs) {
						int outParamIndex = integer;
						if (outParamIndex == i + 1) {
							isOutParam = true;
						}
					}
					if (isOutParam) {
						// out类型
						proc.registerOutParameter(i + 1, (Integer) paramValues[i]);
					} else {
						// in类型
						proc.setObject(i + 1, paramValues[i]);
					}
				}
			}
			if (callQuery) {
				ResultSet rset = proc.executeQuery();
				return row2Map(rset);
			}
			proc.execute();
			List results = new ArrayList();
			if (!outParamIndexs.isEmpty()) {
				for (Integer integer : outParamIndexs) {
					int outIndex = integer;
					Object result = proc.getObject(outIndex);
					if (result instanceof ResultSet) {
						result = row2Map((ResultSet) result);
					}
					// One OUT parameter returns its value unwrapped. Several return a List in
					// parameter order, and none returns null.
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
		} finally {
            if (proc != null) {
                proc.close();
            }
            // A joined connection stays open for the transaction, but the statement is closed in
            // every case.
            if (!joinTransaction) {
                com.vellelia.dee.transport.jdbc.JdbcUtils.close(conn);
            }
        }
	}

	public Connection getConnection(boolean joinTransaction) throws Exception {
        if (ds instanceof StandardXADataSource) {
            ds = new DataSourceWrapper((StandardXADataSource) ds);
        }
		return getConnection(this.ds, joinTransaction);
	}

	private Connection getConnection(DataSource ds, boolean joinTransaction) throws Exception {
		if (joinTransaction) {
			Transaction tx = TransactionCoordination.getInstance().getTransaction();
			// A connection already bound for this DataSource is reused, so all work in one
			// transaction shares a single connection.
			if (tx != null && tx.hasResource(ds)) {
				return (Connection) tx.getResource(ds);
			}
			Connection con = ds.getConnection();
			// If the public getConnection passes true with no active transaction, a plain unbound
			// connection is returned.
			if (tx != null) {
				try {
					tx.bindResource(ds, con);
				} catch (TransactionException e) {
					// The new connection is closed before the failure is rethrown, so it is not
					// left dangling outside the transaction.
					com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
					throw new RuntimeException("Could not bind connection to current transaction: " + tx, e);
				}
			}
			return con;
		} else {
			return ds.getConnection();
		}
	}

	/**
	 * Numbers every `#[...]` expression from 1 and keeps the positions of those starting with
	 * "#[datatype", ignoring case. For example, "{call p(#[a], #[datatype:java.sql.Types:OUT-0])}"
	 * yields [2].
	 */
	private static List<Integer> checkOutParamIndex(String proc) {
		List<Integer> outParamIndexs = new ArrayList<Integer>();
		int i = 1;
		while (proc.indexOf("#[") > -1 && proc.indexOf("]", proc.indexOf("#[")) > -1) {
			int start = proc.indexOf("#[");
			int end = proc.indexOf("]", start);
			String muleExpression = proc.substring(start, end + 1);
			// Drops the scanned prefix so the next loop pass finds the following expression.
			proc = proc.substring(end + 1);
			// #[datatype:java.sql.Types:OUT-0]
			if (muleExpression.toLowerCase().startsWith("#[datatype")) {
				outParamIndexs.add(i);
			}
			i++;
		}
		return outParamIndexs;
	}

	private List<Map<String, Object>> row2Map(ResultSet rs) throws SQLException {
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		while (rs.next()) {
			// Keys are column labels, looked up without regard to case.
			Map<String, Object> result = new CaseInsensitiveHashMap<Object>();
			ResultSetMetaData rsmd = rs.getMetaData();
			int cols = rsmd.getColumnCount();
			for (int i = 1; i <= cols; i++) {
				// A Blob is read one byte at a time, and the ByteArrayOutputStream itself, not a
				// byte array, is stored as the column value.
				if (rs.getObject(i) instanceof Blob) {
					InputStream is = ((Blob) rs.getObject(i)).getBinaryStream();
					ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
					int ch;
					try {
						while ((ch = is.read()) != -1) {
							bytestream.write(ch);
						}
					} catch (IOException e) {
						// Only the IOException message is kept; the cause is not attached.
						throw new SQLException(e.getMessage());
					}
					result.put(rsmd.getColumnLabel(i), bytestream);
				} else {
					result.put(rsmd.getColumnLabel(i), rs.getObject(i));
				}
			}
			resultList.add(result);
		}
		rs.close();
		return resultList;
	}
}
