/*
 * Holds one import message's text, type, records and source data, and copies every value set
 * through a setter into messageMap under the matching key. Callers can therefore read the bean
 * either through its getters or as a single map. Subclasses add their own "level" entry to the
 * same map, and the error and warn beans add an "exception" entry. The processed flag is the one
 * field that never reaches the map.
 */
package com.vellelia.dee.mule.dataimport.msgbean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractMessageBean implements Serializable{
	private static final long serialVersionUID = 2445018025946460285L;

	public static final String SYSTEM_MESSAGE_TYPE = "SYSTEM";
	public static final String BUSINESS_MESSAGE_TYPE = "BUSINESS";
	
	/**
	 * Keys appear only when a setter or subclass constructor writes them, so a field that was
	 * never set has no key at all rather than a null entry.
	 */
	protected Map<String, Object> messageMap = new HashMap<String, Object>();
	
	//detail message information
	private String detailMessage;
	
	private String message;

	private Map currentRecord;
	
	private List<Map<String, Object>> parentRecords;
	
	private Object sourceData;
	
	private String messageType;
	
	/**
	 * Unlike the other fields, setProcessed does not write this value into messageMap, so it can
	 * only be read through isProcessed.
	 */
	private boolean processed = false;
	
	public Map getCurrentRecord() {
		return currentRecord;
	}

	public void setCurrentRecord(Map currentRecord) {
		this.currentRecord = currentRecord;
		messageMap.put("currentRecord", currentRecord);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
		messageMap.put("message", message);
	}

	public Object getSourceData() {
		return sourceData;
	}

	public void setSourceData(Object sourceData) {
		this.sourceData = sourceData;
		messageMap.put("sourceData", sourceData);
	}

	public List<Map<String, Object>> getParentRecords() {
		return parentRecords;
	}

	public void setParentRecords(List<Map<String, Object>> parentRecords) {
		this.parentRecords = parentRecords;
		messageMap.put("parentRecords", parentRecords);
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
		messageMap.put("messageType", messageType);
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
		messageMap.put("detailMessage", detailMessage);
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	/**
	 * Returns the backing map itself, so the caller sees later setter calls and any change the
	 * caller makes shows up in this bean's map.
	 */
	public Map<String, Object> getMessageMap() {
		return messageMap;
	}

}
