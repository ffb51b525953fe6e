/*
 * Deletes log records whose starttimestamp falls between the epoch and a cutoff of now minus the
 * configured keepLogDays. The outcome is reported in a TimingTaskReturnMessage. The Boolean under
 * "result" in the returned map marks success, and on failure the "data" string becomes the
 * exception text.
 */
package com.vellelia.dee.timing.jobs;

import com.vellelia.dee.timing.AbstractStatefulJobProgram;
import com.vellelia.dee.timing.IJobContext;
import com.vellelia.dee.timing.ILogOperate;
import com.vellelia.dee.timing.TimingTaskReturnMessage;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeManage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 日志删除任务
 */
public class LogDeleteStatefulJob extends AbstractStatefulJobProgram {

	@Override
	public Object _cancel(IJobContext context) {
		return null;
	}

	@Override
	public Object _execute(IJobContext context) {
		TimingTaskReturnMessage ttrm = new TimingTaskReturnMessage();
		try {
			ILogOperate altl = ScheduleRuntimeManage.getInstance().getLogOrerate();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			//保留日志时间最大天数
			String dateLower = "1970-01-01 00:00:00";
			// With keepLogDays 7, the cutoff is now minus 7 × 86,400,000 ms, formatted to the
			// second. The multiplication is done in long because of the Long factor.
			String  dateUpper = sdf.format(new Date(System.currentTimeMillis()-(new Long(1000*60*60*24))*ScheduleRuntimeManage.getInstance().getKeepLogDays()));
			Map map = altl.deleteLog("starttimestamp", dateLower, dateUpper, true);
			// A missing "result" entry fails the unboxing. The catch below records that as an
			// error.
			if((Boolean)map.get("result")){
				ttrm.setMuleContextIsError(false);
			}else{
				ttrm.setMuleContextIsError(true);
				ttrm.setException(new Exception((String)map.get("data")));
			}
		} catch (Exception e) {
			ttrm.setMuleContextIsError(true);
			ttrm.setException(e);
		}
		return ttrm;
	}

}
