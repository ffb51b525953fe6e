/*
 * Job definition contract: schedule id, init data, config map and program class.
 */
package com.vellelia.dee.timing;

import java.util.Map;

/**
 *	Job definition
 *	
 */

public interface IJobDefination {
	public String getScheduleId();

	public Map getInitData();
	
	public Map getConfig();	
	
	public Class getJobProgram();	
	
}
