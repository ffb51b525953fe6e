/*
 * File-backed warning store that hands both operations straight to ServiceStatusCheckUtils,
 * passing the memory map and, when merging, the flag; it keeps no state and adds no logic of its
 * own.
 */
package com.vellelia.dee.integration.monitor.manage.warninginfo.storeimpl;

import com.vellelia.dee.integration.monitor.manage.warninginfo.WarningInfoOperator;
import com.vellelia.dee.integration.monitor.util.ServiceStatusCheckUtils;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class WarningInfoLocalFileImpl implements WarningInfoOperator {

    @Override
    public Map<String,List<Map>> getMergeWarningInfo(Map<String, List<Map>> warningInfo, boolean flag, String days){
        return ServiceStatusCheckUtils.getMergeWarningInfo(warningInfo, flag);
    }

    @Override
    public void saveWarningInfo(Map<String, List<Map>> warningInfo) {
        ServiceStatusCheckUtils.saveWarningInfo(warningInfo);
    }

}
