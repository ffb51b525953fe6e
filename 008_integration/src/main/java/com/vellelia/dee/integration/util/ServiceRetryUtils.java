/*
 * Re-sends a logged message through the running service it came from and records the outcome.
 * serviceRetry finds the interface's Spring context and optionally checks the endpoint. It then
 * sends via sendMessage, inside a transaction for polling services that have a transaction
 * manager. Next it writes node logs through writeLog and reports health through servicesHealth.
 * Last, it stores the retry count, result and success flag either in the exception log table or
 * back into the serialized log file. retryInfo is both input and output: the retry fields are
 * added to it before it is returned as JSON.
 */
package com.vellelia.dee.integration.util;

import com.vellelia.dee.integration.channel.interceptor.log.NodeLog;
import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.monitor.util.ServiceStatusCheckUtils;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class ServiceRetryUtils {

	private static Log logger = LogFactory.getLog(ServiceRetryUtils.class);
	
	/**
	 * The six placeholders are filled in order with retry person, count, result as a BLOB, time,
	 * success flag, and the trace id selecting the row.
	 */
	private static String update = "update bokedee_runtimeexceptionlog set retryperson=?,retryfrequency=?,retryresult=?,retrytime=?,retrySuccess=? where bokedee_log_trace_id=?";

	/**
	 * Rebuilds the path as root/interfaceName/text/date/fileName, then overwrites that file with
	 * object_data after copying the five retry fields into it; any error is only logged.
	 */
	private static void rewriteRetryMessage(Map map){
		String interfaceName = (String) map.get("interfaceName");
		String logPath = DeployConstant.LOG_RUNTIMELOG_PATH + '/' + interfaceName + '/' + map.get("text") + '/' + map.get("date") + '/' + map.get("fileName");
		if (!isInLogDirectory(logPath)) {
			logger.error(logPath + "不在运行日志目录下!");
			return;
		}
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(logPath))) {
			Map om = (Map)map.get("object_data");
			om.put("retryPerson", map.get("retryPerson"));
			om.put("retryTime", map.get("retryTime"));
			om.put("retryFrequency", map.get("retryFrequency"));
			om.put("retryResult", map.get("retryResult"));
			om.put("retrySuccess", map.get("retrySuccess"));
			oos.writeObject(om);
		} catch (Exception e) {
			logger.error(logPath+"payload反序列化异常!",e);
		}
	}

	private static boolean isInLogDirectory(String logPath) {
		try {
			// Canonical paths resolve .. segments and symbolic links before comparing, so a
			// fileName like ../../x that leaves the log root is rejected; the root itself, and any
			// path that cannot be resolved, are rejected too.
			File base = new File(DeployConstant.LOG_RUNTIMELOG_PATH).getCanonicalFile();
			File target = new File(logPath).getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 服务重发
	 * @param retryInfo 重发信息
	 * @param icm 接口上下文管理
	 * @param isBuffer 为true时更新数据库中的重试结果，否则回写日志文件
	 * @param datasource 数据源
	 */
	public static Object serviceRetry(Map retryInfo, IntegrationContextManage icm, boolean isBuffer, DataSource datasource){
		
		// Keeping the original payload under retryPayload puts it into the returned JSON; the
		// payload sent is read back from that entry.
		Object payload = retryInfo.get("origin_payload");
		retryInfo.put("retryPayload", payload);

		Object returnObject = null;
		Object transactionManage = null;
		boolean isTransacted = false;
		List flagList = new ArrayList();
		String interfaceName = (String) retryInfo.get("interfaceName");
		String serviceName = (String) retryInfo.get("text");
		String serviceId = (String) retryInfo.get("serviceId");
		String id = (String) retryInfo.get("id");
		String transformerName = (String) retryInfo.get("transformerName");
		String smallType = (String) retryInfo.get("smallType");
		
		payload = retryInfo.get("retryPayload");

		Boolean isPolling = (Boolean) retryInfo.get("isPolling");
		FileSystemXmlApplicationContext context = (FileSystemXmlApplicationContext) icm.getFolderContextMap().get(interfaceName);
		// Returns a plain message, not JSON, when the interface's context is missing or closed.
		if (context == null || !context.isActive()){
			return "[" + interfaceName + "]接口未启动!";
		}
		//非轮询服务
		if(!isPolling){
			//如果是TCP协议通信 查询端口 否则  查询rmi服务
			if(!"TCP".equals(smallType)){
				// Request-reply services have their endpoint checked first: the RMI service on the
				// request channel here, or the TCP port and delimiter otherwise.
				String requestChannel = (String) retryInfo.get("request_channel");
				ServiceStatusCheckUtils.rmiServiceStatusCheck(requestChannel);
			}else{
				ServiceStatusCheckUtils.tcpServiceStatusCheck((Integer)retryInfo.get("port"), (Integer)retryInfo.get("delimiter"));
			}
		}
		
		try {
			// The bean is named after the service id; only polling services with such a bean are
			// retried in a transaction, and a missing bean falls back to a plain send.
			transactionManage = context.getBean(serviceId + "_transactionManage");
			if(isPolling){
				isTransacted = true;
			}
		} catch (BeansException e) {
			logger.info("未找到" + serviceId + "事务管理器");
		}
		NodeLog nodeLog = null;
		try{
			// Optional: without this bean no retry log is written.
			nodeLog = (NodeLog) context.getBean("nodeLogOperate");
		} catch(BeansException e){
		}
		
		MessageChannel sendChannel = (MessageChannel) context.getBean(id);
		PropertiesObject propertiesObject = (PropertiesObject) context.getBean("propertiesObject");
		ServiceRuntimeInfoManage srm = SpringContextUtil.getBean(ServiceRuntimeInfoManage.class);
		// Oversize-warning settings for this interface and service reach the flow through the
		// shared properties object.
		Map om = (Map)srm.getWarningConfig().get(interfaceName + serviceName +"OverSettingSize");
		if (om != null){
			propertiesObject.setPropertie("dee_om_OverSettingSize", om);
		}
		
		//重发重置skipMailAnalysis 防止二次分析 且设置为重发标识
		Message message = MessageBuilder.withPayload(payload).setHeader("skipMailAnalysis", ("POP3".equals(smallType) || "IMAP".equals(smallType) ? "true" : null)).setHeader("Retry_Message", true).build();
		long startTime = System.currentTimeMillis();
		retryInfo.put("retryTime", new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date(startTime)));
		
		
		if(isBuffer){
			// Buffered retries read the count from retryInfo, file-based ones from object_data;
			// null gives 1 and 2 gives 3.
			retryInfo.put("retryFrequency", retryInfo.get("retryFrequency") != null ? ((Integer)retryInfo.get("retryFrequency")) + 1 : 1 );
		}else{
			retryInfo.put("retryFrequency", ((Map)retryInfo.get("object_data")).get("retryFrequency") != null ? ((Integer)((Map)retryInfo.get("object_data")).get("retryFrequency")) + 1 : 1 );
		}
		
		
		//非事务重发
		if(!isTransacted){
			// flagList records failure as a list because the anonymous callback cannot assign a
			// local variable; any exception becomes the returned text and marks the retry failed.
			try{
				returnObject = sendMessage(isPolling, sendChannel, (Message<?>) message);
			} catch (Exception e) {
				flagList.add(1);
				returnObject = e.getMessage();
			}
		} else {
			
			TransactionTemplate transactionTemplate = new TransactionTemplate((PlatformTransactionManager)transactionManage);
	        
	        // REQUIRED joins a running transaction or starts one; on failure the callback marks
	        // rollback instead of throwing, so the error text is still returned.
	        transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRED);
	        
	        transactionTemplate.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
	        
			returnObject = transactionTemplate.execute(new TransactionCallback<Object>(){
				public Object doInTransaction(TransactionStatus status) {
					
					try {
						return sendMessage(isPolling, sendChannel, (Message<?>) message);
					} catch (Exception e) {
						flagList.add(1);
						status.setRollbackOnly();
						return e.getMessage();
					}
				}
			});
		}
		
		List logList = (List)propertiesObject.getPropertie("bokedee_log_object");
		
		// 增加首节点数据
		if (!isPolling && !"TCP".equals(smallType)){
			// For request-reply non-TCP services a copy of the first node is prepended as the
			// retry's entry node; appending 1 keeps its keys distinct, e.g. id abc becomes abc1.
			if (logList != null ){
				 Map newFirstNode = (Map) ReflectUtil.duplicateObject(logList.get(0));
				
				 newFirstNode.put("Transformer_Name", transformerName);
				 newFirstNode.put("bkUniqueId", newFirstNode.get("bkUniqueId") + "1");
				 newFirstNode.put("Payload_Type", payload.getClass().getName());
				 newFirstNode.put("id", newFirstNode.get("id") + "1");
				 newFirstNode.put("isnormal",1);
				 logList.add(0, newFirstNode);
			}
		}
		
		//保存重发执行记录
		writeLog(nodeLog, logList, flagList.size() != 0);
		//服务状态反馈存储
		servicesHealth(propertiesObject, interfaceName, serviceName, transformerName, startTime, flagList.size() != 0);
		// Cleared only after writeLog and servicesHealth, which both read from it.
		propertiesObject.destroyPropertie();
		
		retryInfo.put("retryResult", returnObject);
		retryInfo.put("retrySuccess", flagList.size() == 0 ? 1 : 0);
		
		if(isBuffer){//更新数据库中的重试结果
			try {
				Object[] params = new Object[6];
				params[0] = retryInfo.get("retryPerson");
				params[1] = retryInfo.get("retryFrequency");
				// The result text is stored as UTF-8 bytes, empty when there is no result.
				params[2] = new SqlParameterValue(Types.BLOB, new SqlLobValue(retryInfo.get("retryResult") != null ? retryInfo.get("retryResult").toString().getBytes("UTF-8") : "".getBytes()));
				params[3] = retryInfo.get("retryTime");
				params[4] = retryInfo.get("retrySuccess");
				params[5] = retryInfo.get("bokedee_log_trace_id");
				JdbcUtils.update(datasource, update, params, false);
			} catch (Exception e) {
				logger.error("更新重试结果失败",e);
			}
			return JSONUtil.toJson(retryInfo);
		}else{//回写日志文件
			// The file variant returns only the rewritten object_data map as JSON.
			rewriteRetryMessage(retryInfo);
			return JSONUtil.toJson(retryInfo.get("object_data"));
		}
	}

	/**
	 * Polling services are sent one way and report a fixed success text; others wait for a reply
	 * and return its payload.
	 */
	public static Object sendMessage(Boolean isPolling, MessageChannel sendChannel, Message message){
		Object replyObject = "";
		MessagingTemplate template = new MessagingTemplate();
		if(isPolling){
			//单向模板发送
			template.send(sendChannel, message);
			replyObject = "轮询服务重试成功!";
		} else {
			//请求应答发送
			replyObject = (template.sendAndReceive(sendChannel, message)).getPayload();
		}
		
		return replyObject;
	}
	
	@SuppressWarnings({ "rawtypes" })
	private static void writeLog(NodeLog nodeLog, List debug_log, boolean isError) {
		// Only the first entry whose Transformer_Name contains _bokedee_ is renamed: success keeps
		// the part before the marker, failure the part after, so a_bokedee_b becomes a or b.
		if(nodeLog != null && debug_log != null){
			for (int i = 0; i < debug_log.size(); i++){
				if(((Map)debug_log.get(i)).get("Transformer_Name").toString().contains("_bokedee_")){
					((Map)debug_log.get(i)).put("Transformer_Name", !isError ? ((Map)debug_log.get(i)).get("Transformer_Name").toString().split("_bokedee_")[0] : ((Map)debug_log.get(i)).get("Transformer_Name").toString().split("_bokedee_")[1]);
					break;
				}
			}
			// On failure the first entry is flagged with interfaceStatus false.
			if(isError){
				((Map) debug_log.get(0)).put("interfaceStatus", "false");
			}
			nodeLog.writeLog(debug_log);
		}
	}
	
	/**
	 * 服务状态反馈
	 * @param propertiesObject
	 * @param interfaceName
	 * @param serviceName
	 * @param transformerName
	 * @param startTime
	 * @param isError
	 */
	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	private static void servicesHealth(PropertiesObject propertiesObject, String interfaceName, String serviceName, String transformerName, long startTime, boolean isError){
		// Sends start, end and elapsed milliseconds to a local RMI endpoint on the port from the
		// rmi_port system property; invokeStatue carries isError, so true means failure. Errors
		// are only logged.
		try {
			Map requestMap = new HashMap();
			requestMap.put("startTime", startTime);
			requestMap.put("endTime", System.currentTimeMillis());
			requestMap.put("costTime", ((Long)requestMap.get("endTime")) - ((Long)requestMap.get("startTime")));
			requestMap.put("interfaceName", interfaceName);
			requestMap.put("serviceName", serviceName);
			requestMap.put("invokeStatue", isError);
			
			RmiOutboundGateway gateway = new RmiOutboundGateway("rmi://localhost:" + System.getProperty("rmi_port") + "/" + "com.vellelia.dee.integration.rmiGateway." + "BokeDee_ServicesHealth_Feedback");
			Message msg = MessageBuilder.withPayload(requestMap).build();
			gateway.handleRequestMessage(msg);
		} catch (Exception e) {
			logger.error("服务状态反馈异常", e);
		} 
		
		
		// When the flow recorded oversize data, its first node is copied with this transformer's
		// name, prepended, and sent to a second RMI endpoint.
		if(propertiesObject.getPropertie("dee_om_OverSettingSize_data") != null){
			try {
				List omList = (List)propertiesObject.getPropertie("dee_om_OverSettingSize_data");
				Map newFirstNode = (Map) ReflectUtil.duplicateObject(omList.get(0));
				
				newFirstNode.put("Transformer_Name", transformerName);
				omList.add(0, newFirstNode);
				
				Map requestMap = new HashMap();
				requestMap.put("startTime", startTime);
				requestMap.put("data", omList);
				requestMap.put("interfaceName", interfaceName);
				requestMap.put("serviceName", serviceName);
				
				RmiOutboundGateway gateway = new RmiOutboundGateway("rmi://localhost:" + System.getProperty("rmi_port") + "/" + "com.vellelia.dee.integration.rmiGateway." + "BokeDee_ServicesHealth_RamUsageEstimator");
				Message msg = MessageBuilder.withPayload(requestMap).build();
				gateway.handleRequestMessage(msg);
			} catch (Exception e) {
				logger.error("超大消息反馈异常", e);
			} 
		}
		
	}

}
