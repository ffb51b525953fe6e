/*
 * Every five minutes, passes the results of getServiceInfo and getDbServiceInfo to
 * saveAndResetServiceInfo on the service record manager's current service-information object, with
 * null as the third argument.
 */
package com.vellelia.dee.integration.timingtask.taskjob;

import com.vellelia.dee.integration.monitor.manage.ServiceRecordInformationManage;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.timingtask.CycleEveryFiveMinutesTimingTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceInvokeInfoRsetTaskJob implements CycleEveryFiveMinutesTimingTask {
	@Autowired
	private ServiceRuntimeInfoManage si;
	@Autowired
	private ServiceRecordInformationManage serviceRecordInformationManage;
	@Override
	public void run() {
		serviceRecordInformationManage.obtainEarlyServiceInformation().saveAndResetServiceInfo(si.getServiceInfo(),si.getDbServiceInfo(),null);
	}
}
