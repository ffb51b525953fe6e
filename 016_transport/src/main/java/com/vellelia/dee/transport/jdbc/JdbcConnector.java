package com.vellelia.dee.transport.jdbc;

import com.vellelia.dee.transport.jdbc.sqlstrategy.DefaultSqlStatementStrategyFactory;
import com.vellelia.dee.transport.jdbc.sqlstrategy.SqlStatementStrategyFactory;

import org.mule.api.MuleContext;

/**
 * The JDBC connector of this transport: Mule's, with the statement strategies of this package.
 */
public class JdbcConnector extends org.mule.transport.jdbc.JdbcConnector {

	public JdbcConnector(MuleContext context) {
		super(context);
		setSqlStatementStrategyFactory(new DefaultSqlStatementStrategyFactory());
	}

	@Override
	public SqlStatementStrategyFactory getSqlStatementStrategyFactory() {
		return (SqlStatementStrategyFactory) super.getSqlStatementStrategyFactory();
	}
}
