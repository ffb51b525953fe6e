/*
 * Each method borrows a connection from dataSource, runs one statement or metadata lookup on it,
 * and closes it in finally, so no connection is held between calls. dataSource must be set before
 * the first call. Updates return the affected row count.
 */
package com.vellelia.dee.mule.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;

import com.vellelia.exchange.commons.dbutils.QueryRunnerEx;
import com.vellelia.exchange.jdbc.handler.CustomerMapListHandler;

/**
 * IDataAccess over a DataSource (a Spring bean of the configuration), one connection a call.
 */
public class JdbcDataAccess implements IDataAccess {

	private DataSource dataSource;

	/**
	 * QueryRunnerEx is built without a DataSource, so each call hands it the connection it opened
	 * itself.
	 */
	private final QueryRunner queryRunner = new QueryRunnerEx();

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@SuppressWarnings("unchecked")
	public List<Map> select(String sql, Object[] params) throws Exception {
		Connection con = dataSource.getConnection();
		try {
			return (List<Map>) queryRunner.query(con, sql, params, new CustomerMapListHandler());
		} finally {
			DbUtils.close(con);
		}
	}

	public int saveOrUpdate(String sql, Object[] params) throws Exception {
		Connection con = dataSource.getConnection();
		try {
			return queryRunner.update(con, sql, params);
		} finally {
			DbUtils.close(con);
		}
	}

	public int saveOrUpdate(String sql, List params) throws Exception {
		// A null list runs the statement with no parameters instead of failing.
		return saveOrUpdate(sql, params == null ? new Object[0] : params.toArray());
	}

	public boolean isExistTableName(String tableName) throws Exception {
		Connection con = dataSource.getConnection();
		try {
			// Metadata lookups match the name as the database stores it, so the name is tried as
			// given, then upper-case, then lower-case, and the first hit returns true. For
			// example, "orders" is also tried as "ORDERS".
			for (String name : new String[] { tableName, tableName.toUpperCase(), tableName.toLowerCase() }) {
				ResultSet rs = con.getMetaData().getTables(null, null, name, new String[] { "TABLE" });
				try {
					if (rs.next()) {
						return true;
					}
				} finally {
					rs.close();
				}
			}
			return false;
		} finally {
			DbUtils.close(con);
		}
	}

	public String getProductName() throws Exception {
		Connection con = dataSource.getConnection();
		try {
			return con.getMetaData().getDatabaseProductName();
		} finally {
			DbUtils.close(con);
		}
	}
}
