/*
 * Starts or reuses a transaction ahead of a service's outbound sends and switches that service's
 * outbound endpoints so they take part in it. doTransform takes the thread's current transaction
 * or begins a JDBC one, and wraps it in ManualFinishTransactionWrapper. It then looks up the flow
 * construct by the resolved service name and passes eligible endpoints to
 * setEndPointTransactionAction. That method uses the shared switchedActions map, under a lock on
 * the map itself, to record each changed config's original action and a use count.
 * FinishTxTransformer takes the same lock and restores the action once the last use ends.
 */
package com.vellelia.dee.transport.transaction;

import com.vellelia.dee.mule.transaction.FinishXaTxTransformer;
import com.vellelia.dee.mule.transaction.impl.ManualFinishTransactionWrapper;
import com.vellelia.dee.transport.jdbc.JdbcTransactionFactory;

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
import org.mule.transformer.AbstractTransformer;

public class StartTxTransformer extends AbstractTransformer{
  /**
   * Resolved the same way as in FinishTxTransformer, but here a name that cannot be found is an
   * error.
   */
  private String serviceName ="#[context:serviceName]";
  
  // For each endpoint switched to action 2: its own action and how many started transactions use
  // the switch; FinishTxTransformer puts the action back when the last of them finishes
  static final Map<TransactionConfig, int[]> switchedActions = new IdentityHashMap<TransactionConfig, int[]>();
  
  @Override
  protected Object doTransform(Object message,String encoding)throws TransformerException{
    // A new factory is made on each call, and every endpoint switched during this call gets this
    // instance.
    JdbcTransactionFactory factory =new JdbcTransactionFactory();
    Transaction tx = null;
    try{
      tx = TransactionCoordination.getInstance().getTransaction();
      // A transaction already bound to the thread is reused; a new one is begun only when none is
      // bound.
      if (tx == null){
        tx = factory.beginTransaction(muleContext);
      }
      tx = new ManualFinishTransactionWrapper(tx);
      String sserviceName =serviceName;
      if (sserviceName.startsWith("#[")){
        // Unlike the finish side, the expression here is evaluated against the actual incoming
        // message.
        MuleMessage muleMessage   = new DefaultMuleMessage(message,muleContext);
        sserviceName = (String)muleContext.getExpressionManager().evaluate(sserviceName,muleMessage);
      }
      FlowConstruct flowConstruct =muleContext.getRegistry().lookupFlowConstruct(sserviceName);
      // This is thrown before any endpoint is switched, so switchedActions is unchanged.
      if (flowConstruct == null)
          throw new TransformerException(MessageFactory.createStaticMessage("找不到服务["+sserviceName+"]"));
      
      Service service =null;
      if (flowConstruct instanceof Service){
        service =(Service)flowConstruct;
        List<MatchableMessageProcessor> outboundRouters = ((DefaultOutboundRouterCollection)service.getOutboundMessageProcessor()).getRoutes();
        for (MatchableMessageProcessor mmp : outboundRouters){
          if (mmp instanceof OutboundRouter){
            List<MessageProcessor>  mps =((OutboundRouter)mmp).getRoutes();
            for (MessageProcessor mp:mps){
              if (mp instanceof OutboundEndpoint){
                setEndPointTransactionAction(((OutboundEndpoint)mp),factory);
              }
            }
          }
        }
        // Endpoints of the exception listener are switched only when one of their processors is a
        // FinishXaTxTransformer. The inner loop does not stop at the first match, so two such
        // processors count the endpoint twice.
        if (service.getExceptionListener() instanceof AbstractExceptionListener){
          AbstractExceptionListener ael =(AbstractExceptionListener)service.getExceptionListener();
          List<MessageProcessor>  mps =ael.getMessageProcessors();
          for (MessageProcessor mp:mps){
            if (mp instanceof OutboundEndpoint){
              List<MessageProcessor> tmps =((OutboundEndpoint)mp).getMessageProcessors();
              for (MessageProcessor tmp:tmps){
                if (tmp instanceof FinishXaTxTransformer)
                  setEndPointTransactionAction(((OutboundEndpoint)mp),factory);
              }
            }
          }
        }
      }else if (flowConstruct instanceof SimpleFlowConstruct){
        SimpleFlowConstruct sfc =(SimpleFlowConstruct)flowConstruct;
        List<MessageProcessor>  mps =sfc.getMessageProcessors();
        for (MessageProcessor mp:mps){
          if (mp instanceof OutboundEndpoint){
            setEndPointTransactionAction(((OutboundEndpoint)mp),factory);
          }
        }
      }
      return message;
    } catch (TransactionException e)
    {
      throw new TransformerException(MessageFactory.createStaticMessage("error to begin transaction"), e);
    }
  }
  // Endpoints with action 0 or 5 get action 2 and the given transaction factory
  private void setEndPointTransactionAction(ImmutableEndpoint ep,TransactionFactory tf){
    // Only actions 0 and 5 are changed, and FinishTxTransformer puts them back; other configured
    // actions stay untouched. An endpoint already switched only counts one more transaction.
    synchronized (switchedActions){
      // The map compares keys by identity. Endpoints sharing one config object share one entry,
      // while equal but distinct configs get entries of their own.
      int[] switched = switchedActions.get(ep.getTransactionConfig());
      if (switched != null){
        // For example, a first start records {0,1} and a second overlapping start makes it {0,2}.
        // The first finish leaves {0,1}, so the action stays 2 until the second finish.
        switched[1]++;
      }else if ((ep.getTransactionConfig().getAction() == 0)||
          (ep.getTransactionConfig().getAction() == 5)){
        // The original action is stored before it is overwritten, because it is the value
        // FinishTxTransformer writes back.
        switchedActions.put(ep.getTransactionConfig(), new int[] {ep.getTransactionConfig().getAction(), 1});
        ep.getTransactionConfig().setAction((byte) 2);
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
