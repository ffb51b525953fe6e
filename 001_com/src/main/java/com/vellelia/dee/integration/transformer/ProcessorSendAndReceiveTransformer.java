/*
 * Settles the incoming message through each mechanism its headers carry: an AMQP channel ack, a
 * Kafka Acknowledgment, a Spring Integration acknowledgment callback, and a nack of an original
 * AMQP message kept under originalHeaders. Then, when needCall is set, it forwards the payload to
 * sendChannel, returning either the reply payload or a fixed success text. Without needCall the
 * payload passes through unchanged. With catchException a send failure becomes the return value,
 * and it may also be written as a serialized runtime log file through recordRuntimeExceptionLog.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.util.PropertiesObjectUtils;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.himalaya.util.reflect.ReflectUtil;
import com.rabbitmq.client.Channel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;

/**
 * 先确认已收到的消息,再按配置把消息体发送到sendChannel,需要时接收并返回回复结果。<br>
 * 属性: needCall、needReceive、sendChannel、interfaceName、serviceName、catchException、responseTextList
 */
public class ProcessorSendAndReceiveTransformer implements DeeTransformer {

	protected final Log logger = LogFactory.getLog(this.getClass());

	/**
	 * <p>
	 * needCall: 不为空时把消息体发送到sendChannel,否则直接返回原消息体
	 * <p>
	 */
	@SuppressWarnings("unchecked")
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

		// amqp 确认
		if (message.getHeaders().get("amqp_channel") != null
				&& message.getHeaders().get("amqp_deliveryTag") != null) {
			Channel amqp_channel = (Channel) message.getHeaders().get("amqp_channel");
			Long amqp_deliveryTag = (Long) message.getHeaders().get("amqp_deliveryTag");
			// With multiple set to false, only this one delivery tag is acknowledged.
			amqp_channel.basicAck(amqp_deliveryTag, false);
		}

		// kafka 确认消息已经被消费
		if (message.getHeaders().get("kafka_acknowledgment") != null) {
			((Acknowledgment) message.getHeaders().get("kafka_acknowledgment")).acknowledge();
		}

		// 通过确认回调确认消息已经被消费
		if (message.getHeaders().get("acknowledgmentCallback") != null) {
			// Reads the callback from the acknowledgmentCallback header and marks the message as
			// processed.
			StaticMessageHeaderAccessor.getAcknowledgment(message).acknowledge();
		}

		// 原始amqp消息拒收,首次投递时重新入队
		if (message.getHeaders().get("originalHeaders") != null) {
			MessageHeaders originalHeaders = (MessageHeaders) message.getHeaders()
					.get("originalHeaders");
			Object amqp_channel = originalHeaders.get("amqp_channel");
			Object amqp_deliveryTag = originalHeaders.get("amqp_deliveryTag");
			// Requeue is the negation of amqp_redelivered. A first delivery is put back on the
			// queue; an already redelivered one is not.
			if (amqp_channel != null && amqp_deliveryTag != null) {
				((Channel) amqp_channel).basicNack((Long) amqp_deliveryTag, false,
						!(Boolean) originalHeaders.get("amqp_redelivered"));

			}
		}
		// 需要调用
		String needCall = (String) properties.get("needCall");
		// The cast unboxes the value, so catchException must be present even when needCall is
		// absent.
		boolean catchException = (boolean) properties.get("catchException");
		Object returnObject = "";
		if(properties.get("responseTextList") != null){
			// Stores the value returned by ReflectUtil.duplicateObject, not the configured object
			// itself, as an inbound property.
			message.setInboundProperty("responseTextList", ReflectUtil.duplicateObject(properties.get("responseTextList")));	
		}
		if (needCall != null) {
			// 需要反馈结果
			boolean needReceive = (boolean) properties.get("needReceive");
			String interfaceName = (String) properties.get("interfaceName");
			String serviceName = (String) properties.get("serviceName");
			MessageChannel sendChannel = (MessageChannel) properties.get("sendChannel");
			try {
				MessagingTemplate template = new MessagingTemplate();
				// 查看是否需要回复结果
				if (needReceive) {
					// The outgoing message is built from the payload alone, so the incoming
					// headers are not forwarded.
					Message<?> reply = template.sendAndReceive(sendChannel,
							MessageBuilder.withPayload(message.getPayload()).build());
					returnObject = reply.getPayload();
				} else {
					template.send(sendChannel, MessageBuilder.withPayload(message.getPayload()).build());
					returnObject = "执行成功!";
				}
			} catch (Exception e) {
				if (!catchException) {
					throw new RuntimeException(e);
				} else {
					// The file log is written only when no bokedee_error_info header exists.
					// Otherwise the exception is just logged.
					if (message.getHeaders().get("bokedee_error_info") == null) {
						message.setInboundProperty("bokedee_response_error_info", true);
						recordRuntimeExceptionLog(message, e, interfaceName, serviceName);
					} else {
						logger.error(e);
					}
					// The exception message becomes the transformer's result instead of the reply
					// payload.
					returnObject = e.getMessage();
				}
			}
			return returnObject;
		} else {
			return message.getPayload();
		}
	}

	/**
	 * Writes to <runtimeLog
	 * property>/<interfaceName>/<serviceName>/<yyyyMMdd>/<yyyyMMddHHmmss>-<message id>.xml in
	 * append mode. Despite the .xml name, the bytes are the Java serialization of errorMap.
	 * Failures while writing are logged, not thrown.
	 */
	private void recordRuntimeExceptionLog(MessageProxy message, final Exception errorInfo, String interfaceName,
			String serviceName) {
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s = dateFormat.format(date).toString();
		StringBuffer msgsb = new StringBuffer();
		getStackTrace(msgsb, errorInfo);
		logger.error("[" + s + "]:" + msgsb.toString()
				+ "\r\n******************************END******************************\r\n", errorInfo);
		String errorLog = "[" + s + "]:" + msgsb.toString()
				+ "\r\n******************************END******************************\r\n";

		String errorLogPath = System.getProperty("bokedee.logpath.runtimeLog") + "/" + interfaceName + "/"
				+ serviceName + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date());

		String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + '-' + message.getHeaders().get("id") + ".xml";
		// 写入磁盘
		OutputStream fos = null;
		try {
			File file = FileUtils.createFile(errorLogPath + "/" + fileName);
			fos = new FileOutputStream(file, true);
			Object origin_payload = PropertiesObjectUtils.getCurrentPropertiesObject()
					.getPropertie("origin_payload");
			List<Map<String, Object>> logObject = (List<Map<String, Object>>) PropertiesObjectUtils
					.getCurrentPropertiesObject().getPropertie("bokedee_log_object");
			Map<String, Object> errorMap = new HashMap<>();
			errorMap.put("errorMsg", errorLog);
			errorMap.put("origin_payload", origin_payload == null ? "" : origin_payload);
			errorMap.put("bokedee_log_trace_id", message.getHeaders().get("bokedee_log_trace_id"));
			errorMap.put("retrySuccess", 1);
			// Entries from bokedee_log_object whose keys start with "key" are copied as strings,
			// and only when an origin_payload exists.
			if (origin_payload != null) {
				for (Map<String, Object> stringObjectMap : logObject) {
					for (String str : stringObjectMap.keySet()) {
						if (str.startsWith("key")) {
							errorMap.put(str, stringObjectMap.get(str).toString());
						}
					}
				}
			}
			fos.write(serializeToByteArray(errorMap));	
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Uses Java object serialization, so obj and everything it holds must be Serializable or
	 * writeObject throws.
	 */
	public static byte[] serializeToByteArray(Object obj) throws Exception {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
			try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
				out.writeObject(obj);
				return baos.toByteArray();
			}
		}
	}

	/**
	 * 把异常及其各级cause的信息依次追加到message中
	 */
	public String getStackTrace(StringBuffer message, Throwable e) {
		message.append(e.getMessage());
		if (e.getCause() != null) {
			message.append("\r\n");
			message.append("-------------------------------exception split-------------------------------");
			message.append("\r\n");
			return getStackTrace(message, e.getCause());
		} else {
			return e.getMessage();
		}
	}

}
