package com.vellelia.dee.transport.jdbc;

import org.mule.api.endpoint.OutboundEndpoint;

/**
 * Executes the endpoint's statement (update or write) for each event: Mule's dispatcher, which
 * takes its statement strategy from the connector.
 */
public class JdbcMessageDispatcher extends org.mule.transport.jdbc.JdbcMessageDispatcher {

	public JdbcMessageDispatcher(OutboundEndpoint endpoint) {
		super(endpoint);
	}
}
