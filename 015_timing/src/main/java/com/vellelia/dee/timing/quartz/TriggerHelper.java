/*
 * Converts triggers between this package's types and Quartz triggers in both directions.
 * himalaya2Quartz copies start, end, and repeat or cron settings into new unnamed Quartz triggers,
 * which addSchedule then names and binds to a job. quartz2Himalaya rebuilds a CompondTrigger from
 * the triggers Quartz holds for one job. Triggers of any other type are logged and skipped in both
 * directions.
 */
package com.vellelia.dee.timing.quartz;

import com.vellelia.dee.timing.CronTrigger;
import com.vellelia.dee.timing.ITrigger;
import com.vellelia.dee.timing.SimpleTrigger;
import com.vellelia.himalaya.logging.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.quartz.Trigger;

public class TriggerHelper {
    
    private static final Logger log = Logger.getLogger(TriggerHelper.class);
    
    /**
     * Output follows the order of getTriggers. A trigger that cannot be converted is left out, so
     * the result may be shorter than the input or empty.
     */
    public static List<Trigger> himalaya2Quartz(ITrigger triggers) {
        List<com.vellelia.dee.timing.Trigger> himalayaTriggers = triggers.getTriggers();
        List<Trigger> quartzTriggers = new ArrayList<Trigger>();
        for (int i = 0; i < himalayaTriggers.size(); i++) {
            if (himalayaTriggers.get(i) instanceof SimpleTrigger) {
                SimpleTrigger himalayaTrigger = (SimpleTrigger) himalayaTriggers.get(i);
                // The repeat count and interval are copied without any check or conversion.
                org.quartz.SimpleTrigger quartzTrigger = new org.quartz.SimpleTrigger();
                quartzTrigger.setStartTime(himalayaTrigger.getStartTime());
                quartzTrigger.setEndTime(himalayaTrigger.getEndTime());
                quartzTrigger.setRepeatCount(himalayaTrigger.getRepeatCount());
                quartzTrigger.setRepeatInterval(himalayaTrigger.getRepeatInterval());
                quartzTriggers.add(quartzTrigger);
            }
            else if (himalayaTriggers.get(i) instanceof CronTrigger) {
                // setCronExpression throws ParseException for an invalid expression; that one
                // trigger is then dropped with a warning, and the remaining triggers still
                // convert.
                try {
                    CronTrigger himalayaTrigger = (CronTrigger) himalayaTriggers.get(i);
                    org.quartz.CronTrigger quartzTrigger = new org.quartz.CronTrigger();
                    quartzTrigger.setStartTime(himalayaTrigger.getStartTime());
                    quartzTrigger.setEndTime(himalayaTrigger.getEndTime());
                    quartzTrigger.setCronExpression(himalayaTrigger.getCronExpression());
                    quartzTriggers.add(quartzTrigger);
                }
                catch (ParseException e) {
                    log.warn("Error in create CronTrigger", e);
                }
            }
            else {
                log.warn("UnExpecting type of trigger");
            }
        }
        return quartzTriggers;
    }

    /**
     * Only start, end and the type-specific settings carry over, not Quartz names or groups. An
     * empty array gives an empty CompondTrigger.
     */
    public static ITrigger quartz2Himalaya(Trigger[] triggers) {
        CompondTrigger trigger = new CompondTrigger();
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i] instanceof org.quartz.SimpleTrigger) {
                // Start and end come from the base Quartz Trigger, while the repeat settings need
                // the SimpleTrigger cast.
                SimpleTrigger triggerTmp = new SimpleTrigger(triggers[i].getStartTime(), triggers[i].getEndTime(),
                        ((org.quartz.SimpleTrigger) triggers[i]).getRepeatCount(),
                        ((org.quartz.SimpleTrigger) triggers[i]).getRepeatInterval());
                trigger.addTrigger(triggerTmp);
            }
            else if (triggers[i] instanceof org.quartz.CronTrigger) {
                CronTrigger triggerTmp = new CronTrigger(triggers[i].getStartTime(), triggers[i].getEndTime(),
                        ((org.quartz.CronTrigger) triggers[i]).getCronExpression());
                trigger.addTrigger(triggerTmp);
            }
            else {
                log.warn("UnExpecting type of trigger");
            }
        }
        return trigger;
    }

}
