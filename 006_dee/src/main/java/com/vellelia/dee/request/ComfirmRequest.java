/*
 * Builds the parameters for the "bokedee.comfirm.data" API call. getTextParams joins the event IDs
 * into one comma-separated value, adds source and the delete flag, then adds any extra params
 * stored by putOtherTextParam. Event IDs must be set and source must not be null before
 * getTextParams is called, or it throws. getResponseClass names ComfirmResponse as the reply type.
 */
package com.vellelia.dee.request;

import com.vellelia.dee.api.BokeDeeRequest;
import com.vellelia.dee.response.ComfirmResponse;
import com.vellelia.dee.util.BokeDeeHashMap;

import java.util.Map;

public class ComfirmRequest implements BokeDeeRequest {

	private BokeDeeHashMap otherTextParams;
	private String source = "";
	private boolean isDelete = false;
	private String apiMethodName = "bokedee.comfirm.data";
	private String[] eventIDs;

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
		// Null eventIDs throws; an empty array is sent as an empty string.
		if (eventIDs != null) {
			String eventIDStr = "";
			for (int i = 0;i<eventIDs.length;i++) {
				// The test is on the built string rather than the index, so {"a","b"} gives "a,b",
				// while an empty first ID adds nothing and the next ID gets no leading comma.
				if("".equals(eventIDStr)) {
				     eventIDStr+=eventIDs[i];
				}else {
					 eventIDStr+=","+eventIDs[i];
				}
			}
			txtParams.put("eventIDs", eventIDStr);
			if (source != null) {
				txtParams.put("source", source);
				txtParams.put("isDelete", Boolean.valueOf(isDelete));
				if (this.otherTextParams != null) {
					// Merged last, so extra params can overwrite eventIDs, source or isDelete.
					txtParams.putAll(this.otherTextParams);
				}
				return txtParams;
			} else
				throw new RuntimeException("当前API[source]字段不能为空");
		} else
			throw new RuntimeException("当前API[eventIDs]字段不能为空");
	}

	/**
	 * Removing first replaces any old value for the key; the map is created lazily, and
	 * getTextParams merges it into the sent parameters.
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
		return ComfirmResponse.class;
	}

	public String[] getEventIDs() {
		return eventIDs;
	}

	public void setEventIDs(String[] eventIDs) {
		this.eventIDs = eventIDs;
	}
	public static void main(String[] args) {
		String[] a = {"a","b"};
		System.out.println(a.toString());
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
}
