/*
 * Mule transformer that copies the message's unique id into the inbound property named by propKey,
 * only while that property is absent, and returns the same message.
 */
package com.vellelia.dee.mule.common.transformer;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * 将消息ID添加到InboundProperty中
 *
 */
public class AddMsgUnqIdToInboundPropTransformer extends AbstractMessageTransformer {
	private String propKey = "keepUniqueId";

	@Override
	public Object transformMessage(MuleMessage msg, String outputEncoding) throws TransformerException {
		// The cast throws ClassCastException for any MuleMessage that is not a DefaultMuleMessage.
		if(((DefaultMuleMessage)msg).getInboundProperty(propKey) == null){
			((DefaultMuleMessage)msg).setInboundProperty(propKey, msg.getUniqueId());
		}
		return msg;
	}

	public String getPropKey() {
		return propKey;
	}

	public void setPropKey(String propKey) {
		this.propKey = propKey;
	}
}
