/*
 * A DirectChannel that keeps the DeeChannel state in plain fields with getters and setters and
 * adds no behavior. DeeDefaultInterceptor reads these values in preSend and afterSendCompletion,
 * and casts to this class to get the bean name and the properties map.
 */
package com.vellelia.dee.integration.channel;

import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;

import java.util.Map;

import org.springframework.integration.channel.DirectChannel;

public class DeeNormolChannel extends DirectChannel implements DeeChannel {
	
	private boolean isStartNode = false;//用于判断是否为通道第一个节点
	
	/**
	 * When true, DeeDefaultInterceptor wraps each plain message sent on this channel in a
	 * MessageProxy.
	 */
	private boolean isPackageMessage = false;
	
	private boolean isRecod = true;//默认记流程日志
	
	private Map<String, Object> properties;
	
    /**
     * Flow properties store that the start-node channel seeds in preSend and clears with
     * destroyPropertie after the send completes.
     */
    private PropertiesObject propertiesObject;
    
    public PropertiesObject getPropertiesObject() {
		return propertiesObject;
	}

	public void setPropertiesObject(PropertiesObject po) {
		this.propertiesObject = po;
	}

	public Map<String, Object> getProperties() {
        return properties;
    }
    
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

	public boolean isPackageMessage() {
		return isPackageMessage;
	}

	public void setIsPackageMessage(boolean isPackageMessage) {
		this.isPackageMessage = isPackageMessage;
	}

	public boolean isRecod() {
		return isRecod;
	}

	public void setIsRecod(boolean isRecod) {
		this.isRecod = isRecod;
	}

	public boolean isStartNode() {
		return isStartNode;
	}

	public void setIsStartNode(boolean isStartNode) {
		this.isStartNode = isStartNode;
	}
}
