/*
 * Spring-scheduled triggers, every five minutes, hourly and daily at midnight, that look up every
 * bean implementing the matching marker interface. Each bean is submitted to a shared pool of six
 * threads, so the tasks run off the scheduler thread.
 */
package com.vellelia.dee.integration.timingtask;

import com.vellelia.dee.integration.util.SpringContextUtil;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DeeTimingTaskExecutor {
	// 定时任务线程池
	private ExecutorService es = Executors.newFixedThreadPool(6);

	@Scheduled(cron = "0 */5 * * * ?")
	public void cycleEveryFiveMinutesTimingTask() {
		Map<String, CycleEveryFiveMinutesTimingTask> mc = SpringContextUtil.getApplicationContext()
				.getBeansOfType(CycleEveryFiveMinutesTimingTask.class);
		for (CycleEveryFiveMinutesTimingTask ct : mc.values()) {
			// Submission returns at once, and tasks beyond six wait in the pool's unbounded queue;
			// overlapping firings can run the same task concurrently.
			es.execute(ct);
		}
	}

	@Scheduled(cron = "0 0 * * *  ?")
	public void cycleEveryHourTimingTask() {
		Map<String, CycleEveryHourTimingTask> mc = SpringContextUtil.getApplicationContext()
				.getBeansOfType(CycleEveryHourTimingTask.class);
		for (CycleEveryHourTimingTask ct : mc.values()) {
			es.execute(ct);
		}
	}

	
	@Scheduled(cron = "0 0 0 * * ?")
	public void cycleEveryDayTimingTask() {
		Map<String, CycleEveryDayTimingTask> mc = SpringContextUtil.getApplicationContext()
				.getBeansOfType(CycleEveryDayTimingTask.class);
		for (CycleEveryDayTimingTask ct : mc.values()) {
			es.execute(ct);
		}
	}

	
}
