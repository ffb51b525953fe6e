/*
 * Picks where run-time service records are read from on each call: the database-backed operator
 * when the global store data source exists, otherwise the local-file operator. Both operators are
 * created once per bean.
 */
package com.vellelia.dee.integration.monitor.manage;

import com.vellelia.dee.integration.monitor.manage.runtimeinfo.RuntimeInfoOperator;
import com.vellelia.dee.integration.monitor.manage.runtimeinfo.storeimpl.RuntimeInfoDBImpl;
import com.vellelia.dee.integration.monitor.manage.runtimeinfo.storeimpl.RuntimeInfoLocalFileImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceRecordInformationManage {
	
	@Autowired
	private GlobalStoreDataSourceManage gsdsm;
	
	private RuntimeInfoLocalFileImpl wilfi = new RuntimeInfoLocalFileImpl();
	
	private RuntimeInfoDBImpl widbi = new RuntimeInfoDBImpl();
	
	public RuntimeInfoOperator obtainEarlyServiceInformation() {
		// The database operator is handed the current data source and transaction template every
		// time, so it follows a rebuilt pool.
		return gsdsm.isExist() ? widbi.getInstance(gsdsm.getDataSource(), gsdsm.getTransactionTemplate()) : wilfi;
	}

}
