package com.vellelia.dee.api.domain;

import com.vellelia.dee.api.BokeDeeObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * One package handed out by the exchange centre: what a sender posted with bokedee.send.data.
 */
public class ReceivePackage extends BokeDeeObject {

	private static final long serialVersionUID = 1L;

	private String eventID;

	private String source;

	private String actionType;

	private String bizData;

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

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getBizData() {
		return bizData;
	}

	/**
	 * bizData comes back URL-encoded, as ExchangePackageRequest.setBizData sent it.
	 */
	public void setBizData(String bizData) throws UnsupportedEncodingException {
		this.bizData = bizData == null ? null : URLDecoder.decode(bizData, "UTF-8");
	}
}
