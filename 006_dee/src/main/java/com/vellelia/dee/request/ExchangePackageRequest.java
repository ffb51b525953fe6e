/*
 * Collects the five fields the "bokedee.send.data" API needs and hands them over as text
 * parameters, with ExchangePackageResponse as the reply type. bizData is URL-encoded in UTF-8 when
 * it is set, so both the getter and the sent value hold the encoded form. getTextParams checks the
 * fields one at a time and throws on the first null one. actionType starts null and has to be set,
 * while source and target start empty and pass unless they are set to null.
 */
package com.vellelia.dee.request;

import com.vellelia.dee.api.BokeDeeRequest;
import com.vellelia.dee.response.ExchangePackageResponse;
import com.vellelia.dee.util.BokeDeeHashMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ExchangePackageRequest implements BokeDeeRequest {
	
	private BokeDeeHashMap otherTextParams;
	private String actionType = null;
	private String bizData;   
	private String eventID;
	private String source ="";
	private String target ="";

	private String apiMethodName = "bokedee.send.data";

	
	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	public String getBizData() {
		return bizData;
	}

	public void setBizData(String bizData) {
		try {
			// For example, "a b&c" is stored as "a+b%26c". Passing text that is already encoded
			// encodes it a second time.
			this.bizData = URLEncoder.encode(bizData,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On failure the error is only printed, and bizData keeps its earlier value, which is
			// null if it was never set.
			e.printStackTrace();
		}
	}

	public String getEventID() {
		return eventID;
	}  

	public void setEventID(String eventID) {
		this.eventID = eventID;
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
  

	@Override
	public String getApiMethodName() {
		return apiMethodName;
	}

	@Override
	public Map<String, String> getTextParams() {
		Map<String,String> txtParams = new BokeDeeHashMap();
		// Checks run in the order bizData, eventID, target, source, actionType; the first null
		// field decides which exception is thrown.
		if(bizData!=null){
			txtParams.put("bizData",bizData);
			if(eventID!=null){
				txtParams.put("eventID",eventID);
				if(target!=null){
					txtParams.put("target",target);
					if(source!=null){
						txtParams.put("source", source);
						if(actionType!=null) {
							txtParams.put("actionType", actionType);
							if(this.otherTextParams!=null){
								// Added last, so extra params override the fixed fields of the
								// same name.
								txtParams.putAll(this.otherTextParams);
							}
							return txtParams;
						}else
							throw new RuntimeException("当前API[actionType]字段不能为空");
					}else throw new RuntimeException("当前API[source]字段不能为空");
				}else throw new RuntimeException("当前API[target]字段不能为空");
			}else throw new RuntimeException("当前API[eventID]字段不能为空");
		}else throw new RuntimeException("当前API[bizData]字段不能为空");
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
}
