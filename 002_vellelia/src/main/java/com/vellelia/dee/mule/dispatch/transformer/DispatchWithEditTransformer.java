/*
 * Routes a message payload to a VM endpoint in another Mule context or to an HTTP URL, chosen by
 * the first rule in urlDataMap whose expression result equals its value. transformMessage rejects
 * NullPayload, splits a List payload into one message per element and passes each through
 * doVMOrHTTPDispatch, collecting the replies in a list; any other payload is dispatched once. The
 * useList flag, read by both send paths, decides whether the payload travels alone or inside a
 * one-element list. Any exception is logged and rethrown as a TransformerException.
 */
package com.vellelia.dee.mule.dispatch.transformer;

import com.vellelia.dee.mule.util.MuleExtManage;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

public class DispatchWithEditTransformer extends
		AbstractMessageTransformer {

	/**
	 * Ordered routing rules; each map needs "expression" and "value", plus either "vmUrl" with
	 * "interfaceName" or "httpUrl", and the first rule that matches ends the search.
	 */
	private  List<Map> urlDataMap;
	
	private Boolean useList = true;

	
	
	protected transient Log logger = LogFactory.getLog(getClass());
	

	@Override
	public Object transformMessage(MuleMessage message, String encoding)
			throws TransformerException {
		if (message.getPayload() instanceof NullPayload) {
			throw new TransformerException(
					MessageFactory
							.createStaticMessage("当前transformer["
									+ this.getName()+"] 不支持数据类型为["+NullPayload.class.getName()+"]的数据"));
		}
		try {
			if(message.getPayload() instanceof List){
			 List list =(List) message.getPayload();
			 List retList = new ArrayList();
			 for(int i=0;i<list.size();i++){
			  // Each element gets its own message on this transformer's context, so rule
			  // expressions see that element as the payload; replies keep the input order.
			  MuleMessage _message =  new DefaultMuleMessage(list.get(i),muleContext);
			  Object o = doVMOrHTTPDispatch(_message);
			  retList.add(o);
			 }
			 return retList;
			}else{
			 return doVMOrHTTPDispatch(message);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new TransformerException(
					MessageFactory.createStaticMessage(e.getMessage()), e);
		} 
	}


	private Object doVMOrHTTPDispatch(MuleMessage message)throws Exception{
			String vmUrl =null;
			String interfaceName = null;
			String httpUrl=null;
			String expression = null;
			String value = null;
			for(Map map:urlDataMap){
				expression=((String)map.get("expression"));
				value= ((String)map.get("value"));
				String parsedValue = null;
				if(expression.startsWith("#[")){
					Object evalValue =muleContext.getExpressionManager().evaluate(expression,message);
					// A String or Integer result is compared as text, so Integer 3 matches value
					// "3"; any other non-null type only logs a warning and leaves parsedValue
					// null, which no value can equal.
					if(evalValue !=null&&evalValue instanceof String||evalValue instanceof Integer){
						parsedValue=String.valueOf(evalValue);
					}else if(evalValue!=null){
						logger.warn("the data of expression is not correct");
					}
				}else{
					parsedValue=expression;
				}
				// Only the configured value is trimmed: literal expression "A" matches value " A
				// ", but literal " A" does not match value "A".
				if(value.trim().equals(parsedValue)){
					if(map.containsKey("vmUrl")){
						vmUrl =((String)map.get("vmUrl"));
						interfaceName = ((String)map.get("interfaceName"));
						// The send goes through the client of the context registered under
						// interfaceName, and the whole reply message, not just its payload, is
						// returned.
						MuleContext muleFolderContext = (MuleContext)MuleExtManage.getInstance().getFolderContextMap().get(interfaceName);
						if(useList){
						 List list = new ArrayList();
						 list.add(message.getPayload());
						 MuleMessage mm = new DefaultMuleMessage(list, muleFolderContext);
						 MuleMessage muleReturnMessage = muleFolderContext.getClient().send(vmUrl, mm);
						 logger.info("Invoke Vm service return value = "+muleReturnMessage.getPayload());
						 System.out.println("Invoke Vm service return value = "+muleReturnMessage.getPayload());
						 return muleReturnMessage;
						}else{
						 MuleMessage mm =  new DefaultMuleMessage(message.getPayload(),muleFolderContext);
						 MuleMessage muleReturnMessage = muleFolderContext.getClient().send(vmUrl, mm);
						 logger.info("Invoke Vm service return value = "+muleReturnMessage.getPayload());
						 System.out.println("Invoke Vm service return value = "+muleReturnMessage.getPayload());
						 return muleReturnMessage;
						}
					}else{
						httpUrl=(String)map.get("httpUrl");
				        BokeDeePost bdp = new BokeDeePost();
				        if(useList){
				         List list = new ArrayList();
				         list.add(message.getPayload());
				         // The payload is cast to Serializable and encoded with
				         // ObjectEncodingHelper.toXStream; a non-serializable payload fails here
				         // and reaches the caller as a TransformerException.
				         return bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) list));
				        }else{
				         return bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) message.getPayload()));
				        }
					}
				}
			}
		// No rule matched, so the payload passes through unchanged.
		return message.getPayload();
	}
	
	public List<Map> getUrlDataMap() {
		return urlDataMap;
	}

	public void setUrlDataMap(List<Map> urlDataMap) {
		this.urlDataMap = urlDataMap;
	}

	public Boolean getUseList() {
		return useList;
	}

	public void setUseList(Boolean useList) {
		this.useList = useList;
	}
	
}
