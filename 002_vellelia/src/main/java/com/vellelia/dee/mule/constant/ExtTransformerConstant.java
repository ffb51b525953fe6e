/*
 * Holds message-property key names that mark a message as empty or carry its current status.
 */
package com.vellelia.dee.mule.constant;

public class ExtTransformerConstant{
	/**存储在消息属性内，代表该消息是空消息*/
	public static final String XML2YIGO_EMPTY_MESSAGE ="xml2yigo_empty_message";

	/**存储在消息属性内，代表该消息是当前状态*/
	public static final String BOKEDEE_XML2YIGO_CURRENTSTATUS = "bokedee_xml2yigo_currentstatus";
	
}
