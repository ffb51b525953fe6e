package com.vellelia.dee.timing;

import java.util.Date;

/**
 * A trigger of a schedule: it fires between its start time and its end time (none: no end).
 */
public abstract class Trigger {

	private Date startTime;

	private Date endTime;

	public Trigger(Date startTime, Date endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}
}
