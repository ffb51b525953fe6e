package com.vellelia.dee.timing;

import java.util.List;

/**
 * 	Job Manager
 *	
 */

public interface IScheduleManage {
	
	
	/**
	 *	Add New Task Schedules
	 */
	public void addSchedule(String name, IJobDefination jobDefination, ITrigger trigger)throws TimingException;
	
	/**
	 *	Add New Task Schedules, with a flag controlling whether they start
	 */
	public void addSchedule(String name, IJobDefination jobDefination, ITrigger trigger,boolean startSchedule)throws TimingException;
	
	/**
	 * Delete task scheduling
	 */
	public boolean removeSchedule(String name)throws TimingException;
	
	/**
	 *	Disable Task Scheduling
	 */
	public void disableSchedule(String scheduleName)throws TimingException;
	
	/**
	 * Enable A Dispatch Task
	 */
	public void enableSchedule(String scheduleName)throws TimingException;
	/**
	 *	Disable All Task Scheduling 
	 */
	public void disableAllSchedules()throws TimingException;
	/**
	 *	Enable All Task Scheduling
	 */
	public void enableAllSchedules()throws TimingException;
	/**
	 *	Obtaining Task Scheduling According to Scheduling Name
	 */
	public List<ISchedule> getSchedulesByName(String name)throws TimingException;
	
	/**
	 *	Get Task Scheduling
	 */
	public ISchedule getSchedule(String name)throws TimingException;
	
	/**
	 *	Get All Task Scheduling
	 */
	public List<ISchedule> getAllSchedules()throws TimingException;
	
	/**
	 *	Get the tasks of a schedule that are being executed
	 */
	public List<IJobContext> getExecutingJobs(String scheduleName)throws TimingException;
	
	/**
	 *	Get All Tasks Currently Being Executed
	 */
	public List<IJobContext> getAllExecutingJobs()throws TimingException;
	
	/**
	 *	Boot service
	 */
	public void startService()throws TimingException;
	
	/**
	 *	Shut down service
	 */
	public void shutdownService(boolean waitForJobsToComplete)throws TimingException;
	
	/**
	 *	Kill task scheduling
	 */
	public void killSchedule(String name) throws TimingException;
}
