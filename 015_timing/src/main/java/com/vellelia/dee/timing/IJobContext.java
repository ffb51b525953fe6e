package com.vellelia.dee.timing;

import java.util.Map;

/**
 *	Job runtime environment
 *	
 */
public interface IJobContext {
	
	/**
	 *	Get Job Definition
	 */
	public IJobDefination getJobDefination();
	
	/**
	 *Obtaining Task Scheduling Name
	 */
	public String getScheduleName();
	
	/**
	 *Obtaining Task Instance ID
	 */
	public String getInstanceId();
	
	/**
	 *	Cancel Execution Job
	 */
	public void cancelJobInstance();
	
	/**
	 *	Obtaining Stored Data
	 */
	public Map getStoredData();
	
	/**
	 *	Obtaining Timed Task Attribute Configuration Information
	 */
	public Map getConfig();
}
