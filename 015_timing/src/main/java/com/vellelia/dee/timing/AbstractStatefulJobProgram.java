/*
 * Does the same for stateful jobs. execute checks through ScheduleRuntimeManage that the named
 * schedule exists and is started, times the subclass's _execute, judges success from the returned
 * TimingTaskReturnMessage, and passes the times, outcome and error text to WriteToLog. cancel
 * calls _cancel only under that same check.
 */
package com.vellelia.dee.timing;

import com.vellelia.dee.timing.runtime.ScheduleRuntimeInfo;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeManage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * 状态作业实现该类
 *
 */
public abstract class AbstractStatefulJobProgram implements IStatefulJobProgram {

	
	/**
	 * A single static formatter serves all threads, so it is only used inside synchronized(sdf).
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
	
	@Override
	public void cancel(IJobContext context) {
		// 仅在任务已启动时取消
		
		ScheduleRuntimeInfo sri = ScheduleRuntimeManage.getInstance().getScheduleMi(context.getScheduleName());

		if(sri != null){
			if(sri.isStarted()){
				_cancel(context);
			}
		}
	}
	

	@Override
	public void execute(IJobContext context) {
		// 如果调用时，任务已经关闭，则不再执行
		Date starttime = null;
		Date endtime = null;
		Boolean isSuccess=false;
	
		ScheduleRuntimeInfo sri = ScheduleRuntimeManage.getInstance().getScheduleMi(context.getScheduleName());
		TimingTaskReturnMessage ttrm = null;
		String msg = null;
		
		// Both conditions must hold; otherwise starttime, endtime and ttrm stay null and the
		// method returns before logging.
		if(sri != null){
			if(sri.isStarted()){
				 starttime = new Date();
				 ttrm = (TimingTaskReturnMessage) _execute(context);
				 // A run fails if the context reports an error or the Mule reply exists with an
				 // exception payload; a null reply without a context error counts as success.
				 if(ttrm.isMuleContextIsError() ||( ttrm.getMuleReturnMessage()!=null&&ttrm.getMuleReturnMessage().getExceptionPayload()!=null)){
					isSuccess = false;
				 }
				else{
					 isSuccess = true;
				 }
				 
				endtime = new Date();
			}
		}
		if(ttrm == null){
			return;
		}
		
		if(isSuccess==false){
			// Error text comes from the captured exception when the context failed, else from the
			// root exception of the Mule reply's payload.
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
	
	//在子类中创建执行对象   
	public abstract Object _execute(IJobContext context); 
	public abstract Object _cancel(IJobContext context);
}
