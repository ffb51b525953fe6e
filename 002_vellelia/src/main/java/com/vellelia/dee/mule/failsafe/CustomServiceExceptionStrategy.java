/*
 * Extends Mule's default service exception strategy so that a configurable list of
 * IExceptionHandler callbacks sees each exception before the default handling runs. callHandlers
 * takes the MuleMessage from the exception when its type carries one, or from the current event
 * context for lifecycle failures. It then passes that message to every handler in list order.
 */
package com.vellelia.dee.mule.failsafe;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.mule.RequestContext;
import org.mule.api.MessagingException;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.lifecycle.LifecycleException;
import org.mule.api.routing.RoutingException;
import org.mule.exception.DefaultServiceExceptionStrategy;

public class CustomServiceExceptionStrategy extends DefaultServiceExceptionStrategy {

	private static final Logger log = Logger.getLogger(CustomServiceExceptionStrategy.class);
	
	/**
	 * The list starts empty, so with no handlers configured the loop does nothing. setHandlers
	 * replaces the list entirely.
	 */
	private List<IExceptionHandler> handlers = new ArrayList<IExceptionHandler>();
	
	public void setHandlers(List<IExceptionHandler> handlers) {
		this.handlers = handlers;
	}
	
	@Override
	protected void defaultHandler(Throwable t) {
		// Handler errors are logged and swallowed, so super.defaultHandler still runs afterwards.
		try {
			this.callHandlers(t);
		} catch (Throwable ex) {
			log.error("Exception handler error: ", ex);
		}
		super.defaultHandler(t);
	}

	private void callHandlers(Throwable e) {
		MuleMessage message = null;
		// endpoint is never assigned, so handlers always receive null for it.
		ImmutableEndpoint endpoint = null;
		// The branches are tested in order and the first match wins. Other exception types leave
		// message null.
		if (e instanceof RoutingException) {
			RoutingException re = (RoutingException) e;
			message = re.getMuleMessage();
		} else if (e instanceof MessagingException) {
			MessagingException me = (MessagingException) e;
			message = me.getMuleMessage();
		} else if (e instanceof LifecycleException) {
			// There may be no current event context, in which case message stays null.
			if (RequestContext.getEventContext() != null) {
				message = RequestContext.getEventContext().getMessage();
			}
		}
		for (IExceptionHandler h : this.handlers) {
			h.handlerException(message, endpoint, e);
		}
	}
	
}
