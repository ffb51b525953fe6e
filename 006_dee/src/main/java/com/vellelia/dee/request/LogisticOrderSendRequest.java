/*
 * Sends logistics order data through the "bokedee.logistic.order.send" API. getTextParams puts the
 * eventID, then the params supplied by the attached LogisticOrder, then any extra params from
 * putOtherTextParam. Both eventID and logisticOrder must be set first, and a null eventID throws.
 * getResponseClass names ExchangePackageResponse.
 */
package com.vellelia.dee.request;

import com.vellelia.dee.api.BokeDeeRequest;
import com.vellelia.dee.api.domain.LogisticOrder;
import com.vellelia.dee.response.ExchangePackageResponse;
import com.vellelia.dee.util.BokeDeeHashMap;

import java.util.Map;

/**
 * 物流信息
 *
 */
public class LogisticOrderSendRequest implements BokeDeeRequest {
	
	private BokeDeeHashMap otherTextParams;
	private String apiMethodName = "bokedee.logistic.order.send";
	private String eventID;
	private LogisticOrder logisticOrder;

	public String getEventID() {
		return eventID;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	@Override
	public String getApiMethodName() {
		return apiMethodName;
	}

	@Override
	public Map<String, String> getTextParams() {
		Map<String,String> txtParams = new BokeDeeHashMap();
		if(eventID!=null){
			txtParams.put("eventID",eventID);
			// Merged after eventID, so an order param keyed "eventID" would replace it;
			// otherTextParams are merged after that and override both.
			txtParams.putAll(logisticOrder.getTextParams());
			if(this.otherTextParams!=null){
				txtParams.putAll(this.otherTextParams);
			}
			return txtParams;
		}else throw new RuntimeException("当前API[eventID]字段不能为空");
	}

	/**
	 * Replaces any earlier value for the key; getTextParams sends these params too.
	 */
	public void putOtherTextParam(String key,String value){
		if(this.otherTextParams==null){
			this.otherTextParams = new BokeDeeHashMap();
		}
		this.otherTextParams.remove(key);
		this.otherTextParams.put(key,value);
	}
	@Override
	public Class getResponseClass() {
		return ExchangePackageResponse.class;
	}

	public LogisticOrder getLogisticOrder() {
		return logisticOrder;
	}

	public void setLogisticOrder(LogisticOrder logisticOrder) {
		this.logisticOrder = logisticOrder;
	}
}
