/*
 * Converts a message payload to or from JSON through JSONUtil, choosing the direction from a flag.
 * With direction true, the payload object is serialized to a JSON string. Otherwise a String, byte
 * array or InputStream is decoded with the configured encoding and parsed into a Map, or into a
 * List when toMap is false. The result replaces the payload and the same message is returned.
 */
package com.vellelia.dee.mule.util.transformer;

import com.vellelia.dee.mule.util.json.JSONUtil;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

/**
 * 用途：
 * json 序列化 
 */
public class JsonTransformer extends AbstractMessageTransformer {

	/**
	 * True serializes to JSON; false parses JSON back into a collection.
	 */
	private boolean direction = true;
	/**
	 * Read only when parsing: true yields a Map, false a List.
	 */
	private boolean toMap = true;
	private String encoding = "UTF-8";

	@SuppressWarnings("unchecked")
	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		Object payLoad = message.getPayload();
		// Both Mule's NullPayload marker and a plain null are rejected before any conversion.
		if (payLoad instanceof NullPayload || payLoad == null) {
			throw new TransformerException(MessageFactory.createStaticMessage("当前消息Payload内容为空"));
		}
		try {
			if (direction) {
				String jsonPayLoad = JSONUtil.toJson(payLoad);
				message.setPayload(jsonPayLoad);
			} else {
				Object obj = null;
				if (payLoad instanceof InputStream) {
					// The stream is read fully into a string using the configured encoding field,
					// not the outputEncoding argument.
					String jsonStr = IOUtils.toString((InputStream) payLoad, encoding);
					obj = fromJsonToObject(jsonStr, toMap);
				} else if (payLoad instanceof byte[]) {
					String jsonStr = new String((byte[]) payLoad, encoding);
					obj = fromJsonToObject(jsonStr, toMap);
				} else if (payLoad instanceof String) {
					obj = fromJsonToObject((String) payLoad, toMap);
				} else {
					throw new TransformerException(MessageFactory.createStaticMessage("当前transformer[" + this.getName() + "]只支持数据类型为[String],[InputStream]或者[byte数组]的数据，不支持数据类型为[" + payLoad.getClass().getName() + "]"));
				}
				message.setPayload(obj);
			}
		} catch (Exception e) {
			// Every failure in the try block, including the unsupported-type exception thrown
			// above, is reported with this one static message, and the cause is not attached.
			throw new TransformerException(MessageFactory.createStaticMessage("json序列化异常!!!"));
		}
		return message;
	}

	/**
	 * Delegates to JSONUtil, returning a Map when toMap is true and a raw List otherwise.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object fromJsonToObject(String jsonStr, boolean toMap) {
		if (toMap) {
			Map map = JSONUtil.fromJsonToMap(jsonStr);
			return map;
		} else {
			List list = JSONUtil.fromJson(jsonStr, List.class);
			return list;
		}
	}

	public boolean isDirection() {
		return direction;
	}

	public void setDirection(boolean direction) {
		this.direction = direction;
	}

	public boolean isToMap() {
		return toMap;
	}

	public void setToMap(boolean toMap) {
		this.toMap = toMap;
	}

	/**
	 * Returns the same field used above to decode byte arrays and streams.
	 */
	@Override
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

}
