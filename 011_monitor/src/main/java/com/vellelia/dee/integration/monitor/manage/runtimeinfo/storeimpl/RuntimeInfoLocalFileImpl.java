/*
 * Keeps service execution counters in the local record file only, passing zeroing, querying and
 * saving to ServiceStatusCheckUtils.
 */
package com.vellelia.dee.integration.monitor.manage.runtimeinfo.storeimpl;

import com.vellelia.dee.integration.monitor.manage.runtimeinfo.RuntimeInfoOperator;
import com.vellelia.dee.integration.monitor.util.ServiceStatusCheckUtils;

import java.util.List;
import java.util.Map;

public class RuntimeInfoLocalFileImpl implements RuntimeInfoOperator {

    @Override
    public void serviceStatusToZero() {
        ServiceStatusCheckUtils.serviceStatusToZero();
    }

    @Override
    public void initInterfaceStatusInfo(Map<String, Map> dumpServiceInfo) {
        //从文件初始化不需要进行初始化数值操作
    }

    @Override
    public List findInterfaceStatusInfo(Map<String, Map> serviceInfo, Map<String, Map> dumpServiceInfo) {
        // dumpServiceInfo is not passed on, so only the runtime map reaches the helper.
        return ServiceStatusCheckUtils.findInterfaceStatusInfo(serviceInfo);
    }

    @Override
    public void saveAndResetServiceInfo(Map<String, Map> serviceInfo, Map<String, Map> dumpServiceInfo, String iName) {
        // Likewise, only the runtime map and the interface name are passed, and dumpServiceInfo is
        // left untouched.
        ServiceStatusCheckUtils.saveAndResetServiceInfo(serviceInfo,iName);
    }

}
