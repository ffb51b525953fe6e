/*
 * Serves one POST endpoint that checks the licence against the counts of deployed interfaces and
 * services, then dispatches on actionType. The four actions read interface status, list recent
 * warnings, save the warning configuration or read it back. Every reply is HTTP 200 with a JSON
 * map whose "c" is "success" or "fail" and whose "data" holds the result or an error text. Saving
 * pushes the configuration both into the runtime manager and into the persisted system config map.
 */
package com.vellelia.dee.integration.monitor.controller;

import com.vellelia.dee.integration.monitor.manage.ServiceRecordInformationManage;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.monitor.manage.WarningInformationManage;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InterfaceRunInfoController {

	private String FIND_INTERFACE_STATUS = "findInterfaceStatus";
	
	private String FIND_INTERFACE_WARNING_INFO = "findInterfaceWarningInfo";

	private String SAVE_WARNING_CONFIG = "saveWarningConfig";

	private String FIND_WARNING_CONFIG = "findWarningConfig";

	@Autowired
	IDeployDataAccess deployDataAccess;

	@Autowired
	private WarningInformationManage warningInformationManage;

	@Autowired
	private ServiceRuntimeInfoManage si;
	
	@Autowired
	private ServiceRecordInformationManage serviceRecordInformationManage;

	@SuppressWarnings("unchecked")
	@PostMapping("/interfaceRunInfoController.do")
	public ResponseEntity<String> handleMessage(HttpServletRequest request, @RequestParam("actionType") String actionType) {
		List<Map> interfaces = deployDataAccess.findAllInterfaceList();
		// The verifier signals a pass by returning the literal "success"; any other string is the
		// error text sent back.
		String licErrMsg = LicInfoVerify.verify(request, interfaces.size(), deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
		Map rm = new HashMap();
		rm.put("c", "success");
		if (!"success".equals(licErrMsg)) {
			rm.put("c", "fail");
			rm.put("data", licErrMsg);
			return ResponseEntity.ok(JSONUtil.toJson(rm));
		}
		// An actionType matching none of the four constants falls through and replies with "c" set
		// to "success" and no "data".
		try {
			if (FIND_INTERFACE_STATUS.equals(actionType)) {
				rm.put("data",  this.serviceRecordInformationManage.obtainEarlyServiceInformation().findInterfaceStatusInfo(si.getServiceInfo(), si.getDbServiceInfo()));
			} else if (FIND_INTERFACE_WARNING_INFO.equals(actionType)) {
				List<Map> wl = new ArrayList<>();
				String days = request.getParameter("days");
				// A missing or empty days parameter defaults to "5".
				if (days == null || days.length() == 0) {
					days = "5";
				}
				Map<String, List<Map>> wm = warningInformationManage.obtainEarlyWarningServiceInformation().getMergeWarningInfo(si.getWarningInfo(), false, days);
				for (String key : wm.keySet()) {
					wl.addAll(wm.get(key));
				}
				// Comparing m2 against m1 sorts by the lowercased start-time key in descending
				// order, newest first; an entry without that key throws and the reply becomes
				// "fail".
				rm.put("data", wl.stream().sorted((m1, m2) -> Long.compare(Long.valueOf(m2.get("startTime_Original".toLowerCase()).toString()), Long.valueOf(m1.get("startTime_Original".toLowerCase()).toString()))).collect(Collectors.toList()));
			} else if (SAVE_WARNING_CONFIG.equals(actionType)) {
				String data = request.getParameter("data");
				List<Map> lm = JSONUtil.fromJson(data, List.class);
				Map<String, List<Map>> wm = new HashMap<>();
				for (Map m : lm) {
					String wt = (String) m.get("warningType");
					if (wm.get(wt) == null) {
						wm.put(wt, new ArrayList<>());
					}
					// The key is plain concatenation, so interfaceName "A", serviceName "S" and
					// warningType "T" give "AST".
					m.put("key", ((String) m.get("interfaceName") + (String) m.get("serviceName") + wt));
					wm.get(wt).add(m);
				}
				// The runtime manager is updated before persisting, so a failure in the update
				// below still leaves the new configuration active in memory.
				si.setWarningConfig(wm);
				Map map = deployDataAccess.getSystemConfigMap();
				if (map == null) {
					map = new HashMap();
				}
				// Only the "warningInfo" entry is replaced; other system settings in the map are
				// kept.
				map.put("warningInfo", wm);
				deployDataAccess.updateSystemConfigMap(map);
				rm.put("data", "保存成功!");
			} else if (FIND_WARNING_CONFIG.equals(actionType)) {
				Map map = deployDataAccess.getSystemConfigMap();
				if (map != null && map.get("warningInfo") != null) {
					Map<String, List<Map>> wm = (Map) map.get("warningInfo");
					List<Map> lm = new ArrayList<>();
					// Flattens the per-type groups back into the single list format that the save
					// action accepts.
					for (String key : wm.keySet()) {
						lm.addAll(wm.get(key));
					}
					rm.put("data", lm);
				} else {
					rm.put("data", new ArrayList<>());
				}
			}
		} catch (Exception e) {
			rm.put("c", "fail");
			rm.put("data", e.getMessage());
		}
		return ResponseEntity.ok(JSONUtil.toJson(rm));
	}
	

}
