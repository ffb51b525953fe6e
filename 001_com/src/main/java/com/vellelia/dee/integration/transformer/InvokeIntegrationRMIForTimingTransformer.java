/*
 * Runs an exchange service through a local RMI gateway for a timed task and appends one JSON
 * record per run to an hourly log file. execute checks that a payload exists, replaces it with the
 * current time to the second, and reads the target channel and the rmi_port system property before
 * handing off to invoke. invoke times the gateway call and stores the start time, end time, error
 * text and success flag back into the caller's properties map. It then calls timingTaskLogRecord,
 * which reads those entries, writes the record, and leaves invoke to return the payload of the
 * gateway reply.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

/**
 * 本地调用交换服务接口，并记录到定时任务日志
 *
 */
public class InvokeIntegrationRMIForTimingTransformer implements DeeTransformer {

    protected Log logger = LogFactory.getLog(getClass());
    
    /**
     * Written after each JSON record, followed by a newline and a blank line, so a reader of the
     * log file can split the file back into separate records.
     */
    private final String spliteChar = "===================BokeDee===================";

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

        Object payload = message.getPayload();
        if (payload == null) {
            throw new RuntimeException("需要发送的数据不能为空!");
        }

        java.util.Date date =new java.util.Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The incoming payload only has to be non-null; what is actually sent is the current time
        // as "yyyy-MM-dd HH:mm:ss" text, not the message content.
        payload = dateFormat.format(date);
        
        String requestChannel = (String) properties.get("requestChannel");
        // The gateway port comes from a JVM system property rather than from properties, so it is
        // checked before any call is made.
        String rmi_port = System.getProperty("rmi_port");
        if (rmi_port == null || "".equals(rmi_port)) {
            throw new RuntimeException("rmi_port is required!");
        }

        Object rv = invoke(payload, properties, requestChannel, rmi_port);
        logger.info("Invoke rmi service return value = " + rv);

        return rv;

    }

    public Object invoke(Object param, Map properties, String requestChannel, String rmi_port) {
    	//交换服务开始执行时间
    	java.util.Date date = new java.util.Date();
        // Millisecond precision (the SSS field) lets the start and end stamps recorded for one run
        // differ even when the call is fast.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS"); 
        String starttime = simpleDateFormat.format(date);
       
        @SuppressWarnings("unchecked")
		RmiOutboundGateway gateway = new RmiOutboundGateway("rmi://localhost:" + rmi_port + "/" + "com.vellelia.dee.integration.rmiGateway." + requestChannel);
        Message msg = MessageBuilder.withPayload(param).build();
        Message rs = null;

        String errorInfo = "";
        boolean isSuccess = true;

		try {
			rs = (Message) gateway.handleRequestMessage(msg);
		} catch (Exception e) {
			// Uses the cause's text when there is one and otherwise the exception's own; the
			// failure is recorded rather than rethrown, so the log record below is still written.
			errorInfo = e.getCause() != null ? e.getCause().toString() : e.toString();
			isSuccess = false;
		}
		
        //交换服务结束执行时间
        java.util.Date date1 = new java.util.Date();
        String endtime = simpleDateFormat.format(date1);
        
		// These entries go into the caller's own map, which is how timingTaskLogRecord receives
		// them and why they stay visible to the caller afterwards.
		properties.put("starttime", starttime);
		properties.put("endtime", endtime);
		properties.put("errorInfo", errorInfo);
		properties.put("isSuccess", isSuccess);
		
		//记录定时任务的日志
		timingTaskLogRecord(rs, properties);
        
        return rs.getPayload();
    }
    
	// 将定时任务的日志转换为Map再转换成json
	private void timingTaskLogRecord(Message rs, Map properties) {
		
		String msg = (String) properties.get("errorInfo");
        // A call that failed in invoke keeps its error text. A call that returned is still treated
        // as failed if the reply carries either error header, checked in this order, and that
        // header's text becomes msg.
        boolean isSuccess = (boolean) properties.get("isSuccess");
        if (isSuccess) {
        	if (rs.getHeaders().get("bokedee_error_info") != null) {
        		msg = rs.getHeaders().get("bokedee_error_info").toString();
            	isSuccess = false;
			} else if (rs.getHeaders().get("bokedee_response_error_info") != null) {
				msg = rs.getHeaders().get("bokedee_response_error_info").toString();
				isSuccess = false;
			} else {
				msg = "";
			}
		}
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("starttime", properties.get("starttime"));
		map.put("endtime", properties.get("endtime"));
		map.put("msg", msg); 
		// interfaceName, serviceName, timingTaskId and jobtype are copied unchanged from the
		// caller's properties.
		map.put("interfaceName", properties.get("interfaceName"));
		map.put("serviceName", properties.get("serviceName"));
		map.put("timingTaskId", properties.get("timingTaskId"));
		map.put("jobtype", properties.get("jobtype"));
		map.put("isSuccess", isSuccess);
		
		//为了解析txt文件时能够正确的区分每个json字符串，在后面添加防止字符串
		String timingTaskLog = JSONUtil.toJson(map) + "\n" + spliteChar + "\n\n";
		
		//将map转换成json,并把json写入到定时任务的日志中
		java.util.Date date = new java.util.Date();
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("HH"); 
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyyMMdd"); 
        String str2 = simpleDateFormat2.format(date);
        String str1 = simpleDateFormat1.format(date);
        // Gives one file per task per hour,
        // LOG_TIMINGTASK_PATH/<jobtype>/<timingTaskId>/<yyyyMMdd>/<HH>.txt, so every run within
        // the same hour appends to the same file.
        String logPath = DeployConstant.LOG_TIMINGTASK_PATH + "/" + properties.get("jobtype") + "/" + properties.get("timingTaskId") + "/" + str2 + "/" + str1 + ".txt";
       
     	OutputStream fos = null;
        try {
        	File file = FileUtils.createFile(logPath);
        	// Opened in append mode so earlier records in the hourly file are kept; write errors
        	// are only logged and never reach the caller.
        	fos = new FileOutputStream(file,true);
        	fos.write(timingTaskLog.getBytes("UTF-8"));
		} catch (IOException e) {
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

}
