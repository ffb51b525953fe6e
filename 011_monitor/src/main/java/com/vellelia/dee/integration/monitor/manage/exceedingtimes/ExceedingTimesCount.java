/*
 * Counts events in fixed time windows and reports whether a closed window went over a limit.
 * accumulation bumps a thread-safe counter from any caller. check, called periodically, closes the
 * window once the clock passes its end, keeps that window's start and count for the getters, moves
 * the start forward by frequency and restarts the counter.
 */
package com.vellelia.dee.integration.monitor.manage.exceedingtimes;

import java.util.concurrent.atomic.AtomicLong;

public class ExceedingTimesCount {

    private AtomicLong timesCount = new AtomicLong(0);

    private long frequency;

    private long times;

    private long timeMillis;

    private long lastCount;

    private long lastTimeMillis;

    public ExceedingTimesCount(long frequency, long times, long timeMillis) {
        this.frequency = frequency;
        this.times = times;
        this.timeMillis = timeMillis;
    }

    public void accumulation() {
        timesCount.incrementAndGet();
    }

    public long getLastCount() {
        return lastCount;
    }

    public long getLastTimeMillis() {
        return lastTimeMillis;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public boolean check() {
        boolean flag = true;
        long now = System.currentTimeMillis();
        // Example: with start 1000, frequency 500 and times 5, a check at 1600 after 6 events
        // returns false, records 1000 and 6, and moves the start to 1500.
        if (now > timeMillis + frequency) {
            if (timesCount.longValue() > times) {
                flag = false;
            }
            lastTimeMillis = timeMillis;
            timeMillis += frequency;
            lastCount = timesCount.longValue();
            timesCount.set(0);
        }
        return flag;
    }
}
