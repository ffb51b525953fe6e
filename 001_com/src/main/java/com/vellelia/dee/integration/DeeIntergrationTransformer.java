/*
 * Runs one configured transformation step on a message. It checks that a properties map has been
 * set and names a transformerClass, gets the cached instance of that class from
 * DeeTransformerFactory, and passes it the message together with the same properties. The object
 * it returns becomes the message's new payload. setProperties must be called before execute.
 */
package com.vellelia.dee.integration;

import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @desc 数据处理
 *
 */
public class DeeIntergrationTransformer{

	private final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Stays null until setProperties is called, and execute rejects a null map.
	 */
	private Map<String, Object> properties = null;
	
	public void setProperties(Map<String, Object> properties){
		this.properties = properties;
	}
	
	public MessageProxy execute(MessageProxy message) throws Throwable {
		if(properties == null){
			throw new RuntimeException("properties must be set!"); 
		}
		
		if(properties.get("transformerClass") == null){
			throw new RuntimeException("transformerClass must be set!"); 
		}
		
		logger.info("Start to execute transformer["+properties.get("transformerName")+"], transformerClass is["+properties.get("transformerClass")+"]");
		logger.debug("Start Payload is[" + message.getPayload() + "]");
		
		Object returnObject = DeeTransformerFactory.getDeeTransformer((String)properties.get("transformerClass")).execute(message, properties);
		
		logger.info("End to execute transformer["+properties.get("transformerName")+"], transformerClass is["+properties.get("transformerClass")+"]");
		logger.debug("End Payload is[" + message.getPayload() + "]");

		// The payload is replaced only after the transformer returns, so if the transformer
		// throws, the message keeps its old payload.
		message.setPayload(returnObject);
		
		return message;
	}
	
}
