package com.vellelia.dee.timing;

import java.util.Date;

/**
 * Fires at the times a Quartz cron expression names, between the start and end times.
 */
public class CronTrigger extends Trigger {

	private String cronExpression;

	public CronTrigger(Date startTime, Date endTime, String cronExpression) {
		super(startTime, endTime);
		this.cronExpression = cronExpression;
	}

	public String getCronExpression() {
		return cronExpression;
	}
}
