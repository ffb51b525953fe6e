package com.vellelia.dee.integration.timingtask;

/**
 * @see 标注为5分钟一执行的定时任务
 */
public interface CycleEveryFiveMinutesTimingTask extends Runnable {
}
