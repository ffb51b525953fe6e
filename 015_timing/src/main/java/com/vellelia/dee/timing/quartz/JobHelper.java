/*
 * Runs a user IJobProgram as a Quartz job. Each time it fires, it loads the program class named in
 * the merged job data and records the instance under a fresh id, so cancel can find it. It then
 * passes the program a QuartzJobContext that wraps the same Quartz context.
 * QuartzJobContext.cancelJobInstance calls back into cancel with that context, and cancel finds
 * the program through the id stored under INSTANCEID.
 */
package com.vellelia.dee.timing.quartz;

import com.vellelia.dee.timing.IJobProgram;
import com.vellelia.himalaya.logging.Logger;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.util.HashMap;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class JobHelper implements Job {
    
    /**
     * This is the key under which execute stores the running instance's id in the merged job data
     * map.
     */
    public static final String INSTANCEID = "himalaya.timing.instanceid";
    
    private static final Logger log = Logger.getLogger(JobHelper.class);
    
    /**
     * Maps instance ids to running programs; execute removes its entry once the program returns
     * normally.
     */
    private Map<String,IJobProgram> instanceMap = new HashMap<String,IJobProgram>();
    
    private UUIDHexGenerator keys = new UUIDHexGenerator();

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            Object instance = Class.forName((String) context.getMergedJobDataMap().get(QuartzScheduleManage.JOB_CLASS))
                    .newInstance();
            // Each firing gets a new id, so each run has its own entry here and its own INSTANCEID
            // value.
            String instanceId = keys.generate().toString();
            instanceMap.put(instanceId, (IJobProgram) instance);
            
            // each run works on its own copy of the stored data
            context.getMergedJobDataMap()
                    .put(QuartzJobDefination.DATA, new HashMap((Map) context.getMergedJobDataMap().get(QuartzJobDefination.DATA)));
            
            if (instance instanceof IJobProgram) {
                context.getMergedJobDataMap().put(INSTANCEID, instanceId);
                ((IJobProgram) instance).execute(new QuartzJobContext(context));
            }
            
            instanceMap.remove(instanceId);
        }
        catch (Exception e) {
            // Any failure is logged and not rethrown, including an unloadable class or an
            // exception from the program, so Quartz sees the run as finished normally.
            log.warn("Error in executing", e);
        }
    }

    /**
     * Finds the program by the id that execute put in this context; with no matching entry the
     * lookup yields null and nothing is cancelled.
     */
    public void cancel(JobExecutionContext context) {
        Object instance = instanceMap.get(context.getMergedJobDataMap().get(INSTANCEID));
        if (instance instanceof IJobProgram) {
            ((IJobProgram) instance).cancel(new QuartzJobContext(context));
        }
    }
}
