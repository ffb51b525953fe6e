/*
 * Adds logs to the Lucene index through IndexlogOperator, and always records the run as a
 * timing-task log entry with its start and end times, success flag and error text.
 */
package com.vellelia.dee.integration.handle;

import com.vellelia.dee.integration.web.interfaceStatusLog.IndexlogOperator;
import com.vellelia.dee.web.data.access.FileDeployDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LuceneLogAddStatefulJob {
	protected Log logger = LogFactory.getLog(getClass());
	private IDeployDataAccess deployDataAccess = new FileDeployDataAccess();// 配置文件操作类

	public void execute() {
		String errorInfo = "";
		boolean isSuccess = true;
		String starttime = "";
		String endtime = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss SSS");
		try {
			Date date = new Date();
			starttime = simpleDateFormat.format(date);
			Map map = IndexlogOperator.addLogToLucene(deployDataAccess);
			Integer indexStatus = (Integer) map.get("indexStatus");
			// An indexStatus of 0 marks failure and takes its text from msg; a missing indexStatus
			// fails when unboxed and is handled by the catch below.
			if(indexStatus == 0){
				isSuccess = false;
				errorInfo = map.get("msg").toString();
			}
		} catch (Exception e) {
			// Records the cause's text when there is one, otherwise the exception's own text.
			errorInfo = e.getCause() != null ? e.getCause().toString() : e.toString();
			isSuccess = false;
			logger.error("**********定时任务添加日志到Lucene失败**********", e);
		}
		// Reached after both success and failure, so every run is logged.
		Date date1 = new Date();
		endtime = simpleDateFormat.format(date1);
		Map m = new HashMap();
		m.put("starttime", starttime);
		m.put("endtime", endtime);
		m.put("msg", errorInfo);
		m.put("interfaceName", "SystemTimeTask");
		m.put("serviceName", "定时添加日志");
		m.put("timingTaskId", "4028b88148ba2aa90148ba2ca7470000");
		m.put("jobtype","LuceneLogAddStatefulJob");
		m.put("isSuccess", isSuccess);
		deployDataAccess.systemTimingTaskLogRecord(m);
	}
}
