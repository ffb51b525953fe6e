/*
 * Exposes a schedule's triggers as a list of Trigger objects.
 */
package com.vellelia.dee.timing;

import java.util.List;

/**
 *	Scheduler
 *	
 */

public interface ITrigger {

	public List<Trigger> getTriggers();
}
