/*
 * Builds a status list of interfaces by merging the deployment store's interface list with the
 * loaded application contexts held by IntegrationContextManage, matched on the name in text. Each
 * stored interface gets runMode and createDateTime from its special Properties and a mode based on
 * whether its context is running, or fail when no context is loaded. Loaded contexts with no store
 * entry are appended as extra rows with a generated id.
 */
package com.vellelia.dee.integration.web.interfaceStatusLog;

import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 
 * ClassName: InterfaceRunStatus Function: 获取接口运行状态
 *
 */
@Component
public class InterfaceRunStatus {

	/**
	 * Supplies the loaded context map keyed by interface name and the special Properties per
	 * interface.
	 */
	@Autowired
	IntegrationContextManage integrationContextManage;

	/**
	 * 
	 * interfaceRunStatusInfo: 获取系统内接口运行状态，接口运行模式（生产或调试），接口运行状态（正在运行或已经停止）
	 *
	 */
	public List interfaceRunStatusInfo(IDeployDataAccess deployDataAccess) {
		List<Map> interfaceList = deployDataAccess.findAllInterfaceList();// 部署库中的所有接口列表
		Map<String, FileSystemXmlApplicationContext> contextMap = integrationContextManage.getFolderContextMap();
		Set<String> keySet = contextMap.keySet();
		// A copy, because removing from keySet would remove entries from contextMap itself; after
		// the loop it holds only contexts with no store entry.
		List keyList = new ArrayList<>(keySet);// 拷贝一个，删除掉已经拼装好mode的项目
		for (int i = 0; i < interfaceList.size(); i++) {
			Map item = interfaceList.get(i);
			boolean isPut = false;
			Properties specialProp = (Properties) integrationContextManage.getSpecialConfMap().get(item.get("text"));
			if (specialProp != null) {
				// actionMode build_debug gets the debug label 调试, and any other value the
				// production label 生产.
				if ("build_debug".equals(specialProp.get("actionMode"))) {
					item.put("runMode", "调试");
				} else {
					item.put("runMode", "生产");
				}
				item.put("createDateTime", specialProp.get("createDateTime"));
			}
			for (String key : keySet) {
				if (key.equals(item.get("text"))) {
					// mode is stop while the context is running and start otherwise; the loop
					// exits at the first name match.
					item.put("mode", contextMap.get(key).isRunning() ? "stop" : "start");
					isPut = true;
					keyList.remove(key);
					break;
				}
			}
			if (!isPut) {
				item.put("mode", "fail");
			}
		}
		// 为keyList中的值拼装数据,这部分为已加载但不在部署库接口列表中的接口
		if (!keyList.isEmpty()) {
			for (int i = 0; i < keyList.size(); i++) {
				Properties specialProp = (Properties) integrationContextManage.getSpecialConfMap().get(keyList.get(i));
				Map interMap = new LinkedHashMap<>();
				interMap.put("id", new UUIDHexGenerator().generate());
				interMap.put("text", keyList.get(i));
				interMap.put("autoRun", specialProp.get("autoRun"));
				// Extra rows get a fixed production label with a W suffix and a newly generated id
				// on each call.
				interMap.put("runMode", "生产(W)");
				interMap.put("mode", contextMap.get(keyList.get(i)).isRunning() ? "stop" : "start");
				interfaceList.add(interMap);
			}
		}

		return interfaceList;
	}
	

}
