/*
 * Quartz job that reads the Spring context stored in the scheduler context under
 * applicationContextKey. It then passes the MessageProxy bean to the execute method of the
 * DeeIntergrationTransformer bean, and logs the start and end of each run with the scheduler name.
 */
package com.vellelia.dee.integration.timingtask;

import com.vellelia.dee.integration.DeeIntergrationTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class DeeTimeJobs extends QuartzJobBean {
	protected transient Log logger = LogFactory.getLog(getClass());

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		try {
			logger.info("定时任务[" + context.getScheduler().getMetaData().getSchedulerName() + "]开始执行!");
			DeeIntergrationTransformer dit = getApplicationContext(context).getBean(DeeIntergrationTransformer.class);
			MessageProxy mp = getApplicationContext(context).getBean(MessageProxy.class);
			dit.execute(mp);
			logger.info("定时任务[" + context.getScheduler().getMetaData().getSchedulerName() + "]结束执行!");

		} catch (Throwable e) {
			// Any failure, including Errors, is wrapped so that Quartz records the run as failed.
			throw new JobExecutionException(e);
		}

	}

	private ApplicationContext getApplicationContext(final JobExecutionContext jobexecutioncontext) {
		try {
			// Returns null if nothing is stored under this key, and the getBean calls above then
			// fail with NullPointerException, which is wrapped in turn.
			return (ApplicationContext) jobexecutioncontext.getScheduler().getContext().get("applicationContextKey");
		} catch (SchedulerException e) {
			logger.error("jobexecutioncontext.getScheduler().getContext() error!", e);
			throw new RuntimeException(e);
		}
	}

}
