/*
 * Runs a stateless job's subclass work only while its schedule is registered and started, and logs
 * each run. execute looks up the schedule's runtime info by name, times the call to _execute,
 * treats the returned message as failed when the context flagged an error or the Mule reply
 * carries an exception payload, picks out the error text, then hands the formatted times to
 * WriteToLog. cancel applies the same started check before delegating to _cancel.
 */
package com.vellelia.dee.timing;

import com.vellelia.dee.timing.runtime.ScheduleRuntimeInfo;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeManage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * 非状态作业实现该类
 * 
 */
public abstract class AbstractJobProgram implements IJobProgram {

	
	/**
	 * Shared by every instance and thread, so each format call is made inside synchronized(sdf),
	 * as SimpleDateFormat holds mutable state.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
	
	@Override
	public void cancel(IJobContext context) {
		//Only cancel when the schedule has been started.
		
		ScheduleRuntimeInfo sri = ScheduleRuntimeManage.getInstance().getScheduleMi(context.getScheduleName());

		// An unknown or not-yet-started schedule is skipped silently, with no cancel call.
		if(sri != null){
			if(sri.isStarted()){
				_cancel(context);
			}
		}
	}
	
	@Override
	public void execute(IJobContext context) {
		//If the schedule has been shutdown, the job does not execute.
		Date starttime = null;
		Date endtime = null;
		Boolean isSuccess=false;
	
		
		ScheduleRuntimeInfo sri = ScheduleRuntimeManage.getInstance().getScheduleMi(context.getScheduleName());
		TimingTaskReturnMessage ttrm = null;
		String msg = null;
		
		if(sri != null){
			if(sri.isStarted()){
				 starttime = new Date();
				 ttrm = (TimingTaskReturnMessage) _execute(context);
				 if(ttrm.isMuleContextIsError() ||( ttrm.getMuleReturnMessage()!=null&&ttrm.getMuleReturnMessage().getExceptionPayload()!=null)){
					isSuccess = false;
				 }
				else{
					 isSuccess = true;
				 }
				 
				endtime = new Date();
			}
		}
		// ttrm is still null only when the schedule was unknown or not started, so nothing ran and
		// nothing is logged.
		if(ttrm == null){
			return;
		}
		if(isSuccess==false){
			// A context error takes its text from the stored exception; otherwise the failure came
			// from the Mule reply, whose exception payload's root cause supplies the message.
			if(ttrm.muleContextIsError){
				msg = ttrm.getException().getMessage();
			}else{
				msg = ttrm.getMuleReturnMessage().getExceptionPayload().getRootException().getMessage();
			}
		}
		String startStr;
		String endStr;
		synchronized (sdf) {
			startStr = sdf.format(starttime);
			endStr = sdf.format(endtime);
		}
		WriteToLog.getInstance().execute(context, startStr, endStr, isSuccess, msg);
		
	}
	
	//Create execution objects in subclasses
	public abstract Object _execute(IJobContext context); 
	public abstract Object _cancel(IJobContext context);

}
