package com.vellelia.dee.integration.timingtask;

/**
 * @see 标注类为每小时执行的定时任务
 */
public interface CycleEveryHourTimingTask extends Runnable {

}
