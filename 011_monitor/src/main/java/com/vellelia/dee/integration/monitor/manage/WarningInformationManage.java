/*
 * Picks where warning information is read from on each call: the database-backed operator when the
 * global store data source exists, otherwise the local-file operator. Both operators are created
 * once per bean.
 */
package com.vellelia.dee.integration.monitor.manage;

import com.vellelia.dee.integration.monitor.manage.warninginfo.WarningInfoOperator;
import com.vellelia.dee.integration.monitor.manage.warninginfo.storeimpl.WarningInfoDBImpl;
import com.vellelia.dee.integration.monitor.manage.warninginfo.storeimpl.WarningInfoLocalFileImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WarningInformationManage {
	
	@Autowired
	private GlobalStoreDataSourceManage gsdsm;
	
	private WarningInfoLocalFileImpl wilfi = new WarningInfoLocalFileImpl();
	
	private WarningInfoDBImpl widbi = new WarningInfoDBImpl();
	
	public WarningInfoOperator obtainEarlyWarningServiceInformation() {
		// `isExist` and `getDataSource` each re-read the configuration, so the data source passed
		// here is looked up again rather than reused from the check.
		return gsdsm.isExist() ? widbi.getInstance(gsdsm.getDataSource(), gsdsm.getTransactionTemplate()) : wilfi;
	}

}
