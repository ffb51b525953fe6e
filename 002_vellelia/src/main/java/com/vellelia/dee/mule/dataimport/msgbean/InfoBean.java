/*
 * Info-level message bean: the constructor puts its fixed "INFO" level into messageMap, and it
 * carries no exception.
 */
package com.vellelia.dee.mule.dataimport.msgbean;

public class InfoBean extends AbstractMessageBean {
	private static final long serialVersionUID = 6512124027964787316L;
	
	private String level = "INFO";
	
	public InfoBean(){
		messageMap.put("level", level);
	}

	public String getLevel() {
		return level;
	}
}
