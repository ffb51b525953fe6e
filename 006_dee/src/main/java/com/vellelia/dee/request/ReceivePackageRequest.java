/*
 * Asks the "bokedee.reveive.data" API for event data. getTextParams sends source, the maxReceive
 * count and, when it is set, actionType, plus any extra params from putOtherTextParam. Unlike in
 * the sending requests, actionType is optional here and is skipped when null. Source must not be
 * null and maxReceive must be positive, or getTextParams throws; ReceivePackageResponse is the
 * reply type.
 */
package com.vellelia.dee.request;

import com.vellelia.dee.api.BokeDeeRequest;
import com.vellelia.dee.response.ReceivePackageResponse;
import com.vellelia.dee.util.BokeDeeHashMap;

import java.util.Map;

/**
 * 接收事件的数据信息
 *
 */
public class ReceivePackageRequest implements BokeDeeRequest {

	private BokeDeeHashMap otherTextParams;
	private String actionType = null;  
	private String source ="";
    /**
     * Starts at 0, which getTextParams rejects, so setMaxReceive must be called with a positive
     * value first.
     */
    private int maxReceive = 0;
	private String apiMethodName = "bokedee.reveive.data";

	public int getMaxReceive() {
		return maxReceive;
	}

	public void setMaxReceive(int maxReceive) {
		this.maxReceive = maxReceive;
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



	@Override
	public String getApiMethodName() {
		return apiMethodName;
	}

	@Override
	public Map<String, String> getTextParams() {
		BokeDeeHashMap txtParams = new BokeDeeHashMap();
		if (source != null) {
			txtParams.put("source", source);
			// Zero and negative values both throw; a value of 5 is sent as maxReceive=5.
			if (maxReceive > 0) {
				txtParams.put("maxReceive", Integer.valueOf(maxReceive));
				if (actionType != null) {
					txtParams.put("actionType", actionType);
				}
				// Merged last, so extra params override source, maxReceive or actionType.
				if (this.otherTextParams != null) {
					txtParams.putAll(this.otherTextParams);
				}
				return txtParams;
			} else
				throw new RuntimeException("当前API[maxReceive]字段不能小于0");
		} else
			throw new RuntimeException("当前API[source]字段不能为空");
	}

	/**
	 * Replaces any earlier value for the key; getTextParams sends these params too.
	 */
	public void putOtherTextParam(String key, String value) {
		if (this.otherTextParams == null) {
			this.otherTextParams = new BokeDeeHashMap();
		}
		this.otherTextParams.remove(key);
		this.otherTextParams.put(key, value);
	}
	
	@Override	
	public Class getResponseClass() {
		return ReceivePackageResponse.class;
	}
}
