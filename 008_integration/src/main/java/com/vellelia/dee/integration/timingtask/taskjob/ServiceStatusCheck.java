/*
 * Every five minutes, checks the deployed interfaces against runtime service information and
 * restarts the ones reported back. ServiceStatusCheckUtils gets the folder context map and the
 * service info and returns interface names; each name is stopped and then started through
 * IntegrationContextManage.
 */
package com.vellelia.dee.integration.timingtask.taskjob;

import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.monitor.util.ServiceStatusCheckUtils;
import com.vellelia.dee.integration.timingtask.CycleEveryFiveMinutesTimingTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceStatusCheck implements CycleEveryFiveMinutesTimingTask {
	protected Log logger = LogFactory.getLog(this.getClass());
	@Autowired
	private IntegrationContextManage integrationContextManage;
	@Autowired
	private ServiceRuntimeInfoManage serviceRuntimeInfoManage;
	@Override
	public void run() {
		logger.debug("服务检查开始!");
		List<String> interfaces = ServiceStatusCheckUtils.serviceStatusCheck(integrationContextManage.getFolderContextMap(), serviceRuntimeInfoManage.getServiceInfo());
		logger.debug("服务检查结束!");
		// Stop runs before start for each interface, so a restart begins from a stopped context;
		// an empty list restarts nothing.
		for(String anInterface : interfaces) {
			integrationContextManage.stop(anInterface);
			integrationContextManage.start(anInterface);
		}
	}
	
}
