/*
 * Callback contract used by CustomServiceExceptionStrategy; it receives the message and endpoint,
 * either of which may be null, plus the exception.
 */
package com.vellelia.dee.mule.failsafe;

import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;

public interface IExceptionHandler {
	void handlerException(MuleMessage message, ImmutableEndpoint endpoint, Throwable t);
}
