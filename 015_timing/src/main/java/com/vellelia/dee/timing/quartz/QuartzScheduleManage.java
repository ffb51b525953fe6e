/*
 * Wraps one Quartz scheduler behind IScheduleManage and keeps it as a lazily created shared
 * instance. addSchedule takes the JobDetail from a QuartzJobDefination, names it with a generated
 * hex id, stores it, then converts the triggers through TriggerHelper and binds each one to that
 * job. Enable, disable and remove address that generated job name directly. Single-schedule,
 * by-name and executing-job lookups instead fetch everything and filter in memory. Quartz fires no
 * triggers until startService has been called.
 */
package com.vellelia.dee.timing.quartz;

import com.vellelia.dee.timing.IJobContext;
import com.vellelia.dee.timing.IJobDefination;
import com.vellelia.dee.timing.ISchedule;
import com.vellelia.dee.timing.IScheduleManage;
import com.vellelia.dee.timing.ITrigger;
import com.vellelia.dee.timing.TimingException;
import com.vellelia.dee.timing.Trigger;
import com.vellelia.himalaya.logging.Logger;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzScheduleManage implements IScheduleManage {
    
    /**
     * Every job and trigger added here goes into this group, and every lookup, pause, resume and
     * delete reads only this group, so Quartz jobs stored under other groups are never seen by
     * this class.
     */
    public static final String DEFAULT_GROUP = "himalaya.timing.group";
    public static final String JOB_CLASS = "himalaya.timing.jobclass";
    /**
     * Key under which addSchedule records the caller's schedule name in each job's data map.
     */
    public static final String SCHEDULE_NAME = "himalaya.timing.schedulename";
    
    /**
     * Created on the first getInstance call and returned unchanged on later calls.
     */
    private static QuartzScheduleManage instance;
    
    private static final Logger log = Logger.getLogger(QuartzScheduleManage.class);
    
    /**
     * Supplies fresh names for both jobs and triggers, so adding the same schedule name twice
     * stores two separate jobs.
     */
    private UUIDHexGenerator keys = new UUIDHexGenerator();
    private Scheduler quartzSchedule;

    /**
     * Builds the scheduler from StdSchedulerFactory's default configuration and wraps any
     * SchedulerException in a TimingException carrying the create error code.
     */
    private QuartzScheduleManage() throws TimingException {
        try {
            SchedulerFactory sf = new StdSchedulerFactory();
            quartzSchedule = sf.getScheduler();
        }
        catch (SchedulerException e) {
            log.warn("Error in create QuartzScheduleManage");
            throw new TimingException(TimingException.ERR_CODE_CREATE_SCHEDULEMANAGE, e);
        }
    }

    /**
     * Construction errors propagate, and instance stays null, so a later call tries to build the
     * scheduler again.
     */
    public static QuartzScheduleManage getInstance() throws TimingException {
        if (instance == null) {
            instance = new QuartzScheduleManage();
        }
        return instance;
    }

    public void addSchedule(String scheduleName, IJobDefination jobDef, ITrigger trigger, boolean isExpiated)
            throws TimingException {
        try {
            // jobDef must be a QuartzJobDefination; any other implementation fails here with a
            // ClassCastException, which is not converted into a TimingException.
            JobDetail jobDetail = ((QuartzJobDefination) jobDef).getJobDetail();
            String jobId = keys.generate().toString();
            // The generated id replaces any name the caller set and becomes the schedule id that
            // enableSchedule, disableSchedule and removeSchedule expect.
            jobDetail.setName(jobId);
            jobDetail.getJobDataMap().put(SCHEDULE_NAME, scheduleName);

            // store the schedule
            quartzSchedule.addJob(jobDetail, true);
            
            // when not expiated, triggers whose start time has already passed start now
            if(! isExpiated) {
                // Changes the caller's own trigger objects. For example, a trigger that was due to
                // start an hour ago is set to start at the moment of this call.
                List<Trigger> triggerList = trigger.getTriggers();
                Date now = new Date();
                for(int i = 0 ; i < triggerList.size();i++) {
                    if(((Trigger)triggerList.get(i)).getStartTime().before(now)) {
                        ((Trigger)triggerList.get(i)).setStartTime(now);
                    }
                }
            }

            // then store the triggers
            List<org.quartz.Trigger> quartzTriggers = TriggerHelper.himalaya2Quartz(trigger);
            // Each converted trigger gets its own generated name in DEFAULT_GROUP and points at
            // the job by its generated name. If scheduleJob throws partway through, the job and
            // any triggers already scheduled stay stored.
            for (int i = 0; i < quartzTriggers.size(); i++) {
                org.quartz.Trigger triggerTmp = (org.quartz.Trigger) quartzTriggers.get(i);
                triggerTmp.setName(keys.generate().toString());
                triggerTmp.setGroup(DEFAULT_GROUP);
                triggerTmp.setJobName(jobDetail.getName());
                triggerTmp.setJobGroup(DEFAULT_GROUP);
                quartzSchedule.scheduleJob(triggerTmp);
            }
        }
        catch (SchedulerException e) {
            log.warn("Error in addSchedule");
            throw new TimingException(TimingException.ERR_CODE_ADD_SCHEDULE, e);
        }
    }

    /**
     * Passes true, so start times already in the past are left as they are.
     */
    public void addSchedule(String scheduleName, IJobDefination jobDef, ITrigger trigger) throws TimingException {
        addSchedule(scheduleName, jobDef, trigger ,true);
    }

    public void disableAllSchedules() throws TimingException {
        try {
            // Pauses everything in the scheduler, not just DEFAULT_GROUP.
            quartzSchedule.pauseAll();
        }
        catch (SchedulerException e) {
            log.warn("Error in disableAllSchedules");
            throw new TimingException(TimingException.ERR_CODE_DISABLE_SCHEDULE, e);
        }
    }

    public void disableSchedule(String scheduleId) throws TimingException {
        try {
            // scheduleId is the generated job name. Pausing it stops that job's triggers from
            // firing.
            quartzSchedule.pauseJob(scheduleId, DEFAULT_GROUP);
        }
        catch (SchedulerException e) {
            log.warn("Error in disableSchedule");
            throw new TimingException(TimingException.ERR_CODE_DISABLE_SCHEDULE, e);
        }
    }

    public void enableAllSchedules() throws TimingException {
        try {
            quartzSchedule.resumeAll();
        }
        catch (SchedulerException e) {
            log.warn("Error in enableAllSchedules");
            throw new TimingException(TimingException.ERR_CODE_ENABLE_SCHEDULE, e);
        }
    }

    public void enableSchedule(String scheduleId) throws TimingException {
        try {
            quartzSchedule.resumeJob(scheduleId, DEFAULT_GROUP);
        }
        catch (SchedulerException e) {
            log.warn("Error in enableSchedule");
            throw new TimingException(TimingException.ERR_CODE_ENABLE_SCHEDULE, e);
        }
    }

    /**
     * Takes a snapshot of the jobs running at the moment of the call, each wrapped in a
     * QuartzJobContext. The list is empty when nothing is running.
     */
    public List<IJobContext> getAllExecutingJobs() throws TimingException {
        try {
            List<JobExecutionContext> quartzContexts = quartzSchedule.getCurrentlyExecutingJobs();
            List<IJobContext> contexts = new ArrayList<IJobContext>();
            for (int i = 0; i < quartzContexts.size(); i++) {
                contexts.add(new QuartzJobContext(quartzContexts.get(i)));
            }
            return contexts;
        }
        catch (SchedulerException e) {
            log.warn("Error in getAllExecutingJobs");
            throw new TimingException(TimingException.ERR_CODE_GET_EXECUTING_JOBS, e);
        }
    }

    /**
     * Rebuilds every schedule from Quartz on each call, turning the job's triggers back into one
     * ITrigger, so the cost grows with the number of stored jobs.
     */
    public List<ISchedule> getAllSchedules() throws TimingException {
        try {
            List<ISchedule> scheduleList = new ArrayList<ISchedule>();
            String[] jobIds = quartzSchedule.getJobNames(DEFAULT_GROUP);
            for (int i = 0; i < jobIds.length; i++) {
                JobDetail jobDetail = quartzSchedule.getJobDetail(jobIds[i], DEFAULT_GROUP);
                org.quartz.Trigger[] triggers = quartzSchedule.getTriggersOfJob(jobIds[i], DEFAULT_GROUP);
                ITrigger himalayaTrigger = TriggerHelper.quartz2Himalaya(triggers);
                scheduleList.add(new QuartzSchedule(new QuartzJobDefination(jobDetail), himalayaTrigger));
            }
            return scheduleList;
        }
        catch (SchedulerException e) {
            log.warn("Error in getAllSchedules");
            throw new TimingException(TimingException.ERR_CODE_GET_SCHEDULES, e);
        }
    }

    /**
     * Keeps the contexts whose job definition reports this schedule id. The result is an empty
     * list when there is no match.
     */
    public List<IJobContext> getExecutingJobs(String scheduleId) throws TimingException {
        List<IJobContext> allContexts = getAllExecutingJobs();
        List<IJobContext> contexts = new ArrayList<IJobContext>();
        for (int i = 0; i < allContexts.size(); i++) {
            if (allContexts.get(i).getJobDefination().getScheduleId().equals(scheduleId)) {
                contexts.add(allContexts.get(i));
            }
        }
        return contexts;
    }

    /**
     * Returns the first schedule whose id matches, or null when none does.
     */
    public ISchedule getSchedule(String scheduleId) throws TimingException {
        List<ISchedule> allSchedules = getAllSchedules();
        for (int i = 0; i < allSchedules.size(); i++) {
            if (allSchedules.get(i).getId().equals(scheduleId)) {
                return allSchedules.get(i);
            }
        }
        return null;
    }

    /**
     * Several schedules can share one name because their ids are generated, so this can return
     * many entries. It returns an empty list when none match.
     */
    public List<ISchedule> getSchedulesByName(String scheduleName) throws TimingException {
        List<ISchedule> allSchedules = getAllSchedules();
        List<ISchedule> schedules = new ArrayList<ISchedule>();
        for (int i = 0; i < allSchedules.size(); i++) {
            if (allSchedules.get(i).getName().equals(scheduleName)) {
                schedules.add(allSchedules.get(i));
            }
        }
        return schedules;
    }

    /**
     * Returns the result of Quartz's deleteJob, which is false when no job with this id exists in
     * DEFAULT_GROUP.
     */
    public boolean removeSchedule(String scheduleId) throws TimingException {
        boolean b = false;
        try {
            b = quartzSchedule.deleteJob(scheduleId, DEFAULT_GROUP);
        }
        catch (SchedulerException e) {
            log.warn("Error in removeSchedule");
            throw new TimingException(TimingException.ERR_CODE_REMOVE_SCHEDULE, e);
        }
        return b;
    }

    /**
     * A Quartz scheduler that has been shut down cannot be started again, yet the shared instance
     * keeps holding it.
     */
    public void shutdownService(boolean waitForJobsToComplete) throws TimingException {
        try {
            quartzSchedule.shutdown(waitForJobsToComplete);
        }
        catch (SchedulerException e) {
            log.warn("Error in shutdownService");
            throw new TimingException(TimingException.ERR_CODE_SHUTDOWN_SERVICE, e);
        }
    }

    public void startService() throws TimingException {
        try {
            quartzSchedule.start();
        }
        catch (SchedulerException e) {
            log.warn("Error in startService");
            throw new TimingException(TimingException.ERR_CODE_START_SERVICE, e);
        }
    }
    
    /**
     * Cancels every running instance whose instance id matches. An unknown id does nothing.
     */
    public void killSchedule(String instanceId) throws TimingException{
    	List<IJobContext> allContexts=getAllExecutingJobs();
    	for(int i=0;i<allContexts.size();i++){
    		if(allContexts.get(i).getInstanceId().equals(instanceId)){
    			allContexts.get(i).cancelJobInstance();
    		}
    	}
    }

}
