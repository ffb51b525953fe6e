/*
 * Turns a failed message into a serialized error record. The throwable's chain of messages is
 * flattened into text, logged with a timestamp and stored on the message. That text goes into a
 * map with the original payload (or a notice if it is too large), a trace id and any
 * "key"-prefixed fields from the message's log objects. The map is serialized to bytes, with the
 * UTF-8 error text as the fallback. setPropertiesObject must be called before errorHandle, because
 * the payload lookup reads that object.
 */
package com.vellelia.dee.integration.handle;

import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;
import com.vellelia.dee.integration.transformer.util.PropertiesObjectUtils;
import com.vellelia.dee.integration.util.RamUsageEstimator;
import com.mchange.v2.ser.SerializableUtils;

import java.io.NotSerializableException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.messaging.Message;

public class ErrorHandle {
	private Log logger = LogFactory.getLog(getClass());
	private PropertiesObject propertiesObject;
	/**
	 * 5 MiB, that is 5,242,880 bytes, compared against the estimated in-memory size of the
	 * original payload.
	 */
	private int maxSize=5*1024*1024;
	
	public void setPropertiesObject(PropertiesObject propertiesObject) {
		this.propertiesObject = propertiesObject;
	}
   
	public  byte[] errorHandle(Message<Throwable> message) {
		Date date = new Date();  
		//日志信息
		Map errorMap =new HashMap();
		
		SimpleDateFormat dateFormat=new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss"); 
        String s=dateFormat.format(date).toString();
		StringBuffer msgsb=new StringBuffer();
		((MessageProxy)message).setInboundProperty("bokedee_error_info",getStackTrace(msgsb, message.getPayload()));
		String errorMsg="["+s+"]:"+msgsb.toString()+"\r\n******************************END******************************\r\n";
		logger.error(errorMsg,message.getPayload());
		
	      //判断输出大小
		  long payloadSize = RamUsageEstimator.sizeOf(propertiesObject.getPropertie("origin_payload"));
		  // A payload of exactly maxSize is still kept; only strictly larger ones are replaced by
		  // the notice.
		  if(payloadSize>maxSize){
			  errorMap.put("origin_payload","消息过大,放弃保存");
			  errorMap.put("retrySuccess",1);//排除重试，数据过大
		  }else {
          
    		Object origin_payload = propertiesObject.getPropertie("origin_payload");
    		// A missing payload is stored as an empty string so the key is always present.
    		errorMap.put("origin_payload", origin_payload==null?"":origin_payload);
			
		}
		List<Map<String, Object>> logObject = (List<Map<String, Object>>) message.getHeaders().get("bokedee_log_object");
	
		errorMap.put("errorMsg", errorMsg);
		((MessageProxy)message).setInboundProperty("bokedee_debuglog_status", "0");
		// An existing trace id is reused, so repeated errors on the same properties object share
		// one id; a fresh UUID is created only the first time.
		if(PropertiesObjectUtils.getCurrentPropertiesObject().getPropertie("bokedee_log_trace_id") == null){
			PropertiesObjectUtils.getCurrentPropertiesObject().setPropertie("bokedee_log_trace_id", UUID.randomUUID());
		}
		errorMap.put("bokedee_log_trace_id",PropertiesObjectUtils.getCurrentPropertiesObject().getPropertie("bokedee_log_trace_id"));
		//错误排除用的索引Map数据条件
		if(logObject !=null)
		{
			for (Map<String, Object> stringObjectMap: logObject) {  
				for (String key : stringObjectMap.keySet()) {  
					if(key.startsWith("key"))
					{
						// When several log maps carry the same key, the later map's value
						// overwrites the earlier one.
						errorMap.put(key,stringObjectMap.get(key).toString());
					}
				}
			}
		}
		try {
			return SerializableUtils.toByteArray(errorMap);
		} catch (NotSerializableException e) {
			logger.error("errorHandle has a NotSerializableException:",e);
			// If the map cannot be serialized, callers receive the plain error text instead.
			return errorMsg.getBytes(Charset.forName("UTF-8"));
		}
	
	}
	
	/**
	 * Appends this throwable's message, then a separator and each cause's message in turn,
	 * recursing until one has no cause; e.g. A caused by B leaves "A", separator, "B" in the
	 * buffer and returns "B".
	 */
	public String getStackTrace(StringBuffer message,Throwable e) {
		message.append(e.getMessage());
        if (e.getCause()!=null) {
        	message.append("\r\n");
        	message.append("-------------------------------exception split-------------------------------");
        	message.append("\r\n");
        	return getStackTrace(message,e.getCause());
         } else {
             return e.getMessage();
         }
    }

}
