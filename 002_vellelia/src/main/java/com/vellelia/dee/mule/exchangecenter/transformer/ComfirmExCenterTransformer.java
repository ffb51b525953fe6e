/*
 * Posts a confirmation for one or more event IDs to the exchange center's confirm servlet and
 * replaces the message payload with the outcome. Every configured string that starts with "#[" is
 * evaluated as a Mule expression against the current message; any other string is used as written.
 * eventIDs must be such an expression, or the call fails before anything is sent. The same message
 * is returned with a map payload holding isSucess, eventIDs and msg.
 */
package com.vellelia.dee.mule.exchangecenter.transformer;

import com.vellelia.dee.api.DefaultBokeDeeClient;
import com.vellelia.dee.request.ComfirmRequest;
import com.vellelia.dee.response.ComfirmResponse;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * 
 * @function	交换中心回传Transformer,回传数据到交换中心。<br/>
 */
public class ComfirmExCenterTransformer extends AbstractMessageTransformer{
	/**
	 * Each of these may hold a literal or a "#[" expression that is resolved per message in
	 * transformMessage.
	 */
	private String exchangeCenterUrl;
	private String appSecret;
	private String actionType;
	private String eventIDs;
	private String source;


	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException {
		// 获得expression manager
		ExpressionManager em = muleContext.getExpressionManager();
		String exchangeCenterUrlF = this.exchangeCenterUrl;
		if(exchangeCenterUrl!=null&&exchangeCenterUrl.startsWith("#[")){
			exchangeCenterUrlF = (String) em.evaluate(exchangeCenterUrl, message);
		}
		String appSecretF = this.appSecret;
		if(appSecret!=null&&appSecret.startsWith("#[")){
			appSecretF = (String) em.evaluate(appSecret, message);
		}
		String actionTypeF = this.actionType;
		if(actionType!=null&&actionType.startsWith("#[")){
			actionTypeF = (String) em.evaluate(actionType, message);
		}
		String sourceF =  this.source;
		if(source!=null&&source.startsWith("#[")){
			sourceF = ((String) em.evaluate(source, message));
		}
		//拼接最终的url
		String exchangeCenterFullUrl = null;
		// The servlet path is appended without doubling the slash: both "base" and "base/" become
		// "base/servlet/ExchangeConfirmEventDataServlet".
		if(exchangeCenterUrlF.endsWith("/")){
			exchangeCenterFullUrl = exchangeCenterUrlF+"servlet/ExchangeConfirmEventDataServlet";
		}else{
			exchangeCenterFullUrl = exchangeCenterUrlF+"/servlet/ExchangeConfirmEventDataServlet";
		}
		//多个回传的id需要通过英文逗号隔开，在此进行处理,不为NULL
		Object eventIDObj = null;
		if(eventIDs!=null&&eventIDs.startsWith("#[")){
			eventIDObj = em.evaluate(eventIDs, message);
			try {
				String[] eventIDArr = null;
				// A String[] result is used directly; any other non-null result is turned into
				// text and split on commas, so "7,8,9" yields three IDs; a null result sends the
				// request with no ID array.
				if(eventIDObj!=null&&eventIDObj instanceof String[]){
					eventIDArr  = (String[])eventIDObj;
				}else if(eventIDObj!=null){
					eventIDArr = String.valueOf(eventIDObj).split(",");
				}
				//执行回传操作
				DefaultBokeDeeClient client = new DefaultBokeDeeClient(
						exchangeCenterFullUrl, appSecretF);
				ComfirmRequest request = new ComfirmRequest();
				request.setEventIDs(eventIDArr);
				request.setSource(sourceF);
				// Any failure from building the client, making the call or reading the response is
				// caught below and wrapped with the transformer name.
				ComfirmResponse  epr = client.execute(request);
				//处理返回结果
				Map returnMap = new HashMap();
				returnMap.put("isSucess", epr.getIsSucess().toString());
				// The array actually sent is echoed back, not the expression.
				returnMap.put("eventIDs", eventIDArr);
				returnMap.put("msg", epr.getMsg());
				message.setPayload(returnMap);
				return message;
			} catch (Exception e) {
				throw new TransformerException(
						MessageFactory
								.createStaticMessage("[TransfomerName:"
										+ this.name+"],Invoke Comfirm Message API To Exchange Center Error:"+e.getMessage()), e);
			} 
		}else{
			// A literal or null eventIDs is rejected here, before any client is created.
			throw new TransformerException(
					MessageFactory
							.createStaticMessage("[TransfomerName:"
									+ this.name+"],Field [eventID] must be an expression and can not be null"));
		}
	}

	public String getExchangeCenterUrl() {
		return exchangeCenterUrl;
	}

	public void setExchangeCenterUrl(String exchangeCenterUrl) {
		this.exchangeCenterUrl = exchangeCenterUrl;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getEventIDs() {
		return eventIDs;
	}

	public void setEventIDs(String eventIDs) {
		this.eventIDs = eventIDs;
	}

}
