package com.vellelia.dee.timing.runtime;

import java.util.Date;

/**
 * The run state of one schedule, kept by ScheduleRuntimeManage under the schedule's name: the
 * jobs run only while it is started.
 */
public class ScheduleRuntimeInfo {

	private String scheduleNameId;

	private String startId;

	private Date startDate;

	private Date lastExecutedDate;

	private boolean started;

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setStartId(String startId) {
		this.startId = startId;
	}

	public void setLastExecutedDate(Date lastExecutedDate) {
		this.lastExecutedDate = lastExecutedDate;
	}

	public void setScheduleNameId(String scheduleNameId) {
		this.scheduleNameId = scheduleNameId;
	}
}
