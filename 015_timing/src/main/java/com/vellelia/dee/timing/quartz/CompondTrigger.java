/*
 * Groups the triggers of one schedule into a single ITrigger, keeping simple and cron triggers in
 * separate lists; TriggerHelper builds one when it reads a job's triggers back from Quartz.
 */
package com.vellelia.dee.timing.quartz;

import com.vellelia.dee.timing.CronTrigger;
import com.vellelia.dee.timing.ITrigger;
import com.vellelia.dee.timing.SimpleTrigger;
import com.vellelia.dee.timing.Trigger;
import com.vellelia.himalaya.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class CompondTrigger implements ITrigger {
    
    private static final Logger log = Logger.getLogger(CompondTrigger.class);
    
    private List<SimpleTrigger> simpleTriggers = new ArrayList<SimpleTrigger>();
    private List<CronTrigger> cronTriggers = new ArrayList<CronTrigger>();

    /**
     * Sorts the trigger into a list by its runtime type; any other Trigger subtype is only logged
     * and is not stored.
     */
    public void addTrigger(Trigger trigger) {
        if (trigger instanceof SimpleTrigger)
            simpleTriggers.add((SimpleTrigger) trigger);
        else if (trigger instanceof CronTrigger)
            cronTriggers.add((CronTrigger) trigger);
        else
            log.warn("UnExpecting type of trigger");
    }

    /**
     * Builds a new list on each call with the simple triggers first and then the cron ones, so
     * insertion order holds only within each kind.
     */
    public List<Trigger> getTriggers() {
        List<Trigger> allTriggers = new ArrayList<Trigger>();
        allTriggers.addAll(simpleTriggers);
        allTriggers.addAll(cronTriggers);
        return allTriggers;
    }
}
