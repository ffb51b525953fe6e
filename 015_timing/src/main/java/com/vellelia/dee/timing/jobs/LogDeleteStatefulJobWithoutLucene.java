/*
 * Deletes logs through deleteLogWithoutLucene between the epoch and a cutoff one day later than
 * keepLogDays alone would give. The result is reported in a TimingTaskReturnMessage. A false
 * "result" turns "data" into the stored exception, and any thrown exception is stored the same
 * way.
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
public class LogDeleteStatefulJobWithoutLucene extends AbstractStatefulJobProgram {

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
			// The cutoff uses keepLogDays − 1. With 7 it is now minus 6 days, and with 1 the
			// cutoff is the current moment.
			String  dateUpper = sdf.format(new Date(System.currentTimeMillis()- (new Long(1000*60*60*24))*(ScheduleRuntimeManage.getInstance().getKeepLogDays()-1)));
			Map map = altl.deleteLogWithoutLucene(dateLower, dateUpper);
			// A missing or non-Boolean "result" throws here and is caught below as a failure.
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
