/*
 * Presents a Quartz execution context through IJobContext. It reads the schedule name, instance
 * id, stored data and config from the merged job data map that QuartzScheduleManage and JobHelper
 * fill. Cancelling goes back through the JobHelper instance that Quartz runs for this execution.
 */
package com.vellelia.dee.timing.quartz;

import com.vellelia.dee.timing.IJobContext;
import com.vellelia.dee.timing.IJobDefination;
import com.vellelia.himalaya.logging.Logger;

import java.util.HashMap;
import java.util.Map;

import org.quartz.JobExecutionContext;

public class QuartzJobContext implements IJobContext {
    
    private static final Logger log = Logger.getLogger(QuartzJobContext.class);
    
    private JobExecutionContext jobContext;

    protected QuartzJobContext(JobExecutionContext jobContext) {
        this.jobContext = jobContext;
    }

    public IJobDefination getJobDefination() {
        return new QuartzJobDefination(jobContext.getJobDetail());
    }

    public String getInstanceId() {
        return (String) jobContext.getMergedJobDataMap().get(JobHelper.INSTANCEID);
    }

    /**
     * Only a JobHelper or StatefulJobHelper job instance can cancel; any other job class just logs
     * a warning.
     */
    public void cancelJobInstance() {
        if (jobContext.getJobInstance() instanceof JobHelper)
            ((JobHelper) jobContext.getJobInstance()).cancel(jobContext);
        else
            log.warn("Error in cancelJobInstance");
    }

    public String getScheduleName() {
        return (String) jobContext.getMergedJobDataMap().get(QuartzScheduleManage.SCHEDULE_NAME);
    }

    /**
     * Returns the map object itself; during a JobHelper run this is the per-run copy, so edits
     * land in that copy.
     */
    public Map getStoredData() {
        return (Map) jobContext.getMergedJobDataMap().get(QuartzJobDefination.DATA);
    }

    /**
     * Unlike getStoredData, this returns a fresh copy, so a caller's changes do not reach the job
     * data map.
     */
    public Map getConfig() {
        return new HashMap((Map) jobContext.getMergedJobDataMap().get(QuartzJobDefination.CONFIG));
    }

}
