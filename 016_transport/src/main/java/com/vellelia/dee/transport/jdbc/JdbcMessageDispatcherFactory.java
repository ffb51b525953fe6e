package com.vellelia.dee.transport.jdbc;

import org.mule.api.MuleException;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.transport.MessageDispatcher;
import org.mule.transport.AbstractMessageDispatcherFactory;

/**
 * Create the raw JDBC dispatcher, used to dispatch(update or write) an event
 * */
public class JdbcMessageDispatcherFactory extends
		AbstractMessageDispatcherFactory {

	/**
	 * Each outbound endpoint gets its own dispatcher, built around that endpoint.
	 */
	public MessageDispatcher create(OutboundEndpoint endpoint)
			throws MuleException {
		return new JdbcMessageDispatcher(endpoint);
	}

}
