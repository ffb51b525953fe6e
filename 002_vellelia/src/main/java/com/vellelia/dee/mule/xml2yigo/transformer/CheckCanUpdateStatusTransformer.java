/*
 * Blocks an update when any row's current status is outside an allowed list. The List-of-Map
 * payload is saved in an inbound property, then rows are scanned in order. The first row whose
 * status field is present but not listed stops the scan, clears the payload, records a message in
 * xml2yigo_empty_message and throws. A null payload passes through unchecked.
 */
package com.vellelia.dee.mule.xml2yigo.transformer;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

/**
 * XML2yigo待更新的单据的当前状态选项
 */
public class CheckCanUpdateStatusTransformer extends AbstractMessageTransformer {

	/**
	 * Comma-separated allowed status values, trimmed before comparing.
	 */
	private String statusCanUpdate;
	/**
	 * XStream text of the list of key field names used in the error message.
	 */
	private String primaryKeys;

	@SuppressWarnings("unchecked")
	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		// 判断数据是否为空
		Object payload = message.getPayload();
		if (payload == null || payload instanceof NullPayload) {
			return message;
		}

		// 判断数据类型
		if (!(payload instanceof List)) {
			throw new TransformerException(MessageFactory.createStaticMessage("[" + this.getName() + " transformer] 不支持消息类型 [" + payload.getClass() + "]"));
		}

		((DefaultMuleMessage) message).setInboundProperty("bokedee_exception_store_payload_content", message.getPayload());
		
		List<String> priKeys = (List<String>) ObjectEncodingHelper.fromXStream(primaryKeys);
		boolean canNotUpdate = false;
		// Collects key=value pairs from every row scanned so far, not only the failing one: with
		// key "id", failing on row 2 gives "id=1,id=2".
		String keyFieldValue = "";
		String billStatus = null;
		List payloadList = (List) payload;
		for (int i = 0; i < payloadList.size(); i++) {
			Map map = (Map) payloadList.get(i);
			for (String priKey : priKeys) {
				if (keyFieldValue.equals("")) {
					keyFieldValue += priKey + "=" + map.get(priKey);
				} else {
					keyFieldValue += "," + priKey + "=" + map.get(priKey);
				}
			}
			// A missing status counts as updatable.
			Object status = map.get("bokedee_xml2yigo_currentstatus");
			boolean canUpdate = false;
			if (status != null) {
				// String.valueOf lets a numeric status match: with "10, 20" configured, Integer 20
				// becomes "20" and matches the trimmed entry.
				String statusStr = String.valueOf(status);
				String[] statusArray = statusCanUpdate.split(",");
				for (int j = 0; j < statusArray.length; j++) {
					if (statusArray[j].trim().equals(statusStr)) {
						canUpdate = true;
						break;
					}
				}
			} else {
				canUpdate = true;
			}
			if (!canUpdate) {
				canNotUpdate = true;
				billStatus = String.valueOf(status);
				break;
			}

		}
		if (canNotUpdate) {
			// The payload is cleared before the property is set and the exception thrown.
			message.setPayload(null);
			((DefaultMuleMessage) message).setInboundProperty("xml2yigo_empty_message", "单据[" + keyFieldValue + "]" + "的状态为[" + billStatus + "]无法更新");
			throw new TransformerException(MessageFactory.createStaticMessage("单据[" + keyFieldValue + "]" + "的状态为[" + billStatus + "]无法更新"));
		}

		return message;

	}

	public String getStatusCanUpdate() {
		return statusCanUpdate;
	}

	public void setStatusCanUpdate(String statusCanUpdate) {
		this.statusCanUpdate = statusCanUpdate;
	}

	public String getPrimaryKeys() {
		return primaryKeys;
	}

	public void setPrimaryKeys(String primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

}
