/*
 * Prepares an XA transaction for a named service before its messages go out. It reuses the bound
 * transaction or begins a new XA one, and builds a ManualFinishXaTransactionWrapper around it. It
 * then resolves the service and switches its outbound endpoints to action 2 with the XA factory.
 * For a Service, exception-listener endpoints that carry a FinishXaTxTransformer are switched as
 * well. Each switch is recorded in the static switchedActions map with the endpoint's own action
 * and a use count, and FinishXaTxTransformer lowers that count and restores the action. All access
 * to the map synchronizes on the map itself. The message passes through unchanged.
 */
package com.vellelia.dee.mule.transaction;

import com.vellelia.dee.mule.transaction.impl.ManualFinishXaTransactionWrapper;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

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
import org.mule.api.transaction.TransactionConfig;
import org.mule.api.transaction.TransactionException;
import org.mule.api.transaction.TransactionFactory;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.construct.SimpleFlowConstruct;
import org.mule.exception.AbstractExceptionListener;
import org.mule.routing.outbound.DefaultOutboundRouterCollection;
import org.mule.transaction.TransactionCoordination;
import org.mule.transaction.XaTransaction;
import org.mule.transaction.XaTransactionFactory;
import org.mule.transformer.AbstractTransformer;

public class StartXaTxTransformer extends AbstractTransformer {

	/**
	 * A value starting with "#[" is evaluated against the current message; any other value is used
	 * as the name as is.
	 */
	private String serviceName = "#[context:serviceName]";

	/**
	 * For each endpoint switched to action 2: its own action and how many started transactions use
	 * the switch; FinishXaTxTransformer puts the action back when the last of them finishes.
	 */
	static final Map<TransactionConfig, int[]> switchedActions = new IdentityHashMap<TransactionConfig, int[]>();

	@SuppressWarnings({ "unchecked" })
	protected Object doTransform(Object message, String encoding) throws TransformerException {

	    // A new factory on each call; it both begins a transaction when needed and is installed on
	    // every endpoint first switched in this call.
	    XaTransactionFactory factory = new XaTransactionFactory();
	    
		Transaction tx = null;
		try {

			tx = TransactionCoordination.getInstance().getTransaction();

			// A bound transaction is reused, and only when none is bound is a new one begun; the
			// cast below requires it to be an XaTransaction.
			if (tx == null) {
				tx = factory.beginTransaction(muleContext);
			}

			ManualFinishXaTransactionWrapper mxtx = new ManualFinishXaTransactionWrapper(muleContext);
			mxtx.setInner((XaTransaction) tx);
			tx = mxtx;

			String sserviceName = serviceName;
			if (sserviceName.startsWith("#[")) {
				MuleMessage muleMessage = new DefaultMuleMessage(message, muleContext);
				sserviceName = (String) muleContext.getExpressionManager().evaluate(sserviceName, muleMessage);
			}
			FlowConstruct flowConstruct = muleContext.getRegistry().lookupFlowConstruct(sserviceName);
			
			// An unknown name stops the call before any endpoint is switched.
			if(flowConstruct == null){
                throw new TransformerException(MessageFactory.createStaticMessage("找不到服务["+sserviceName+"]"));
            }
			
			Service service = null;
			
			if (flowConstruct  instanceof Service) {
				// enlist the outbound endpoints and the exception listener's finishing endpoints in the XA transaction
				service = (Service) flowConstruct;

				List<MatchableMessageProcessor> outboundRouters = ((DefaultOutboundRouterCollection) service
						.getOutboundMessageProcessor()).getRoutes();

				for (MatchableMessageProcessor mmp : outboundRouters) {
					if (mmp instanceof OutboundRouter) {

						List<MessageProcessor> mps = ((OutboundRouter) mmp)
								.getRoutes();

						for (MessageProcessor mp : mps) {
							if (mp instanceof OutboundEndpoint) {

								setEndPointTransactionAction((OutboundEndpoint) mp, factory);
							}
						}
					}
				}

				// Only exception listeners extending AbstractExceptionListener are inspected, and
				// only their outbound endpoints whose own processors include a
				// FinishXaTxTransformer are switched.
				if (service.getExceptionListener() instanceof AbstractExceptionListener) {
					AbstractExceptionListener ael = (AbstractExceptionListener) service
							.getExceptionListener();

					List<MessageProcessor> mps = ael.getMessageProcessors();
					for (MessageProcessor mp : mps) {
						if (mp instanceof OutboundEndpoint) {

							List<MessageProcessor> tmps = ((OutboundEndpoint) mp)
									.getMessageProcessors();

							for (MessageProcessor tmp : tmps) {
								if (tmp instanceof FinishXaTxTransformer) {
									// This runs once per matching transformer; a repeat finds
									// the endpoint switched and only counts it again.
									setEndPointTransactionAction((OutboundEndpoint) mp, factory);
								}
							}
						}
					}

				}

			} else if (flowConstruct instanceof SimpleFlowConstruct) {
				// For a simple flow only top-level outbound endpoints are switched; no exception
				// listener is inspected.
				SimpleFlowConstruct sfc = (SimpleFlowConstruct) flowConstruct;

				List<MessageProcessor> mps = sfc.getMessageProcessors();

				for (MessageProcessor mp : mps) {
					if (mp instanceof OutboundEndpoint) {
						setEndPointTransactionAction((OutboundEndpoint) mp, factory);
					}
				}
			}

			return message;

		} catch (TransactionException e) {
			// The transformer's name is added so the failing step can be identified.
			throw new TransformerException(MessageFactory.createStaticMessage("error to begin transaction.[TransformerName:" + this.getName() + "]"), e);
		}
	}

	/**
	 * Only actions 0 and 5 are changed, to 2 with this factory; any other configured action is
	 * kept. An endpoint already switched only counts one more transaction.
	 */
	private void setEndPointTransactionAction(ImmutableEndpoint ep, TransactionFactory tf) {
		// Lookup, insert and switch happen under the map's lock, so FinishXaTxTransformer never
		// sees an entry without its switched action.
		synchronized (switchedActions) {
			int[] switched = switchedActions.get(ep.getTransactionConfig());
			if (switched != null) {
				// Example: the first call on an endpoint with action 5 stores {5, 1} and sets
				// action 2. A second call before any finish makes it {5, 2}.
				switched[1]++;
			} else if (ep.getTransactionConfig().getAction() == 0
					|| ep.getTransactionConfig().getAction() == 5) {
				switchedActions.put(ep.getTransactionConfig(), new int[] { ep.getTransactionConfig().getAction(), 1 });
				ep.getTransactionConfig().setAction((byte) 2);
				// Only the action is recorded for restoring; the factory set here stays on the
				// config after the action is put back.
				ep.getTransactionConfig().setFactory(tf);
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
