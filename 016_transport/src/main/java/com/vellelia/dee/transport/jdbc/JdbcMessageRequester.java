package com.vellelia.dee.transport.jdbc;

import com.vellelia.dee.transport.jdbc.sqlstrategy.SqlStatementStrategy;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.transport.AbstractMessageRequester;

/**
 * <code>JdbcMessageRequester</code> executes a statement to lookup request for
 * data from an external system. It should return one event object or null, if
 * the event cannot be found.
 */
public class JdbcMessageRequester extends AbstractMessageRequester {
	private JdbcConnector connector;

	public JdbcMessageRequester(InboundEndpoint endpoint) {
		super(endpoint);
		// The cast means this requester works only with endpoints whose connector is a
		// JdbcConnector.
		connector = (JdbcConnector) endpoint.getConnector();
	}

	protected void doDispose() {
	}

	protected MuleMessage doRequest(final long timeout) throws Exception {
		// With no event, statement parameters cannot come from a message, so the strategy gets
		// null.
		return doRequest(timeout, null);
	}

	protected MuleMessage doRequest(long timeout, MuleEvent event)
			throws Exception {
		final String statement = this.connector.getStatement(this.endpoint);
		final SqlStatementStrategy strategy = this.connector
				.getSqlStatementStrategyFactory().create(statement, null);
		return strategy.executeStatement(this.connector, this.endpoint, event,
				timeout);
	}

	protected void doConnect() throws Exception {
	}

	protected void doDisconnect() throws Exception {
	}
}
