/*
 * Ends the XA transaction that StartXaTxTransformer set up, then puts back the endpoint
 * transaction actions it switched. The bound transaction must be a
 * ManualFinishXaTransactionWrapper. It is unbound, its inner transaction is bound in its place,
 * and that inner transaction is rolled back if marked rollback-only and committed otherwise. The
 * service name is then resolved, and the outbound endpoints of that Service or simple flow each
 * lower their count in StartXaTxTransformer.switchedActions. That shared map and its lock tie this
 * class to StartXaTxTransformer, which must have run first for the counts to exist.
 */
package com.vellelia.dee.mule.transaction;

import com.vellelia.dee.mule.transaction.impl.ManualFinishTransactionWrapper;
import com.vellelia.dee.mule.transaction.impl.ManualFinishXaTransactionWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.MatchableMessageProcessor;
import org.mule.api.routing.OutboundRouter;
import org.mule.api.service.Service;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.construct.SimpleFlowConstruct;
import org.mule.routing.outbound.DefaultOutboundRouterCollection;
import org.mule.transaction.TransactionCoordination;
import org.mule.transformer.AbstractTransformer;

/**
 * Ends the XA transaction opened by StartXaTxTransformer: swaps the wrapper back out, commits or
 * rolls back the inner transaction, then puts back the transaction actions StartXaTxTransformer
 * switched on the named service's outbound endpoints.
 */
public class FinishXaTxTransformer extends AbstractTransformer {

	/**
	 * Used only for debug messages about rollback or commit.
	 */
	private static final Logger log = Logger
			.getLogger(FinishXaTxTransformer.class);

	/**
	 * A value starting with "#[" is evaluated as an expression on every call; any other value is
	 * used as the name as is.
	 */
	private String serviceName = "#[context:serviceName]";

	/**
	 * Connectors named here are left with their configured action when a Service's or a flow's
	 * endpoints are reset.
	 */
	private List supportTransactionEp = new ArrayList() {
		{
			// Matching is by exact connector class name, so a subclass of a listed connector is
			// not left out.
			add("com.vellelia.dee.transport.jdbc.JdbcConnector");
			add("org.mule.transport.jdbc.JdbcConnector");
			add("org.mule.transport.jms.JmsConnector");
		}
	};

	/**
	 * Passes true, so a bound transaction of another type fails the transform with an
	 * IllegalStateException, which is not turned into a TransformerException.
	 */
	protected Object doTransform(Object message, String encoding)
			throws TransformerException {

		try {
			// Only TransactionException from commit or rollback is wrapped; otherwise the message
			// is returned unchanged.
			doFinishTransaction(true);
		} catch (TransactionException e) {
			throw new TransformerException(
					MessageFactory
							.createStaticMessage("error to finish transaction"),
					e);
		}

		return message;
	}

	/**
	 * When the flag is false, a bound transaction that is not the wrapper is ignored instead of
	 * rejected.
	 */
	@SuppressWarnings("unchecked")
	protected void doFinishTransaction(boolean forceInstanceTypeCheck)
			throws TransactionException {
		Transaction tx = TransactionCoordination.getInstance().getTransaction();

		// With no bound transaction, no endpoint action is put back either.
		if (null == tx) {
			return;
		}

		if (!(tx instanceof ManualFinishXaTransactionWrapper)) {
			if (forceInstanceTypeCheck) {
				throw new IllegalStateException("[" + FinishXaTxTransformer.class.getSimpleName() + "]" + " - Must be "
						+ ManualFinishTransactionWrapper.class.getName());
			} else {
				return;
			}
		}

		ManualFinishXaTransactionWrapper ntx = (ManualFinishXaTransactionWrapper) tx;

		if (ntx == null || ntx.getInner() == null) {
			return;
		}

		// The coordinator holds the inner XA transaction, not the wrapper, while the inner one is
		// committed or rolled back.
		TransactionCoordination.getInstance().unbindTransaction(ntx);
		TransactionCoordination.getInstance().bindTransaction(ntx.getInner());

		if (ntx.getInner().isRollbackOnly()) {

			if (log.isDebugEnabled()) {

				log.debug("Transaction has been marked rollbackOnly, rolling it back: "
						+ ntx);
			}
			ntx.getInner().rollback();

		} else {

			if (log.isDebugEnabled()) {
				log.debug("Committing transaction " + ntx);
			}
			ntx.getInner().commit();
		}

		// Endpoints are reset only after rollback or commit returns; if either throws, the actions
		// stay switched and the counts stay as they were.
		String sserviceName = serviceName;
		if (sserviceName.startsWith("#[")) {
			// The expression sees an empty payload, not the transformed message.
			MuleMessage muleMessage = new DefaultMuleMessage("", muleContext);
			sserviceName = (String) muleContext.getExpressionManager().evaluate(sserviceName, muleMessage);
		}
		if (sserviceName != null) {
			FlowConstruct flowConstruct = muleContext.getRegistry()
					.lookupFlowConstruct(sserviceName);
			if (flowConstruct != null) {
				
				if (flowConstruct instanceof Service) {
					Service service = (Service) flowConstruct;

					// The cast requires the service's outbound processor to be a
					// DefaultOutboundRouterCollection.
					List<MatchableMessageProcessor> outboundRouters = ((DefaultOutboundRouterCollection) service
							.getOutboundMessageProcessor()).getRoutes();

					for (MatchableMessageProcessor mmp : outboundRouters) {
						if (mmp instanceof OutboundRouter) {

							List<MessageProcessor> mps = ((OutboundRouter) mmp)
									.getRoutes();

							for (MessageProcessor mp : mps) {
								// Endpoints on listed connectors are left untouched, and their
								// counts are not lowered here.
								if (mp instanceof OutboundEndpoint
										&& !supportTransactionEp.contains(((OutboundEndpoint) mp)
												.getConnector().getClass()
												.getName())) {

									setEndPointTransactionAction((OutboundEndpoint) mp);
								}
							}
						}
					}
				} else if (flowConstruct instanceof SimpleFlowConstruct) {
					// Only the flow's top-level processors are examined.
					SimpleFlowConstruct sfc = (SimpleFlowConstruct) flowConstruct;

					List<MessageProcessor> mps = sfc.getMessageProcessors();

					for (MessageProcessor mp : mps) {
						if (mp instanceof OutboundEndpoint
								&& !supportTransactionEp.contains(((OutboundEndpoint) mp)
										.getConnector().getClass().getName())) {

							setEndPointTransactionAction((OutboundEndpoint) mp);
						}
					}
				}
				
			}
		}
	}

	/**
	 * Puts back the action StartXaTxTransformer switched, once no other started transaction uses
	 * the switch.
	 */
	private void setEndPointTransactionAction(ImmutableEndpoint ep) {
		// Locks the same map as StartXaTxTransformer, so lowering the count, removing the entry
		// and restoring the action happen as one step.
		synchronized (StartXaTxTransformer.switchedActions) {
			int[] switched = StartXaTxTransformer.switchedActions.get(ep.getTransactionConfig());
			// Example: two starts leave {5, 2}. The first finish leaves {5, 1} with action 2 still
			// set. The second reaches 0, removes the entry and sets action 5 back. An endpoint
			// with no entry is not changed.
			if (switched != null && --switched[1] == 0) {
				StartXaTxTransformer.switchedActions.remove(ep.getTransactionConfig());
				ep.getTransactionConfig().setAction((byte) switched[0]);
			}
		}
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
