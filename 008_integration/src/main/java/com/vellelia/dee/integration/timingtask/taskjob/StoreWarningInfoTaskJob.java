/*
 * Every five minutes, passes the warning information from ServiceRuntimeInfoManage to
 * saveWarningInfo on the current early-warning object of WarningInformationManage.
 */
package com.vellelia.dee.integration.timingtask.taskjob;

import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.monitor.manage.WarningInformationManage;
import com.vellelia.dee.integration.timingtask.CycleEveryFiveMinutesTimingTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StoreWarningInfoTaskJob implements CycleEveryFiveMinutesTimingTask  {
	@Autowired
	private ServiceRuntimeInfoManage serviceRuntimeInfoManage;
	@Autowired
	private WarningInformationManage warningInformationManage;
	
	@Override
	public void run() {
		warningInformationManage.obtainEarlyWarningServiceInformation().saveWarningInfo(serviceRuntimeInfoManage.getWarningInfo());
	}

}
