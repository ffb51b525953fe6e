/*
 * Tracks, per service name, whether a message is currently passing through that service's channel.
 * preSend sets the flag to true and stamps the message's startTime inbound property with the
 * current time in milliseconds, and afterSendCompletion sets the flag back to false. Callers read
 * the flags through getServiceStatus.
 */
package com.vellelia.dee.integration.channel.interceptor;

import com.vellelia.dee.integration.channel.DeeNormolChannel;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

public class ServiceCheckInterceptor implements ChannelInterceptor {
	protected transient Log logger = LogFactory.getLog(this.getClass());
	
	public Map<String, Boolean> getServiceStatus() {
		return serviceStatus;
	}


	/**
	 * ConcurrentHashMap rejects null keys, so every channel using this interceptor needs a
	 * serviceName property; for each name, the most recent preSend or completion decides the
	 * stored flag.
	 */
	private Map<String, Boolean> serviceStatus = new ConcurrentHashMap<>();

	@Override
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		//获取serviceName
		Map<String, Object> properties = ((DeeNormolChannel) channel).getProperties();
		String serviceName = (String) properties.get("serviceName");
		//在serviceStatus缓存中设置条目 （serviceName-遍历进行中标志）
		serviceStatus.put(serviceName, true);
		//在消息属性中添加遍历起始时间（毫秒）
		((MessageProxy) message).setInboundProperty("startTime", System.currentTimeMillis());
		
		return message;
	}
	
	@Override
	public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, @Nullable Exception ex) {
		//流程遍历结束，修改遍历标志
		Map<String, Object> properties = ((DeeNormolChannel) channel).getProperties();
		String serviceName = (String) properties.get("serviceName");
		// Runs whether or not the send succeeded, so the flag is cleared after failures too.
		serviceStatus.put(serviceName, false);
		
	}

}
