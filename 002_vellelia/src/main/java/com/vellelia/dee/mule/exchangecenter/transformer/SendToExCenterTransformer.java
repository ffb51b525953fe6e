/*
 * Pushes one business-data package to the exchange center's save servlet and replaces the message
 * payload with the result. Each configured string starting with "#[" is evaluated as a Mule
 * expression against the message, and the evaluated values are cast to String. eventId and bizData
 * must both be expressions; they are checked in that order, and either check throws before any
 * network call. The same message is returned carrying a string map with isSucess, eventId and msg.
 */
package com.vellelia.dee.mule.exchangecenter.transformer;

import com.vellelia.dee.api.DefaultBokeDeeClient;
import com.vellelia.dee.request.ExchangePackageRequest;
import com.vellelia.dee.response.ExchangePackageResponse;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * 
 * @function	推送数据到交换中心。<br/>
 */
public class SendToExCenterTransformer extends AbstractMessageTransformer{
	/**
	 * All fields come from configuration; resolved values live only in locals of transformMessage,
	 * so the object keeps no per-message state.
	 */
	private String exchangeCenterUrl;
	private String appSecret;
	private String actionType;
	private String eventId;
	private String source;
	private String target;
	private String bizData;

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
		// A non-null literal is rejected just like null, so an event ID cannot be fixed in
		// configuration.
		String eventIdF = eventId;
		if(eventId!=null&&eventId.startsWith("#[")){
			eventIdF= (String) em.evaluate(eventId, message);
	    }else{
			throw new TransformerException(
					MessageFactory
							.createStaticMessage("[TransfomerName:"
									+ this.name+"],Field [eventID] must be an expression and can not be null"));
		}
		String sourceF =  this.source;
		if(source!=null&&source.startsWith("#[")){
			sourceF = ((String) em.evaluate(source, message));
		}
		String targetF =  this.target;
		if(target!=null&&target.startsWith("#[")){
			targetF = ((String) em.evaluate(target, message));
		}
		// bizData is checked only after eventId, so a message that fails both checks reports the
		// eventId error.
		String bizDataF = this.bizData;
		if(bizData!=null&&bizData.startsWith("#[")){
			bizDataF = ((String) em.evaluate(bizData, message));
		}else{
			throw new TransformerException(
					MessageFactory
							.createStaticMessage("[TransfomerName:"
									+ this.name+"],Field [bizData] must be an expression and can not be null"));
		}
		//拼接最终的url
		String exchangeCenterFullUrl = null;
		// Both "base" and "base/" yield "base/servlet/ExchangeSaveEventDataServlet".
		if(exchangeCenterUrlF.endsWith("/")){
			exchangeCenterFullUrl = exchangeCenterUrlF+"servlet/ExchangeSaveEventDataServlet";
		}else{
			exchangeCenterFullUrl = exchangeCenterUrlF+"/servlet/ExchangeSaveEventDataServlet";
		}
		try {
			//执行推送操作
			DefaultBokeDeeClient client = new DefaultBokeDeeClient(
					exchangeCenterFullUrl, appSecretF);
			ExchangePackageRequest request = new ExchangePackageRequest();
			request.setActionType(actionTypeF);
			request.setBizData(bizDataF);
			request.setEventID(eventIdF);
			request.setSource(sourceF);
			request.setTarget(targetF);
			// Any exception from creating the client or from execute is caught below and rethrown
			// with the transformer name.
			ExchangePackageResponse  epr = client.execute(request);
			//处理返回结果
			Map<String, String> returnMap = new HashMap<String, String>();
			// The success flag is stored as text via toString, so every value in the map is a
			// string.
			returnMap.put("isSucess", epr.getIsSucess().toString());
			// The resolved ID string is stored, not the configured expression.
			returnMap.put("eventId", eventIdF);
			returnMap.put("msg", epr.getMsg());
			message.setPayload(returnMap);
			return message;
		} catch (Exception e) {
			throw new TransformerException(
					MessageFactory
							.createStaticMessage("[TransfomerName:"
									+ this.name+"],Invoke Send Message API To Exchange Center Error:"+e.getMessage()), e);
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

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getBizData() {
		return bizData;
	}

	public void setBizData(String bizData) {
		this.bizData = bizData;
	}

}
