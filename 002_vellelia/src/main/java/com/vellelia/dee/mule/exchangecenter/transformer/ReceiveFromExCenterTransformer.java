/*
 * Pulls pending packages from the exchange center's receive servlet and replaces the message
 * payload with a map built from the reply. Configuration strings starting with "#[" are evaluated
 * as Mule expressions against the current message, and others are used literally; maxReceive is
 * passed on as configured. The servlet path is appended to the base URL with exactly one slash
 * between them. Received package beans are converted to maps, and the message itself is returned
 * with the payload keys msg and receivePackages.
 */
package com.vellelia.dee.mule.exchangecenter.transformer;

import com.vellelia.dee.api.DefaultBokeDeeClient;
import com.vellelia.dee.request.ReceivePackageRequest;
import com.vellelia.dee.response.ReceivePackageResponse;
import com.vellelia.exchange.transformer.BeanToMapTransformer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * 
 * @function 从交换中心的发送数据的服务拉取消息推送。<br/>
 */
public class ReceiveFromExCenterTransformer extends
		AbstractMessageTransformer {
	private String exchangeCenterUrl;
	private String appSecret;
	private String actionType;
	private String source;
	/**
	 * Passed to the request unchanged, without expression evaluation; it may be null.
	 */
	private Integer maxReceive;
	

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
		if(exchangeCenterUrlF.endsWith("/")){
			exchangeCenterFullUrl = exchangeCenterUrlF+"servlet/ExchangeReceiveEventDataServlet";
		}else{
			exchangeCenterFullUrl = exchangeCenterUrlF+"/servlet/ExchangeReceiveEventDataServlet";
		}
		try {
			//执行拉取操作
			DefaultBokeDeeClient client = new DefaultBokeDeeClient(
					exchangeCenterFullUrl, appSecretF);
			ReceivePackageRequest request = new ReceivePackageRequest();
			request.setActionType(actionTypeF);
			request.setSource(sourceF);
			request.setMaxReceive(maxReceive);
			ReceivePackageResponse epr = client.execute(request);
			//处理返回结果
			Map returnMap = new HashMap();
			List receivePackages = null;
			// Conversion runs only for a non-empty result, so a null or empty package list is
			// reported as a null receivePackages entry and callers must check for null rather than
			// for an empty list.
			if(epr.getReceivePackages()!=null&&!epr.getReceivePackages().isEmpty()){
				BeanToMapTransformer beanToMapTransformer = new BeanToMapTransformer();
				// BeanToMapTransformer is applied to the whole list at once, and its result is
				// cast to List.
				receivePackages = (List) beanToMapTransformer.transform(epr.getReceivePackages());
			}
			// Unlike the send and confirm transformers, this map holds no success flag, only the
			// message and the packages.
			returnMap.put("msg", epr.getMsg());
			returnMap.put("receivePackages", receivePackages);
			message.setPayload(returnMap);
			return message;
		} catch (Exception e) {
			// Client, request and conversion failures are all wrapped with the transformer name.
			throw new TransformerException(
					MessageFactory
							.createStaticMessage("[TransfomerName:"
									+ this.name+"],Invoke Receive Message API To Exchange Center Error:"+e.getMessage()), e);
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
	
	public Integer getMaxReceive() {
		return maxReceive;
	}

	public void setMaxReceive(Integer maxReceive) {
		this.maxReceive = maxReceive;
	}

}
