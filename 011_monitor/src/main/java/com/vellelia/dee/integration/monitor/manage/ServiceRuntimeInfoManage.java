/*
 * Holds the in-memory monitoring state shared by the controller and the health handlers. This
 * state is per-interface service status with counters, database service info, warnings grouped by
 * type, and warning settings indexed by interface plus service plus type. `saveServiceInfo` builds
 * an interface's status from deployment data, and `setWarningConfig` rebuilds the settings index.
 * The getters return the live maps, so callers mutate this shared state directly.
 */
package com.vellelia.dee.integration.monitor.manage;

import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceRuntimeInfoManage {
	
	@Autowired
	private IDeployDataAccess deployDataAccess;
	
	private Map<String, Map> serviceInfo = new ConcurrentHashMap<>();
	
	/**
	 * Insertion-ordered; nothing in this class writes to it, and it is handed as is to the status
	 * operator.
	 */
	private Map<String, Map> dbServiceInfo = new LinkedHashMap<>();
	
	private Map<String, List<Map>> warningInfo = new ConcurrentHashMap<>();
	
	/**
	 * Keyed by the concatenated "key" the controller builds, e.g. "As1TimeOutOfSetting", which is
	 * also the key the health handlers look up.
	 */
	private Map<String, Map> warningConfig = new ConcurrentHashMap<>();
	
	/**
	 * Replaces the interface's whole entry with a map from service "text" to status, covering only
	 * services whose "enable" is the string "true".
	 */
	@SuppressWarnings("unchecked")
	public void saveServiceInfo(String key) {
		List<Map> allServiceList = deployDataAccess.findAllServiceListByInterfaceName(key);
		Map i = new HashMap();
		for (Map map : allServiceList) {
			if ("true".equals(map.get("enable"))) {
				List<Map> messageProcessorList = deployDataAccess.findMessageProcessorList((String) map.get("parentId"), (String) map.get("id"), "normal");
				// Services without a processor list are left out, and the health feedback for them
				// would then find no status entry.
				if (messageProcessorList == null) {
					continue;
				}
				// Only the first processor decides whether the service is polling or which port
				// and channel it uses.
				Map att = messageProcessorList.get(0);
				Map s = new HashMap();
				Object pollingFrequency = att.get("pollingFrequency");
				if (pollingFrequency != null) {
					s.put("isPolling", "true");
					s.put("pollingFrequency", pollingFrequency);
				} else {
					s.put("isPolling", "false");
					if (!"TCP".equals(att.get("smallType"))) {
						s.put("port", System.getProperty("rmi_port"));
						// For WebService processors the channel name is derived, e.g. interface
						// "A" and service "s1" give "boke_dee_ws_A_s1"; other types use the
						// processor's "request_channel".
						s.put("requestChannel", "WebService".equals(att.get("smallType")) ? "boke_dee_ws_" + key + "_" + map.get("text") : att.get("request_channel"));
					} else {
						// For TCP the connector's stored JSON "data" is parsed to read the
						// delimiter, which must be a numeric string for `Integer.valueOf`.
						Map tcp_c_map = JSONUtil.fromJsonToMap((String) deployDataAccess.findPublicDeployMapWithoutConvertBDParameter("Connector.json", (String) att.get("connector_ref")).get("data"));
						s.put("port", att.get("port"));
						s.put("delimiter", Integer.valueOf((String) tcp_c_map.get("delimiter")));
					}
				}
				// The counters are `AtomicLong`s so the feedback handler can increment them from
				// concurrent calls without locking.
				s.put("todayExceptionCount", new AtomicLong(0));
				s.put("todaySuccessCount", new AtomicLong(0));
				s.put("todayExecuteCount", new AtomicLong(0));
				s.put("checkCount", 0);
				i.put(map.get("text"), s);
			}
		}
		serviceInfo.put(key, i);
	}

	public Map<String, Map> getServiceInfo() {
		return serviceInfo;
	}
	
	public Map<String, Map> getDbServiceInfo() {
		return dbServiceInfo;
	}
	
	public Map<String, List<Map>> getWarningInfo() {
		return warningInfo;
	}

	public Map<String, Map> getWarningConfig() {
		return warningConfig;
	}

	public void setWarningConfig(Map<String, List<Map>> wc) {
		// Rebuilds the index from scratch, so entries left out of `wc` are dropped, and a repeated
		// key keeps the last entry seen.
		this.warningConfig.clear();
		for (String key : wc.keySet()) {
			List<Map> lm = wc.get(key);
			for (Map m : lm) {
				this.warningConfig.put((String) m.get("key"), m);
			}
		}
	}

}
