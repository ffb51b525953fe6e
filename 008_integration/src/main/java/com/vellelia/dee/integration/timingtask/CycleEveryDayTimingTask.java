package com.vellelia.dee.integration.timingtask;

/**
 * @see 标注类为每日执行的定时任务
 */
public interface CycleEveryDayTimingTask extends Runnable {

}
