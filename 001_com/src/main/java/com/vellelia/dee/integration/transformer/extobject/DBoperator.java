package com.vellelia.dee.integration.transformer.extobject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Runs SQL and updates against one DataSource for scripts (bound as "dbop"), either on its own
 * connection or on the connection bound to the current Spring transaction.
 */
public class DBoperator {

	private DataSource ds;

	private QueryRunner queryRunner = new QueryRunner();

	public DBoperator(DataSource ds) {
		this.ds = ds;
	}

	/**
	 * Rows as case-insensitive maps keyed by column label.
	 */
	public List<Map<String, Object>> select(String sql, Object[] paramsValue) throws Exception {
		Connection con = this.ds.getConnection();
		try {
			return this.queryRunner.query(con, sql, new MapListHandler(), paramsValue);
		} finally {
			DbUtils.close(con);
		}
	}

	public int saveOrUpdate(String sql, Object[] paramsValue, boolean joinTransaction) throws Exception {
		Connection con = null;
		try {
			con = getConnection(joinTransaction);
			if (!joinTransaction) {
				con.setAutoCommit(false);
			}
			int rows;
			// Spring's parameter forms (SqlParameterValue, SqlLobValue) are set as JdbcTemplate sets them.
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				for (int i = 0; paramsValue != null && i < paramsValue.length; i++) {
					StatementCreatorUtils.setParameterValue(ps, i + 1, SqlTypeValue.TYPE_UNKNOWN, paramsValue[i]);
				}
				rows = ps.executeUpdate();
			} finally {
				StatementCreatorUtils.cleanupParameters(paramsValue);
			}
			// When joining a transaction, commit and rollback are left to the transaction
			// that owns the connection.
			if (!joinTransaction) {
				DbUtils.commitAndClose(con);
			}
			return rows;
		} catch (Exception e) {
			if (!joinTransaction) {
				DbUtils.rollbackAndCloseQuietly(con);
			}
			throw e;
		} finally {
			if (joinTransaction) {
				DataSourceUtils.releaseConnection(con, this.ds);
			}
		}
	}

	/**
	 * With joinTransaction the connection of the current transaction on this data source (a new
	 * one when there is none); release it with DataSourceUtils.releaseConnection.
	 */
	public Connection getConnection(boolean joinTransaction) throws Exception {
		if (joinTransaction) {
			return DataSourceUtils.getConnection(this.ds);
		}
		return this.ds.getConnection();
	}
}
