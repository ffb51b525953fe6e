/*
 * Deletes logs older than a configured retention period and records the run. execute reads the
 * system configuration and derives a cutoff from it. It removes file logs, then detail,
 * runtime-exception and warning logs dated between 1970-01-01 and the cutoff, using one shared
 * criteria map. It then combines the four results and writes a timing-task log entry.
 */
package com.vellelia.dee.integration.handle;

import com.vellelia.dee.integration.monitor.manage.GlobalStoreDataSourceManage;
import com.vellelia.dee.integration.util.SpringContextUtil;
import com.vellelia.dee.integration.web.interfaceStatusLog.LogOperate;
import com.vellelia.dee.web.data.access.FileDeployDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.interfaceStatusLog.FileLogOperator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日志清除类
 *
 */
public class LogDeleteStatefulJob {
	protected Log logger = LogFactory.getLog(getClass());

	private IDeployDataAccess deployDataAccess = new FileDeployDataAccess();// 配置文件操作类

	private String dateLower = "1970-01-01 00:00:00";//删除起始时间

	/**
	 * Looked up from the Spring context when the job is constructed, so the context must already
	 * be available.
	 */
	private GlobalStoreDataSourceManage gsdsm = SpringContextUtil
			.getBean(GlobalStoreDataSourceManage.class);

	public void execute() throws ParseException {
		String errorInfo ="";
		boolean isSuccess = true;
		String starttime = "";
		String endtime = "";
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss SSS");
		starttime = simpleDateFormat.format(date);
		//获取系统配置
		Map systemConfigMap = deployDataAccess.getSystemConfigMap();
				// Without a configuration the job stops before deleting or recording anything.
				if (systemConfigMap == null) {
					return;
				}
				Object logKeepDaysObj = systemConfigMap.get("logKeepDays");
					if(logKeepDaysObj == null){
						logKeepDaysObj = "90";
					}
					Integer logKeepDays = Integer.valueOf(logKeepDaysObj.toString());
					// Retention in milliseconds; the default of 90 days gives 90*24*60*60*1000 =
					// 7,776,000,000.
					long Intervals = logKeepDays*24*60*60*1000L; 
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The cutoff is now minus the retention, formatted to whole seconds; it is parsed
				// back below to become the end of the deletion window.
				String dateUpper = sdf.format(new Date(System.currentTimeMillis()-Intervals));
				String storageType = systemConfigMap.get("storageType")==null ? "2" : (String)systemConfigMap.get("storageType");
		                
                //处理文件日志
		        Map deleteFileLog = FileLogOperator.deleteFileLog(System.currentTimeMillis(),Intervals);
				//处理日志明细
			
				Map map = new HashMap();
				Date date1 = sdf.parse(dateLower);
				Date date2 = sdf.parse(dateUpper);
				
					// This single map is the criteria for the detail, runtime-exception and
					// warning deletions, so any change here affects all three.
					map.put("start", date1.getTime());
					map.put("end", date2.getTime());
					map.put("deployDataAccess", deployDataAccess);
					map.put("useTimeStampMin",0);
					map.put("useTimeStampMax",999999999);
					map.put("status", -1);
					map.put("storageType",storageType);
					map.put("connectParams", systemConfigMap.get("connectParams"));
				// 处理索引明细
					Map deleteDetailLog = LogOperate.deleteLog(deployDataAccess, map);
				//处理运行时异常
					DataSource dataSource = null;
					// dataSource stays null when no global store exists; both LogOperate calls
					// below receive it either way.
					if(gsdsm.isExist()){
						dataSource = gsdsm.getDataSource();
					}
		         	Map deleteRuntimeExceptionLog = LogOperate.deleteRuntimeExceptionLog(map,dataSource);
				//处理告警信息								
					Map deleteWarningInfoLog = LogOperate.deleteWarningInfoLog(map,dataSource);
				//全局判断
				isSuccess = (Boolean) deleteFileLog.get("result")&&(Boolean) deleteDetailLog.get("result")
						&&(Boolean) deleteRuntimeExceptionLog.get("result")&&(Boolean) deleteWarningInfoLog.get("result");
				if (isSuccess == false) {
					// On failure, the data entries of all four results are joined, including those
					// that succeeded.
					errorInfo = ((String) deleteFileLog.get("data"))+deleteDetailLog.get("data")
							+deleteRuntimeExceptionLog.get("data")
							+deleteWarningInfoLog.get("data");
					logger.error("\r\n**********定时任务日志删除失败**********\r\n"
							+ errorInfo);
				}
			// The run is recorded whether or not deletion succeeded.
			Date date3 = new Date();
			endtime = simpleDateFormat.format(date3);
			Map m = new HashMap();
			m.put("starttime", starttime);
			m.put("endtime", endtime);
			m.put("msg", errorInfo);
			m.put("interfaceName", "SystemTimeTask");
			m.put("serviceName", "定时删除日志");
			m.put("timingTaskId", "4028b88148f2b7dd0148f2bb17870000");
			m.put("jobtype","LogDeleteStatefulJob");
			m.put("isSuccess", isSuccess);
			deployDataAccess.systemTimingTaskLogRecord(m);
	}
}
