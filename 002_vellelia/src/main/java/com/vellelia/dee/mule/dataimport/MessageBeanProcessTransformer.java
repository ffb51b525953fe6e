/*
 * Forwards message beans collected in a DataImportTransformerContext to configured endpoints.
 * doTransform picks the error, warning or info map by level. process walks the chosen lists and
 * marks each bean processed, and dispatchMessage sends each selected bean, XStream-serialized and
 * encoded, to every URL. The incoming object is returned as it came, and any other payload type is
 * passed through untouched.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.dee.mule.dataimport.msgbean.AbstractMessageBean;
import com.vellelia.dee.mule.dataimport.msgbean.ErrorBean;
import com.vellelia.dee.mule.util.EnDeCodeUtil;
import com.vellelia.himalaya.util.ObjectEncodingHelper;
import com.sun.istack.NotNull;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleException;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.module.client.MuleClient;
import org.mule.transformer.AbstractTransformer;

public class MessageBeanProcessTransformer extends AbstractTransformer {
    private String transformerName;
    private List<String> messageType;
    /**
     * Charset handed to EnDeCodeUtil; the encode argument of doTransform is not used for this.
     */
    private String encoding = "UTF-8";
    @NotNull
    private String level;
    private List<String> urls;
    /**
     * Passed as message properties with every dispatch.
     */
    private Map properties = new HashMap();

    @Override
    protected Object doTransform(Object message, String encode)
            throws TransformerException {
    	if(message instanceof DataImportTransformerContext){    		
    		DataImportTransformerContext dataImportContext = (DataImportTransformerContext) message;
    		Map<String, List<AbstractMessageBean>> msgMap = new HashMap<String, List<AbstractMessageBean>>();
	    	// The level is matched case-insensitively; any other value, or null, leaves msgMap as
	    	// the new empty map, so nothing is sent.
	    	if ("ERROR".equalsIgnoreCase(level)) {
				msgMap = dataImportContext.getErrorsMap();						
			} else if ("WARN".equalsIgnoreCase(level)) {				
				msgMap = dataImportContext.getWarnsMap();
			} else if ("INFO".equalsIgnoreCase(level)) {				
				msgMap = dataImportContext.getInfosMap();
			}
	    	
	    	// With a transformerName only that key's list is handled; a key absent from the map
	    	// yields null, which process ignores.
	    	if(transformerName != null) {
				process(msgMap.get(transformerName));
			} else {
				Iterator<String> it = msgMap.keySet().iterator();
				while(it.hasNext()) {
					String key = it.next();
					process(msgMap.get(key));
				}				
	    	}    		
    	}
    	return message;
    }

	private void process(List<AbstractMessageBean> msgBeans) throws TransformerException {
		if(msgBeans != null){
			for(int i = 0; i < msgBeans.size(); i ++) {
				AbstractMessageBean msgBean = msgBeans.get(i);
				// The flag is set before dispatch, so a bean is sent at most once across repeated
				// runs over the same context, even if its dispatch throws.
				if(!msgBean.isProcessed()) {
					msgBean.setProcessed(true);
					// With a non-empty messageType filter, only ErrorBeans whose type is listed
					// are sent; the other beans are still marked processed.
					if(messageType != null && !messageType.isEmpty()) {
						if(msgBean instanceof ErrorBean && messageType.contains(((ErrorBean) msgBean).getMessageType())) {
							dispatchMessage(msgBean);
						}
					} else {
						dispatchMessage(msgBean);
					}					
				}
			}
		}
	}

	private void dispatchMessage(AbstractMessageBean msgBean) throws TransformerException {
		try {
			// A client is created per bean, and each URL in order gets its own asynchronous
			// dispatch; the first failure stops the remaining URLs.
			MuleClient client = new MuleClient(this.muleContext);
			for(int j = 0; j < urls.size(); j ++) {
				try {
				    client.dispatch(urls.get(j), EnDeCodeUtil.encode(ObjectEncodingHelper.toXStream(msgBean), encoding), properties);
				} catch (UnsupportedEncodingException e) {
					throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
        		}    					
			}
		} catch (MuleException e) {
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
		}
	}

    public List<String> getUrls() {
		return urls;
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public List<String> getMessageType() {
		return messageType;
	}

	public void setMessageType(List<String> messageType) {
		this.messageType = messageType;
	}

	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}

	public String getTransformerName() {
		return transformerName;
	}

	public void setTransformerName(String transformerName) {
		this.transformerName = transformerName;
	}

	
}
