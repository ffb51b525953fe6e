/*
 * Builds parameters for the "bokedee.material.send" API from an eventID plus the params the
 * attached Material supplies, topped with any extra params from putOtherTextParam. getTextParams
 * throws if eventID or material is null, checking eventID first. getResponseClass names
 * ExchangePackageResponse.
 */
package com.vellelia.dee.request;

import com.vellelia.dee.api.BokeDeeRequest;
import com.vellelia.dee.api.domain.Material;
import com.vellelia.dee.response.ExchangePackageResponse;
import com.vellelia.dee.util.BokeDeeHashMap;

import java.util.Map;

/**
 * 材料信息
 *
 */
public class MaterialSendRequest implements BokeDeeRequest {
	
	private BokeDeeHashMap otherTextParams;
	private String apiMethodName = "bokedee.material.send";
	private String eventID;
	private Material material;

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
			if(material!=null) {
				// Merged after eventID, so a material param with the same key replaces it.
				txtParams.putAll(material.getTextParams());
				if(this.otherTextParams!=null){
					txtParams.putAll(this.otherTextParams);
				}
				return txtParams;
			}else throw new RuntimeException("当前API[material]字段不能为空");
		}else throw new RuntimeException("当前API[eventID]字段不能为空");
	}

	/**
	 * Removing the key before putting replaces any earlier value. The map is created on first use,
	 * and getTextParams merges it last, so its keys override all others.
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

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}
}
