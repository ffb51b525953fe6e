/*
 * Turns a timing-task map into a Quartz schedule. execute copies the map into the job's settings,
 * resolves the job class from its jobtype and builds a CompondTrigger of cron triggers or one
 * simple trigger. It then marks the task's runtime record started before adding the schedule under
 * the task name. Any failure removes a same-named schedule and is rethrown as a RuntimeException.
 */
package com.vellelia.dee.timing;

import com.vellelia.dee.timing.quartz.CompondTrigger;
import com.vellelia.dee.timing.quartz.QuartzJobDefination;
import com.vellelia.dee.timing.quartz.QuartzScheduleManage;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeInfo;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeManage;
import com.vellelia.himalaya.logging.Logger;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TimingTaskOperate {

	private TimingTaskOperate() {
	}

	private static TimingTaskOperate instance = null;

	private static final Logger log = Logger.getLogger(TimingTaskOperate.class);

	public static TimingTaskOperate getInstance() {
		if (instance == null) {
			synchronized (TimingTaskOperate.class) {
				if (instance == null) {
					instance = new TimingTaskOperate();
				}
			}
		}

		return instance;
	}

	/**
	 * 开始执行定时任务
	 */
	public void execute(Map timingjob, String interfaceName, String serviceName, String address) {
		String timingTaskId = null;
		String taskName = null;
		try {
			UUIDHexGenerator generator = new UUIDHexGenerator();

			timingTaskId = (String) timingjob.get("id");
			taskName = (String) timingjob.get("taskname");

			// The task's own settings (e.g. the exchange centre's for ActiveDispatch...) reach its job.
			Map map = new HashMap(timingjob);
			// The keys timingTaskId, interfaceName, serviceName and jobtype match those WriteToLog
			// reads from the job context config.
			map.put("timingTaskId", timingTaskId);
			// With no interface name, serviceName and vmUrl are not added either, even if they are
			// given.
			if (interfaceName != null) {
				map.put("interfaceName", interfaceName);
				map.put("serviceName", serviceName);
				map.put("vmUrl", address);
			}
			map.put("jobtype", (String) timingjob.get("jobtype"));
		// 此处传入任务执行模板的路径
			String jobType=new StringBuilder("com.vellelia.dee.timing.jobs.").append(timingjob.get("jobtype").toString()).toString();
			IJobDefination jobDef = new QuartzJobDefination(Class.forName(jobType), null, map);
			// 此处传入判断时间类型(true 执行一次添加简单类型的触发器 其他值添加表达式类型的触发器)
			CompondTrigger ct = new CompondTrigger();
			// Only the string "true" selects one simple trigger. Any other value takes the cron
			// branch, and a missing tasktype throws.
			if (!timingjob.get("tasktype").toString().equals("true")) {
				// 此处传入写入任务表达式(crons取值范围)
				List<Map> task = (List<Map>) timingjob.get("task");
				// Here task is a list of maps, each giving a cron expression under crons. Every
				// cron trigger starts now and has no end time.
				int size = task.size();
				for (int i = 0; i < size; i++) {
					CronTrigger cronTrigger = new CronTrigger(new Date(), null, (String) task.get(i).get("crons"));

					ct.addTrigger(cronTrigger);
				}
			} else {

				Map task = (Map) timingjob.get("task");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date starttime = null;
				Date endtime = null;
				int runtimes = 0;
				Long intervaltime = 0l;
				// 此处传入执行时间开始时间
				if ((String) task.get("starttime") != null) {
					starttime = sdf.parse((String) task.get("starttime"));
				} else {
					starttime = new Date();
				}
				// 此处传入执行时间结束时间
				if ((String) task.get("endtime") != null) {
					endtime = sdf.parse((String) task.get("endtime"));
				}
				// The runtimes and intervaltime keys must be present, since toString on a missing
				// value throws. An empty string keeps the value at 0.
				if (task.get("runtimes").toString().length() != 0) {
					// 此处传入执行次数
					runtimes = Integer.parseInt((String) task.get("runtimes"));
				}
				// 此处传入执行时间间隔（秒）
				if (task.get("intervaltime").toString().length() != 0) {
					// Seconds become milliseconds by appending three zeros: "30" gives "30000",
					// that is 30000 ms.
					intervaltime = Long.parseLong(task.get("intervaltime") + "000");
				}
				SimpleTrigger simpleTrigger = new SimpleTrigger(starttime, endtime, runtimes, intervaltime);
				ct.addTrigger(simpleTrigger);
			}

			ScheduleRuntimeInfo runtimeInfo = null;

			Map<String, ScheduleRuntimeInfo> scheduleMap = ScheduleRuntimeManage.getInstance().getScheduleMiMap();
			// A record already kept under the task name is restarted with a new start id, and its
			// last executed date is reset to the start date. Otherwise a new record takes the task
			// id as its scheduleNameId.
			if (scheduleMap.containsKey(taskName)) {
				runtimeInfo = scheduleMap.get(taskName);
				runtimeInfo.setStartDate(new Date());
				runtimeInfo.setStartId((String) generator.generate());
				runtimeInfo.setLastExecutedDate(runtimeInfo.getStartDate());
				runtimeInfo.setStarted(true);
			} else {
				runtimeInfo = new ScheduleRuntimeInfo();
				runtimeInfo.setScheduleNameId(timingTaskId);
				runtimeInfo.setStartDate(new Date());
				runtimeInfo.setStarted(true);
				runtimeInfo.setStartId((String) generator.generate());
				ScheduleRuntimeManage.getInstance().getScheduleMiMap().put(taskName, runtimeInfo);
			}
			// Scheduled only once its runtime state is started: a job that fires first finds none and skips its run.
			QuartzScheduleManage.getInstance().addSchedule(taskName, jobDef, ct);
			log.info("\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd" + taskName + "\ufffd\ufffd\ufffd\ufffd\ufffd\u0279\ufffd");

		} catch (Exception e) {
			// 添加失败时移除已添加的同名调度
			try {
				// Removes only the first schedule whose name equals taskName, using its id. If
				// this cleanup fails, its error is thrown instead of the original one.
				List<ISchedule> list = QuartzScheduleManage.getInstance().getAllSchedules();
				Iterator it = list.iterator();
				while (it.hasNext()) {
					ISchedule obj = (ISchedule) it.next();
					if (obj.getName().equals(taskName)) {
						QuartzScheduleManage.getInstance().removeSchedule(obj.getId());
						break;
					}
				}
			} catch (TimingException e1) {
				throw new RuntimeException(e1);
			}
			throw new RuntimeException(e);
		}
	}

}
