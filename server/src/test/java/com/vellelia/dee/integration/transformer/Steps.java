package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeIntergrationTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;

import java.util.HashMap;
import java.util.Map;

import org.springframework.messaging.support.MessageBuilder;

/**
 * Runs one flow step the way a flow's transformer node does.
 */
final class Steps {

	static MessageProxy run(String step, Object payload, Object... properties) throws Throwable {
		return run(step, payload, new HashMap<String, Object>(), properties);
	}

	/**
	 * @param inbound properties the message carries in (e.g. bokedee_read_filename)
	 * @param properties the node's settings, as name, value, name, value…
	 */
	static MessageProxy run(String step, Object payload, Map<String, Object> inbound, Object... properties) throws Throwable {
		Map<String, Object> p = new HashMap<>();
		for (int i = 0; i < properties.length; i += 2) {
			p.put((String) properties[i], properties[i + 1]);
		}
		p.put("transformerName", step);
		p.put("transformerClass", "com.vellelia.dee.integration.transformer." + step);
		DeeIntergrationTransformer node = new DeeIntergrationTransformer();
		node.setProperties(p);
		MessageProxy message = new MessageProxy(MessageBuilder.withPayload(payload).copyHeaders(inbound).build(), new PropertiesObject());
		return node.execute(message);
	}
}
