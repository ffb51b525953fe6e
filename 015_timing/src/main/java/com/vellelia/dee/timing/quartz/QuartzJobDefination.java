/*
 * Describes a job for Quartz by building or wrapping a JobDetail. The program's class name goes
 * into its data map under JOB_CLASS, with initial data under DATA and config under CONFIG. Whether
 * the program is IStateful picks the Quartz job class that will run it. QuartzScheduleManage later
 * names and stores the JobDetail, and the getters read the same map back.
 */
package com.vellelia.dee.timing.quartz;

import com.vellelia.dee.timing.IJobDefination;
import com.vellelia.dee.timing.IJobProgram;
import com.vellelia.dee.timing.IStateful;
import com.vellelia.himalaya.logging.Logger;

import java.util.HashMap;
import java.util.Map;

import org.quartz.JobDetail;

public class QuartzJobDefination implements IJobDefination {
    
    /**
     * These keys are shared with JobHelper and QuartzJobContext.
     */
    public static final String DATA = "himalaya.timing.data";
    public static final String CONFIG = "himalaya.timing.config";
    
    private static final Logger log = Logger.getLogger(QuartzJobDefination.class);
    
    private JobDetail jobDetail;

    /**
     * Creates a program instance only to check its type and read its class; if that fails, the
     * error is logged and jobDetail stays null.
     */
    public QuartzJobDefination(Class jobProgram, Map initData, Map config) {
        try {
            IJobProgram instance = (IJobProgram) jobProgram.newInstance();
            createQuartzJobDefination(instance, initData, config);
        }
        catch (Exception e) {
            log.warn("Error in new QuartzJobDefination", e);
        }
    }

    /**
     * Works like the Class constructor, except that the class is loaded from its fully qualified
     * name.
     */
    public QuartzJobDefination(String jobName, Map initData, Map config) {
        try {
            IJobProgram instance = (IJobProgram) Class.forName(jobName).newInstance();
            createQuartzJobDefination(instance, initData, config);
        }
        catch (Exception e) {
            log.warn("Error in new QuartzJobDefination", e);
        }
    }

    /**
     * Each call replaces jobDetail with a new, unnamed JobDetail in DEFAULT_GROUP; addSchedule
     * gives it a name later.
     */
    public void createQuartzJobDefination(IJobProgram jobProgram, Map initData, Map config) {
        jobDetail = new JobDetail();
        jobDetail.setGroup(QuartzScheduleManage.DEFAULT_GROUP);

        // IStateful programs get StatefulJobHelper, which Quartz runs as a StatefulJob; all others
        // get JobHelper.
        if (jobProgram instanceof IStateful)
            jobDetail.setJobClass(StatefulJobHelper.class);
        else
            jobDetail.setJobClass(JobHelper.class);

        jobDetail.getJobDataMap().put(QuartzScheduleManage.JOB_CLASS, jobProgram.getClass().getName());

        // A null argument becomes an empty map, so a JobDetail built here always holds a map under
        // both DATA and CONFIG.
        if (initData != null) {
            jobDetail.getJobDataMap().put(DATA, initData);
        }
        else {
            jobDetail.getJobDataMap().put(DATA, new HashMap());
        }
        if (config != null) {
            jobDetail.getJobDataMap().put(CONFIG, config);
        }
        else {
            jobDetail.getJobDataMap().put(CONFIG, new HashMap());
        }
    }

    /**
     * Wraps a JobDetail that Quartz already holds, as when listing schedules or reading a running
     * context.
     */
    protected QuartzJobDefination(JobDetail jobDetail) {
        this.jobDetail = jobDetail;
    }

    protected JobDetail getJobDetail() {
        return jobDetail;
    }

    public Map getInitData() {
        return (Map) jobDetail.getJobDataMap().get(DATA);
    }

    public Map getConfig() {
        return (Map) jobDetail.getJobDataMap().get(CONFIG);
    }

    /**
     * The schedule id is the job name that addSchedule assigned; it is null before that.
     */
    public String getScheduleId() {
        return jobDetail.getName();
    }

    /**
     * Returns null when the class named under JOB_CLASS cannot be loaded.
     */
    public Class getJobProgram() {
        try {
            return Class.forName((String) jobDetail.getJobDataMap().get(QuartzScheduleManage.JOB_CLASS));
        }
        catch (ClassNotFoundException e) {
            log.warn("Error in getJobProgram", e);
        }
        return null;
    }

}
