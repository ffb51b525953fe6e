/*
 * A trigger with start and end times plus a mutable repeat count and repeat interval.
 */
package com.vellelia.dee.timing;

import java.util.Date;

/**
 * 
 *	Simple Timing Execution at the Beginning and End of Time
 *	
 */

public class SimpleTrigger   extends Trigger {
	private int repeatCount;
	/**
	 * TimingTaskOperate passes milliseconds here, converted from seconds, and a count of 0 when
	 * none is given.
	 */
	private long repeatInterval;
	
	public SimpleTrigger(Date startTime, Date endTime, int repeatCount,
			long repeatInterval) {
		super(startTime, endTime);
		this.repeatCount = repeatCount;
		this.repeatInterval = repeatInterval;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public long getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public void setRepeatInterval(long repeatInterval) {
		this.repeatInterval = repeatInterval;
	}	
}
