/*
 * A NullChannel that can add a flow log entry before it discards a message. The entry is built
 * from its properties map and the message, and is appended to the list in the bokedee_log_object
 * header. isRecodResponseFirst decides whether to write the entry, using the error-info header,
 * the mode property and the responseTextList header. buildProcessLog reduces the headers and
 * payload to strings for that entry. With no properties map set, it behaves as a plain
 * NullChannel.
 */
package com.vellelia.dee.integration.channel;

import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.integration.channel.NullChannel;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

public class DeeNullChannel extends NullChannel{

	private Map<String, Object> properties;
	
	@Override
	public boolean send(Message<?> message) {
		if (properties != null) {
			if (isRecodResponseFirst(message)) {
				Map map = buildProcessLog(message);
				// The casts mean the message has to be a MessageProxy on this path. When the error
				// flag is set, the transformer name and normal flag of the entry come from the
				// first row of responseTextList.
				boolean resp_exist_errlog = ((MessageProxy) message).getInvocationProperty("bokedee_response_error_info") != null;
				if (resp_exist_errlog) {
					List<List<String> > respText = (List<List<String> >)((MessageProxy)message).getInboundProperty("responseTextList");
					//transformer_name, normal
					map.put("Transformer_Name", respText.get(0).get(0));
					// A "true" in the second column marks the entry abnormal by setting isnormal
					// to 0. Otherwise the value from properties is kept.
					if ("true".equals(respText.get(0).get(1)))
						map.put("isnormal", 0);
				}
				// The header list is changed in place, so the new entry stays in that list after
				// the message is dropped.
				List debug_log = (List) message.getHeaders().get("bokedee_log_object");
				debug_log.add(map);
			}
		}
		
		// After any logging, the message goes to NullChannel's send.
		return super.send(message);
	}
	
	/**
	 * Four cases, split on whether the error header is present and whether mode is set. Error and
	 * no mode gives true. Error and mode uses the "true" flag in the first row of
	 * responseTextList. No error and mode gives false for a _bokedee_ transformer, else the same
	 * flag check. Neither gives true unless the name contains _bokedee_.
	 */
	private boolean isRecodResponseFirst(Message<?> message) {
		if (message.getHeaders().get("bokedee_response_error_info") != null && getProperties().get("mode") == null) {
			return true;
		}else if(message.getHeaders().get("bokedee_response_error_info") != null && getProperties().get("mode") != null) {
			List<List<String> > respText = (List<List<String> >) message.getHeaders().get("responseTextList");
			return "true".equals(respText.get(0).get(1));
		}else if(message.getHeaders().get("bokedee_response_error_info") == null && getProperties().get("mode") != null) {
			//还没有出现响应日志
			if(((String)getProperties().get("Transformer_Name")).contains("_bokedee_")) return false;
			List<List<String> > respText = (List<List<String> >)message.getHeaders().get("responseTextList");
			return  "true".equals(respText.get(0).get(1));
			
		}else{
			//还没有出现响应日志
			return !((String)getProperties().get("Transformer_Name")).contains("_bokedee_");
		}
	}
	
	public Map<String, Object> getProperties() {
        return properties;
    }
	
	/**
	 * Leaving properties null turns off all logging in send.
	 */
	public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
	
	private Map buildProcessLog(Message<?> message) {
		//id, transformer_name, normal
		String id = properties.get("id").toString();
		// These keys must all be present, because calling toString on a missing value throws.
		// isNormal must also hold integer text for the Integer.valueOf call below.
		String transformer_name = properties.get("Transformer_Name").toString();
		String isNormal = properties.get("isNormal").toString();
		String serviceName = properties.get("serviceName").toString();
		String interfaceName = properties.get("interfaceName").toString();
		
		Map process = new HashMap();
		//请求消息头
		MessageHeaders headers = message.getHeaders();
		// Each header value is stored as its string form, so the entry holds no live objects.
		final HashMap<String, Object> Inbound_Property = new HashMap<>();
		Iterator<String> hit = headers.keySet().iterator();
		String key, value;
		while (hit.hasNext()) {
			key = hit.next();
			value = headers.get(key).toString();	
			Inbound_Property.put(key, value);
		}
		
		Object otto = message.getPayload();
		String payloadType, payloadContent = null;
		if (otto == null) {
			payloadType =  "null";
		}else{
			payloadType = otto.getClass().getName();
			// Lists and maps go to JSON, except a map holding an InputStream or OutputStream
			// value, which uses toString. Only map values are checked, so a list always goes to
			// JSON.
			if (otto instanceof List || otto instanceof Map) {
				boolean isStream = false;
				if (otto instanceof Map) {
					Map mp = (Map)otto;
					Object key1, value1;
					Set set = mp.keySet();
					Iterator iterator = set.iterator();
					while (iterator.hasNext()) {
						key1 = iterator.next();
						value1 = mp.get(key1);
						if ( value1 instanceof InputStream || value1 instanceof OutputStream) {
							isStream = true;
							break;
						}
					}
				}
				if (isStream) {
					payloadContent = otto.toString();
				}else{
					payloadContent = JSONUtil.toJson(otto);
				}
			}else{
				payloadContent = otto.toString();
			}
		}
		// bkUniqueId is the message id from the headers, kept apart from the id taken from
		// properties.
		String bkUniqueId = headers.getId().toString();
		Date date = new Date();
		// Local time to the millisecond. A new formatter is created on each call.
		SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");	
	    String Process_DateTime = simpleDateFormat2.format(date);
		process.put("Process_DateTime", Process_DateTime);
		process.put("bkUniqueId", bkUniqueId);
		process.put("Transformer_Name", transformer_name);
		process.put("Inbound_Property", Inbound_Property);
		process.put("Payload_Content", payloadContent);
		process.put("Payload_Type", payloadType);
		process.put("serviceName", serviceName);
		process.put("interfaceName", interfaceName);
		// The text "1" becomes the Integer 1 here. The send path may then overwrite it with 0.
		process.put("isnormal", Integer.valueOf(isNormal));
		process.put("id", id);
		
		return process;
	}
}
