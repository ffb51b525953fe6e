package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.util.List;
import java.util.Map;

/**
 * Checks that each bill of the payload (a list of maps) may still be updated: its current status in
 * the ERP, looked up before into "bokedee_xml2yigo_currentstatus", must be one of statusCanUpdate
 * (comma-separated), or absent (a new bill). Otherwise the flow stops with the bill's keys
 * (primaryKeys: the XStream form of their names) and its status.
 */
public class CheckCanUpdateStatusTransformer implements DeeTransformer {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		Object payload = message.getPayload();
		if (payload == null) {
			return null;
		}
		if (!(payload instanceof List)) {
			throw new RuntimeException("[" + properties.get("transformerName") + " transformer] 不支持消息类型 ["
					+ payload.getClass() + "]");
		}
		message.setInboundProperty("bokedee_exception_store_payload_content", payload);

		String statusCanUpdate = (String) properties.get("statusCanUpdate");
		List<String> priKeys = (List<String>) ObjectEncodingHelper.fromXStream((String) properties.get("primaryKeys"));
		for (Object o : (List) payload) {
			Map map = (Map) o;
			String keyFieldValue = "";
			for (String priKey : priKeys) {
				keyFieldValue += (keyFieldValue.equals("") ? "" : ",") + priKey + "=" + map.get(priKey);
			}
			Object status = map.get("bokedee_xml2yigo_currentstatus");
			boolean canUpdate = status == null;
			for (String s : status == null ? new String[0] : statusCanUpdate.split(",")) {
				canUpdate |= s.trim().equals(String.valueOf(status));
			}
			if (!canUpdate) {
				String msg = "单据[" + keyFieldValue + "]" + "的状态为[" + status + "]无法更新";
				message.setInboundProperty("xml2yigo_empty_message", msg);
				throw new RuntimeException(msg);
			}
		}
		return payload;
	}
}
