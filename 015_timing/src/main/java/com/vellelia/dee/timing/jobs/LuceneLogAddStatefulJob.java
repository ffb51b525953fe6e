/*
 * Runs one incremental pass of log indexing into Lucene via logToLucene. Only an "indexStatus" of
 * 1 counts as success. Any other value stores the "msg" text as the exception.
 */
package com.vellelia.dee.timing.jobs;

import com.vellelia.dee.timing.AbstractStatefulJobProgram;
import com.vellelia.dee.timing.IJobContext;
import com.vellelia.dee.timing.ILogOperate;
import com.vellelia.dee.timing.TimingTaskReturnMessage;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeManage;

import java.util.Map;

/**
 * lucene日志增量备份
 */
public class LuceneLogAddStatefulJob extends AbstractStatefulJobProgram {

	@Override
	public Object _cancel(IJobContext context) {
		return null;
	}

	@Override
	public Object _execute(IJobContext context) {
		TimingTaskReturnMessage ttrm = new TimingTaskReturnMessage();
		try {
			ILogOperate altl = ScheduleRuntimeManage.getInstance().getLogOrerate();
			Map map = altl.logToLucene();
			// If indexStatus is absent, unboxing throws a NullPointerException. The catch below
			// reports that as an error.
			if(((Integer)map.get("indexStatus")).intValue()==1){
				ttrm.setMuleContextIsError(false);
			}else{
				ttrm.setMuleContextIsError(true);
				ttrm.setException(new Exception((String)map.get("msg")));
			}
		} catch (Exception e) {
			ttrm.setMuleContextIsError(true);
			ttrm.setException(e);
		}
		return ttrm;
	}

}
