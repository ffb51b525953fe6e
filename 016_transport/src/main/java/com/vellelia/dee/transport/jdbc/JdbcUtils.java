package com.vellelia.dee.transport.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Closing a connection, after a commit or a rollback where asked: Mule's JDBC transport does it.
 */
public class JdbcUtils {

	public static void close(Connection con) throws SQLException {
		org.mule.transport.jdbc.JdbcUtils.close(con);
	}

	public static void commitAndClose(Connection con) throws SQLException {
		org.mule.transport.jdbc.JdbcUtils.commitAndClose(con);
	}

	public static void rollbackAndClose(Connection con) throws SQLException {
		org.mule.transport.jdbc.JdbcUtils.rollbackAndClose(con);
	}
}
