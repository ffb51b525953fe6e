package com.vellelia.dee.transport.jdbc;

import org.mule.api.MuleException;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.transport.MessageRequester;
import org.mule.transport.AbstractMessageRequesterFactory;

/**
 * Create the raw JDBC requester, used to make a one-off request (select) for
 * data.
 * */
public class JdbcMessageRequesterFactory extends
		AbstractMessageRequesterFactory {
	

	public MessageRequester create(InboundEndpoint endpoint)
			throws MuleException {
		// Each inbound endpoint gets a new requester, which reads its statement through that
		// endpoint's connector.
		return new JdbcMessageRequester(endpoint);
	}

}
