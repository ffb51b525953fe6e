/*
 * Read-only view of a scheduled task: name, id, job definition and trigger.
 */
package com.vellelia.dee.timing;

/**
 *	Scheduling Task Information
 *	
 */

public interface ISchedule {

	public String getName();
	
	public String getId();
	
	public IJobDefination getJobDefination();
	
	public ITrigger getTrigger();
}
