/*
 * Admits a message only when its remote client address property starts with "/" plus one of the
 * configured entries after trimming; otherwise it throws a TransformerException. With a null or
 * empty list every message is rejected.
 */
package com.vellelia.dee.mule.security.transformer;

import java.util.List;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

public class HttpRemoteUrlAuthenticateTransformer  extends  AbstractMessageTransformer{
	
	private List remoteAddress;
	

	public Object transformMessage(MuleMessage message, String encoding)
			throws TransformerException {
		String remoteClient = (String) message.getProperty("MULE_REMOTE_CLIENT_ADDRESS");
		
		if(this.remoteAddress!=null && !this.remoteAddress.isEmpty()){
			for(int i=0;i<this.remoteAddress.size();i++){
				// Prefix test: entry " abc " becomes "/abc", which matches a client value such as
				// "/abc:80".
				if(remoteClient.startsWith("/"+((String)this.remoteAddress.get(i)).trim())){
					return message;
				}
			}
		}
		 throw new TransformerException(MessageFactory
                 .createStaticMessage("Remote address authenticate fail."));
	}


	public List getRemoteAddress() {
		return remoteAddress;
	}


	public void setRemoteAddress(List remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

}
