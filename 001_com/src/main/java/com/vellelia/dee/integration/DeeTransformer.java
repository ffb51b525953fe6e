/*
 * Contract for one transformation step: given a message and its configuration properties, it
 * returns the new payload.
 */
package com.vellelia.dee.integration;

import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.util.Map;

/**
 * @desc 消息处理接口
 *
 */
public interface DeeTransformer {
	
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable ;
}
