/*
 * Contract for a flow channel that carries a shared properties object, a map of flow log
 * properties, and three flags: whether it is the first channel of the flow, whether its messages
 * are wrapped, and whether flow logs are recorded.
 */
package com.vellelia.dee.integration.channel;

import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;

import java.util.Map;

public interface DeeChannel {
	PropertiesObject getPropertiesObject();
	void setPropertiesObject(PropertiesObject po);
	/**
	 * 流程日志信息
	 * @return
	 */
	Map<String, Object> getProperties();
	
	void setProperties(Map<String, Object> properties);
	/**
	 * 是否节点第一个通道
	 * @return
	 */
	boolean isStartNode();
	void setIsStartNode(boolean isStartNode);
	/**
	 * 是否需要拆解
	 * @return
	 */
	boolean isPackageMessage();
	void setIsPackageMessage(boolean isPackageMessage);
	/**
	 * 是否需要记录流程日志
	 * @return
	 */
	boolean isRecod();
	void setIsRecod(boolean isRecod);
}
