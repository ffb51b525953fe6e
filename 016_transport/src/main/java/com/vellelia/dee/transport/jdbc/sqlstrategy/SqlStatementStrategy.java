package com.vellelia.dee.transport.jdbc.sqlstrategy;

import com.vellelia.dee.transport.jdbc.JdbcConnector;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;

/**
 * Simple SQL Statement execution strategy interface. An implementation should
 * execute a prepared SQL statement using the given connection, endpoint and
 * event.
 */
public interface SqlStatementStrategy extends org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy {
	/**
	 * Execute the given statement using the given JdbcConnector, Endpoint and
	 * MuleEvent
	 */
	public abstract MuleMessage executeStatement(JdbcConnector connector,
			ImmutableEndpoint endpoint, MuleEvent event, long timeout)
			throws Exception;
}
