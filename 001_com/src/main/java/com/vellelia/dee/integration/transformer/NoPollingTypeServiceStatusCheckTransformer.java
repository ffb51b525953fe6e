/*
 * Answers a service status check by marking the message with the inbound property dee_skip_log set
 * to true and returning a fixed marker string.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.util.Map;

public class NoPollingTypeServiceStatusCheckTransformer implements DeeTransformer {

	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		message.setInboundProperty("dee_skip_log", true);
		return "vellelia_dee_serviceCheck_test_return";

	}

}
