/*
 * Interceptor that opens and closes a flow run on DeeChannel channels. On a start-node channel,
 * preSend binds the channel's properties object to the current thread and installs the DEE class
 * loader as the context loader. Outside error channels, it also seeds the origin payload, a trace
 * id and any oversize warning config. It then wraps the message in a MessageProxy when the channel
 * asks for that. On the start node, afterSendCompletion sends run timing and status, plus oversize
 * data when present, to local RMI gateways, then clears the properties object. Channels that are
 * not DeeChannels pass through unchanged.
 */
package com.vellelia.dee.integration.channel.interceptor;

import com.vellelia.dee.integration.channel.DeeChannel;
import com.vellelia.dee.integration.channel.DeeNormolChannel;
import com.vellelia.dee.integration.classloader.DeeClassLoader;
import com.vellelia.dee.integration.classloader.DeeClassLoaderHelper;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.util.PropertiesObjectUtils;
import com.vellelia.dee.integration.util.SpringContextUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

public class DeeDefaultInterceptor implements ChannelInterceptor {
	protected transient Log logger = LogFactory.getLog(getClass());
	
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		Message<?> msg = message;
		if (channel instanceof DeeChannel) {
			// Setup runs only on the start-node channel. Other DeeChannels go straight to the
			// wrapping step.
			if (((DeeChannel) channel).isStartNode()) {
				// dee vm扩展属性
				PropertiesObjectUtils.setCurrentPropertiesObject(((DeeChannel) channel).getPropertiesObject());

				// The loader is registered through setCurrentClassLoader and also set as the
				// thread context loader, so lookups made through the context loader during the
				// flow use it.
				DeeClassLoader dc = DeeClassLoaderHelper.getClassLoader();
				dc.setCurrentClassLoader();
				// 更新线程的当前类加载器
				Thread.currentThread().setContextClassLoader(dc);

				// 设置dee流程内部参数
				if (!(((DeeNormolChannel) channel).getBeanName().endsWith("errorChannel"))) {
					((DeeChannel) channel).getPropertiesObject().setPropertie("origin_payload", msg.getPayload());
					((DeeChannel) channel).getPropertiesObject().setPropertie("bokedee_log_trace_id", UUID.randomUUID());
					
					//配置大报文异常处理
					Map properties = ((DeeNormolChannel) channel).getProperties();
					ServiceRuntimeInfoManage srm = SpringContextUtil.getBean(ServiceRuntimeInfoManage.class);
					// The warning config is keyed by interfaceName + serviceName +
					// "OverSettingSize". For example, interface A and service B look up
					// "ABOverSettingSize". A null result stores nothing, and properties must be
					// non-null here.
					Map om = (Map) srm.getWarningConfig().get((String) properties.get("interfaceName") + properties.get("serviceName") + "OverSettingSize");
					if (om != null) {
						((DeeChannel) channel).getPropertiesObject().setPropertie("dee_om_OverSettingSize", om);
					}
				}
				
			}
			// Wrapping applies to any DeeChannel with this flag, not only the start node. A
			// message that is already a MessageProxy is not wrapped again.
			if (((DeeChannel) channel).isPackageMessage()) {
				if ( !(msg instanceof MessageProxy)) {
					msg = new MessageProxy((Message) msg, ((DeeChannel) channel).getPropertiesObject());
				}
			}
		}

		

		return msg;

	}

	// 用于记录dee流程执行状态生成报告
	public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent,
			@Nullable Exception ex) {
			// Reporting runs only on the start-node channel, after a successful send or after a
			// failed send whose message carries bokedee_error_info. The properties object is
			// cleared at the end of this block even when feedback is skipped. A Retry_Message
			// return leaves it in place.
			if (channel instanceof DeeChannel && ((DeeChannel) channel).isStartNode() && (sent || !sent && message.getHeaders().get("bokedee_error_info") != null)) {
				if (message.getHeaders().get("Retry_Message") != null) {
					return;
				}
				
				// Feedback is skipped when dee_skip_log is set, when the payload is null, or when
				// the payload is the service-check test return value.
				if (message.getHeaders().get("dee_skip_log") == null && message.getPayload() != null && !"vellelia_dee_serviceCheck_test_return".equals(message.getPayload())) {
					//服务正确性检查的test服务
					Map properties = ((DeeNormolChannel) channel)	.getProperties();
					//服务状态反馈
					try {
						Map requestMap = new HashMap();
						long ct = System.currentTimeMillis();
						// The message must be a MessageProxy here. If no startTime was recorded it
						// is set to now, so costTime is 0. Otherwise, for example, a start of 1000
						// and an end of 1250 give a costTime of 250.
						if (((MessageProxy) message).getInboundProperty("startTime") == null) {
							((MessageProxy) message).setInboundProperty("startTime", ct);
						}
						
						requestMap.put("startTime", ((MessageProxy) message).getInboundProperty("startTime"));
						requestMap.put("endTime", ct);
						
						requestMap.put("costTime",
								(Long) requestMap.get("endTime") - (Long) requestMap.get("startTime"));
						requestMap.put("interfaceName", properties.get("interfaceName"));
						requestMap.put("serviceName", properties.get("serviceName"));
						// invokeStatue is "true" only when the send succeeded and no
						// bokedee_error_info inbound property exists.
						requestMap.put("invokeStatue", sent && ((MessageProxy) message).getInboundProperty("bokedee_error_info") == null ? "true" : "false");

						// The gateway URL is built from the rmi_port system property on localhost.
						// Any failure is logged and does not stop the oversize report or the
						// cleanup.
						RmiOutboundGateway gateway = new RmiOutboundGateway(
								"rmi://localhost:" + System.getProperty("rmi_port") + "/"
										+ "com.vellelia.dee.integration.rmiGateway." + "BokeDee_ServicesHealth_Feedback");
						Message msg = MessageBuilder.withPayload(requestMap).build();
						gateway.handleRequestMessage(msg);
					} catch (Exception e) {
						logger.error("服务状态反馈异常", e);
					}

					//大报文监控信息反馈
					if (((DeeChannel) channel).getPropertiesObject().getPropertie("dee_om_OverSettingSize_data") != null) {
						// Oversize data reuses the same startTime and goes to a separate
						// RamUsageEstimator gateway. Its failures are logged on their own.
						try {
							Map requestMap = new HashMap();

							requestMap.put("startTime", ((MessageProxy) message).getInboundProperty("startTime"));
							requestMap.put("data", ((DeeChannel) channel).getPropertiesObject().getPropertie("dee_om_OverSettingSize_data"));
							requestMap.put("interfaceName", properties.get("interfaceName"));
							requestMap.put("serviceName", properties.get("serviceName"));

							RmiOutboundGateway gateway = new RmiOutboundGateway(
									"rmi://localhost:" + System.getProperty("rmi_port") + "/"
											+ "com.vellelia.dee.integration.rmiGateway."
											+ "BokeDee_ServicesHealth_RamUsageEstimator");
							Message msg = MessageBuilder.withPayload(requestMap).build();
							gateway.handleRequestMessage(msg);
						} catch (Exception e) {
							logger.error("超大消息反馈异常", e);
						}
					}
				}

				((DeeChannel) channel).getPropertiesObject().destroyPropertie();
			}
	}
}
