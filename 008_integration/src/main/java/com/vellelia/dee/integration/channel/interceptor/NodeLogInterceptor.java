/*
 * Records a processing log for each message as it moves through channels. preSend picks a
 * recording rule from the channel's mode and log settings and, when that rule holds, appends an
 * entry built by buildProcessLog to a list stored under bokedee_log_object. Entries are kept
 * unique by their id. afterSendCompletion runs on the start node: it renames, flags and annotates
 * that list and hands it to the NodeLog writer.
 */
package com.vellelia.dee.integration.channel.interceptor;

import com.vellelia.dee.integration.channel.DeeChannel;
import com.vellelia.dee.integration.channel.DeeNormolChannel;
import com.vellelia.dee.integration.channel.interceptor.log.NodeLog;
import com.vellelia.dee.integration.transformer.expression.ExpressionManager;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.util.RamUsageEstimator;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.ChannelInterceptor;

public class NodeLogInterceptor implements ChannelInterceptor {

	/**
	 * Writer that receives the finished list in afterSendCompletion; it is set through
	 * setNodeLogOperate and must be present before a start node completes a send.
	 */
	private NodeLog nodeLog;
	public NodeLog getNodeLogOperate() {
		return nodeLog;
	}

	public void setNodeLogOperate(NodeLog nodeLogOperate) {
		this.nodeLog = nodeLogOperate;
	}

	@Override
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		// Messages carrying the dee_skip_log header pass through untouched: responseTextList is
		// not pruned and no entry is built.
		if (message.getHeaders().get("dee_skip_log") == null) {
			boolean isRecod = ((DeeChannel) channel).isRecod();
			// Each responseTextList entry is a list whose element 0 is a transformer name and
			// element 1 a flag read by isRecodResponseFirst; when no response error is flagged,
			// entries naming this channel's transformer are removed.
			if (((MessageProxy) message).getInboundProperty("responseTextList") != null
					&& ((List<List<String>>) ((MessageProxy) message).getInboundProperty("responseTextList")).size() > 0
					&& (((MessageProxy) message).getInvocationProperty("bokedee_response_error_info") == null
							|| !(Boolean) (((MessageProxy) message).getInvocationProperty("bokedee_response_error_info")))) {
				for (int i = 0; i < ((List<List<String>>) ((MessageProxy) message)
						.getInboundProperty("responseTextList")).size(); i++) {
					if (((DeeChannel) channel).getProperties().get("Transformer_Name")
							.equals(((List<List<String>>) ((MessageProxy) message)
									.getInboundProperty("responseTextList")).get(i).get(0))) {
						((List<List<String>>) ((MessageProxy) message).getInboundProperty("responseTextList"))
								.remove(i);
					}
				}
			}
			// isDebugOrRun chooses the recording rule from the channel's mode property; an entry
			// is built only when it returns true.
			if (isDebugOrRun(message, channel, isRecod)) {
				List debug_log = (List) ((MessageProxy) message).getInboundProperty("bokedee_log_object");
				Map log = buildProcessLog(message, channel);
				// If a response error is flagged true, the entry is marked abnormal and takes the
				// first responseTextList name.
				if (Boolean.TRUE.equals(((MessageProxy) message).getInvocationProperty("bokedee_response_error_info"))) {
					log.put("isnormal", 0);
					log.put("Transformer_Name", ((List<List<String>>) ((MessageProxy) message)
							.getInboundProperty("responseTextList")).get(0).get(0));
				}
				// With no list yet, a new one is stored in the channel's properties object, the
				// status "1" is set as an inbound property, and the entry is added without a
				// duplicate check.
				if (debug_log == null) {
					debug_log = new ArrayList<>();
					((DeeChannel) channel).getPropertiesObject().setPropertie("bokedee_log_object", debug_log);
					((MessageProxy) message).setInboundProperty("bokedee_debuglog_status", "1");
					debug_log.add(log);
				} else {
					// Later entries are appended only when no entry with the same id is already in
					// the list, so a repeated id is logged once.
					boolean isLog = checkLog(debug_log, log);
					if (isLog) {
						debug_log.add(log);
					}
				}
			}
		}
		return message;
	}

	/**
	 * No mode uses the channel's isRecod flag; a mode ending in "_Responese" uses logMark; one
	 * ending in "_Responese2" uses isRecod again; any other mode defers to the first
	 * responseTextList entry. "X_Responese2" does not end with "_Responese", so the first test
	 * does not capture it.
	 */
	private boolean isDebugOrRun(Message<?> message, MessageChannel channel, boolean isRecod) {
		if (((DeeNormolChannel) channel).getProperties().get("mode") == null) {
			return isRecod;
		} else if (((String) ((DeeNormolChannel) channel).getProperties().get("mode")).endsWith("_Responese")) {
			return isRecodNormalOrException(message, channel);
		} else if (((String) ((DeeNormolChannel) channel).getProperties().get("mode")).endsWith("_Responese2")) {
			return isRecod;
		} else {
			return isRecodResponseFirst(message);
		}

	}

	/**
	 * Returns true only when responseTextList has an entry and element 1 of the first entry equals
	 * "true"; a missing or empty list yields false.
	 */
	private boolean isRecodResponseFirst(Message<?> message) {
		if (((MessageProxy) message).getInboundProperty("responseTextList") != null
				&& ((List<List<String>>) ((MessageProxy) message).getInboundProperty("responseTextList")).size() > 0) {
			return "true".equals(((List<List<String>>) ((MessageProxy) message).getInboundProperty("responseTextList"))
					.get(0).get(1));
		} else

			return false;
	}

	/**
	 * logMark "0" records nothing, "1" records only when bokedee_error_info is absent, "2" only
	 * when it is present, and any other value, or none, records always. E.g. logMark "2" with no
	 * error returns false.
	 */
	private boolean isRecodNormalOrException(Message<?> message, MessageChannel channel) {
		if ("0".equals(((DeeChannel) channel).getProperties().get("logMark")))
			return false;
		else if ("1".equals(((DeeChannel) channel).getProperties().get("logMark"))
				&& ((MessageProxy) message).getInvocationProperty("bokedee_error_info") != null)
			return false;
		else if ("2".equals(((DeeChannel) channel).getProperties().get("logMark"))
				&& ((MessageProxy) message).getInvocationProperty("bokedee_error_info") == null)
			return false;

		else
			return true;

	}

	/**
	 * Collects every existing entry's id and reports whether the new id is absent; an empty list
	 * gives true, and ids are compared with equals.
	 */
	private boolean checkLog(List debug_log, Map log) {
		ArrayList<Object> ids = new ArrayList<>();
		for (int i = 0; i < debug_log.size(); i++) {
			ids.add(((Map) debug_log.get(i)).get("id"));
		}
		return !ids.contains(log.get("id"));
	}

	@Override
	public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, @Nullable Exception ex) {
		// Finalization runs only on the start node, only when the send succeeded or failed with
		// bokedee_error_info set, and only without dee_skip_log.
		if (((DeeChannel) channel).isStartNode() && (sent || (!sent && message.getHeaders().get("bokedee_error_info")!= null)) && (message.getHeaders().get("dee_skip_log") == null)) {
			//如果是用于服务检测的消息signal，则直接返回，不记录加工日志。
			if (message.getPayload()!=null && (message.getPayload() instanceof String) && "vellelia_dee_serviceCheck_test_return".equals((String) message.getPayload())) {
				return;
			}
			// A message with a Retry_Message header writes no log.
			if(message.getHeaders().get("Retry_Message") != null)
				return;
			// A start node with no log list writes nothing. An empty list fails
			// later at get(0).
			List debug_log = (List) ((MessageProxy) message).getInboundProperty("bokedee_log_object");
			if (debug_log == null)
				return;
			// Only the first entry whose name contains "_bokedee_" is renamed: to the part before
			// the marker without error info, to the part after it with error info. E.g.
			// "A_bokedee_B" becomes "A" or "B".
			for (int i = 0; i < debug_log.size(); i++) {
				if (((Map) debug_log.get(i)).get("Transformer_Name").toString().contains("_bokedee_")) {

					((Map) debug_log.get(i)).put("Transformer_Name",
							message.getHeaders().get("bokedee_error_info") == null
									? ((Map) debug_log.get(i)).get("Transformer_Name").toString().split("_bokedee_")[0]
									: ((Map) debug_log.get(i)).get("Transformer_Name").toString().split("_bokedee_")[1]);
					break;
				}
			}
			// On error, the first entry already marked isnormal 0 and every entry after it are
			// marked abnormal. E.g. flags [1,0,1] become [1,0,0]. If no entry is marked,
			// responseStartPoint stays 0 and the whole list becomes abnormal.
			if (message.getHeaders().get("bokedee_error_info") != null) {
				int responseStartPoint = 0;
				for (int i = 0; i < debug_log.size(); i++) {
					if (0 == ((Integer) ((Map) debug_log.get(i)).get("isnormal"))) {
						responseStartPoint = i;
						break;
					}
				}
				for (int i = responseStartPoint; i < debug_log.size(); i++) {
					((Map) debug_log.get(i)).put("isnormal", 0);
				}
			}
			//添加接口ID、服务ID到第一条日志中
			Map<String, Object> properties = ((DeeChannel) channel).getProperties();
			String interfaceId = (String) properties.get("interfaceId");
			String serviceId = (String) properties.get("serviceId");
			// Interface id, service id and the debug-log status are written only into entry 0.
			Map map = (Map) debug_log.get(0);
			map.put("interfaceId", interfaceId);
			map.put("serviceId", serviceId);
			map.put("bokedee_debuglog_status", message.getHeaders().get("bokedee_debuglog_status"));
			// interfaceStatus is set to "false" when either the error or the response error header
			// is present; otherwise it stays unset.
			if (message.getHeaders().get("bokedee_error_info") != null || message.getHeaders().get("bokedee_response_error_info") != null) {
				((Map) debug_log.get(0)).put("interfaceStatus", "false");
			}
			nodeLog.writeLog(debug_log);
		}
	}

	/**
	 * Each of id, Transformer_Name, isNormal, serviceName and interfaceName must be present in the
	 * channel properties, since each is read with toString, and isNormal must parse as an integer.
	 */
	private Map buildProcessLog(Message<?> message, MessageChannel channel) {
		Map<String, Object> properties = ((DeeNormolChannel) channel).getProperties();
		String id = properties.get("id").toString();
		String transformer_name = properties.get("Transformer_Name").toString();
		String isNormal = properties.get("isNormal").toString();
		String serviceName = properties.get("serviceName").toString();
		String interfaceName = properties.get("interfaceName").toString();

		Object Object_extends = properties.get("extends");
		Map log = new HashMap();

		MessageHeaders headers = message.getHeaders();
		HashMap<String, Object> Inbound_Property = new HashMap<String, Object>();
		// copy the message headers
		for (String key : headers.keySet()) {
			// bokedee_log_object is left out so an entry does not hold the log list it is stored
			// in; every other header is kept as its string form.
			if (!"bokedee_log_object".equals(key)) {
				Inbound_Property.put(key, headers.get(key).toString());
			}
		}

		Object payload = message.getPayload();
		String temp_payload = null;
		String Payload_Type = null;
		if (payload == null) {
			Payload_Type = "null";
		} else {
			Payload_Type = payload.getClass().getName();
			// Lists and maps are stored as JSON, except a map with an InputStream or OutputStream
			// value, which falls back to toString; the scan stops at the first stream. Other
			// payloads use toString, and a null payload leaves the content null with type "null".
			if ((payload instanceof java.util.List) || (payload instanceof java.util.Map)) {
				boolean isIo = false;
				if (payload instanceof java.util.Map) {
					Map tempPayload = (Map) payload;
					Set s = tempPayload.keySet();
					Iterator iter = s.iterator();
					while (iter.hasNext()) {
						Object key = iter.next();
						Object value = tempPayload.get(key);
						if (value instanceof InputStream) {
							isIo = true;
							break;
						} else if (value instanceof OutputStream) {
							isIo = true;
							break;
						}

					}
				}

				if (isIo)
					temp_payload = payload.toString();
				else
					temp_payload = JSONUtil.toJson(payload);
			} else {
				temp_payload = payload.toString();
			}
		}
		String bkUniqueId = (headers.getId() == null) ? "" : headers.getId().toString();
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String Process_DateTime = dateFormat.format(date);

		log.put("Process_DateTime", Process_DateTime);
		log.put("bkUniqueId", bkUniqueId);
		log.put("Transformer_Name", transformer_name);
		log.put("Inbound_Property", Inbound_Property);

		// Content whose estimated size exceeds 5*1024*1024 = 5,242,880 bytes is replaced by a
		// fixed notice rather than kept.
		log.put("Payload_Content",
				RamUsageEstimator.sizeOf(temp_payload) > 5*1024*1024 ? "消息过大,放弃保存" : temp_payload);
		log.put("Payload_Type", Payload_Type);
		
		log.put("serviceName", serviceName);
		log.put("interfaceName", interfaceName);
		log.put("isnormal", Integer.valueOf(isNormal));
		log.put("id", id);
		// extends is a JSON map from field name to expression. Each expression is evaluated
		// against the payload and stored under its name, only when no error info header is
		// present. A failed evaluation stores the exception's cause, and a null result stores the
		// string "null".
		if (Object_extends != null && message.getHeaders().get("bokedee_error_info") == null) {
			Map<String, String> origin = JSONUtil.fromJsonToMap(Object_extends.toString());
			for (String key : origin.keySet()) {
				Object result = null;
				try {
					result = ExpressionManager.getInstance().evaluate(origin.get(key), payload, "UTF-8");
				} catch (Exception e) {
					result = e.getCause();
				}
				log.put(key, result == null ? "null" : result);
			}
		}

		return log;
	}
}
