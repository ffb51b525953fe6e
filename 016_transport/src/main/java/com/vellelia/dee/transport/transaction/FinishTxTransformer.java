/*
 * Ends a transaction that StartTxTransformer wrapped, then undoes that transformer's changes to
 * endpoint transaction actions. doTransform calls doFinishTransaction with the type check forced.
 * That method takes the wrapper bound to the current thread, puts its inner transaction in its
 * place, and rolls back or commits that inner one. It then resolves the service name, looks up the
 * flow construct and walks its outbound endpoints, lowering each use count in the switchedActions
 * map of StartTxTransformer. An endpoint gets its original action back when its count reaches
 * zero, and the message passes through unchanged.
 */
package com.vellelia.dee.transport.transaction;

import com.vellelia.dee.mule.transaction.impl.ManualFinishTransactionWrapper;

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

public class FinishTxTransformer extends AbstractTransformer{
  private static final Logger log = Logger.getLogger(FinishTxTransformer.class);
  /**
   * A value starting with "#[" is evaluated as an expression when the transaction finishes; any
   * other value is used directly as the flow construct name.
   */
  private String serviceName ="#[context:serviceName]";
  
  // Connector classes whose outbound endpoints keep their transaction action
  private List supportTransactionEp =new ArrayList(){
    {
      add("com.vellelia.dee.transport.jdbc.JdbcConnector");
      add("org.mule.transport.jdbc.JdbcConnector");
      add("org.mule.transport.jms.JmsConnector");
    }
  };
  
  @Override
  protected Object doTransform(Object message,String encoding)throws TransformerException{
    try {
      // Passing true means a bound transaction that is not a wrapper raises IllegalStateException,
      // which is not a TransactionException, so it leaves this method unwrapped.
      doFinishTransaction(true);
      return message;
    }catch (TransactionException e){
      throw new TransformerException(MessageFactory.createStaticMessage("error to finish transaction"), e);
    }
  }
  
  protected void doFinishTransaction(boolean forceInstanceTypeCheck)throws TransactionException{
    
    Transaction tx = TransactionCoordination.getInstance().getTransaction();
    // With no bound transaction the method returns early, and the endpoint restore further down is
    // skipped as well.
    if (null == tx)
    {
      return;
    }
    
    if (!(tx instanceof ManualFinishTransactionWrapper))
    {
      if (forceInstanceTypeCheck)
      {
        throw new IllegalStateException(new StringBuilder().append("[").append(FinishTxTransformer.class.getSimpleName()).append("]").append(" - Must be ").append(ManualFinishTransactionWrapper.class.getName()).toString());
      }
      return;
    }
    
    ManualFinishTransactionWrapper ntx = (ManualFinishTransactionWrapper)tx;
    // A wrapper without an inner transaction also returns before any commit and before endpoints
    // are restored.
    if ((ntx == null) || (ntx.getInner() == null))
    {
      return;
    }
    // The inner transaction replaces the wrapper as the thread's transaction before its commit or
    // rollback runs.
    TransactionCoordination.getInstance().unbindTransaction(ntx);

    TransactionCoordination.getInstance().bindTransaction(ntx.getInner());
    if (ntx.getInner().isRollbackOnly())
    {
      log.debug("Transaction has been marked rollbackOnly, rolling it back: " + ntx);
      ntx.getInner().rollback();
    }
    else
    {
      log.debug("Committing transaction " + ntx);
      ntx.getInner().commit();
    }
    String sserviceName =serviceName;
    if (sserviceName.startsWith("#[")){
      // The expression is evaluated against an empty message because the real payload is not
      // available here; context expressions such as the default do not read the payload.
      MuleMessage muleMessage   = new DefaultMuleMessage("",muleContext);
      sserviceName = (String)muleContext.getExpressionManager().evaluate(sserviceName,muleMessage);
    }
    // If evaluation yields null, no endpoint is restored.
    if (sserviceName !=null){
      FlowConstruct flowConstruct =muleContext.getRegistry().lookupFlowConstruct(sserviceName);
      if (flowConstruct !=null){
        if (flowConstruct instanceof Service){
          Service service =(Service)flowConstruct;
          // The cast requires the service's outbound processor to be a
          // DefaultOutboundRouterCollection; any other type throws ClassCastException.
          List<MatchableMessageProcessor> outboundRouters = ((DefaultOutboundRouterCollection)service.getOutboundMessageProcessor()).getRoutes();
          for (MatchableMessageProcessor mmp : outboundRouters){
            if (mmp instanceof OutboundRouter){
              List<MessageProcessor>  mps =((OutboundRouter)mmp).getRoutes();
              for (MessageProcessor mp:mps){
                // Endpoints whose connector class is listed in supportTransactionEp keep their
                // action, in services and flows alike.
                if ((mp instanceof OutboundEndpoint)
                  &&(!supportTransactionEp.contains(((OutboundEndpoint)mp).getConnector().getClass().getName()))){
                  setEndPointTransactionAction((OutboundEndpoint)mp);
                }
              }
            }
          }
        }else if (flowConstruct instanceof SimpleFlowConstruct){
          SimpleFlowConstruct sfc =(SimpleFlowConstruct)flowConstruct;
          List<MessageProcessor>  mps =sfc.getMessageProcessors();
          for (MessageProcessor mp:mps){
            if ((mp instanceof OutboundEndpoint)
              &&(!supportTransactionEp.contains(((OutboundEndpoint)mp).getConnector().getClass().getName()))){
              setEndPointTransactionAction((OutboundEndpoint)mp);
            }
          }
        }
      }
    }
  }
  // Puts back the action StartTxTransformer switched once no other started transaction uses it
  private void setEndPointTransactionAction(ImmutableEndpoint ep){
    synchronized (StartTxTransformer.switchedActions){
      int[] switched = StartTxTransformer.switchedActions.get(ep.getTransactionConfig());
      // The count is decremented before the test. A count of 2 becomes 1 and nothing changes. An
      // entry {5,1} drops to 0, is removed, and the endpoint's action is set back to 5.
      if ((switched != null)&&(--switched[1] == 0)){
        StartTxTransformer.switchedActions.remove(ep.getTransactionConfig());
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
