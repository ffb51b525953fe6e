package com.vellelia.dee.transport.jdbc.sqlstrategy;

import com.vellelia.dee.transport.jdbc.JdbcConnector;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;

/**
 * Picks the strategy for a statement (select, update or stored procedure call) the way Mule's
 * default factory does, and hands the execution on to Mule's strategies.
 */
public class DefaultSqlStatementStrategyFactory implements SqlStatementStrategyFactory {

	private final org.mule.transport.jdbc.sqlstrategy.DefaultSqlStatementStrategyFactory served = new org.mule.transport.jdbc.sqlstrategy.DefaultSqlStatementStrategyFactory();

	public SqlStatementStrategy create(String sql, Object params) throws Exception {
		final org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy strategy = served.create(sql, params);
		return new SqlStatementStrategy() {
			public MuleMessage executeStatement(JdbcConnector connector, ImmutableEndpoint endpoint, MuleEvent event, long timeout) throws Exception {
				return strategy.executeStatement(connector, endpoint, event, timeout);
			}

			public MuleMessage executeStatement(org.mule.transport.jdbc.JdbcConnector connector, ImmutableEndpoint endpoint, MuleEvent event, long timeout) throws Exception {
				return strategy.executeStatement(connector, endpoint, event, timeout);
			}
		};
	}
}
