/*
 * Pairs a job definition with its trigger set for QuartzScheduleManage to return when it lists
 * schedules.
 */
package com.vellelia.dee.timing.quartz;

import com.vellelia.dee.timing.IJobDefination;
import com.vellelia.dee.timing.ISchedule;
import com.vellelia.dee.timing.ITrigger;

public class QuartzSchedule implements ISchedule {
    
    private IJobDefination jobDef;
    private ITrigger trigger;

    protected QuartzSchedule(IJobDefination jobDef, ITrigger trigger) {
        this.jobDef = jobDef;
        this.trigger = trigger;
    }

    /**
     * The name is stored in the JobDetail's data map, so only a QuartzJobDefination can supply it;
     * other definitions give null.
     */
    public String getName() {
        if (jobDef instanceof QuartzJobDefination)
            return (String) ((QuartzJobDefination) jobDef).getJobDetail().getJobDataMap()
                    .get(QuartzScheduleManage.SCHEDULE_NAME);
        else
            return null;
    }

    public String getId() {
        return jobDef.getScheduleId();
    }

    public IJobDefination getJobDefination() {
        return jobDef;
    }

    public ITrigger getTrigger() {
        return trigger;
    }

}
