/*
 * Exposes two RMI inbound gateways on the "rmi_port" system property, each feeding a direct
 * channel whose handler updates the shared state in `ServiceRuntimeInfoManage`. The feedback
 * handler receives one report per service run. It records a timeout warning when the run exceeds
 * the configured threshold, advances any exceeding-times counter, and updates the service's last
 * time and today's counters. The size handler turns every report it receives into an
 * oversize-message warning. Warning records use lowercase keys, including "starttime_original",
 * which the controller sorts on.
 */
package com.vellelia.dee.integration.monitor.manage;

import com.vellelia.dee.integration.monitor.extobject.WarningInfoSynList;
import com.vellelia.dee.integration.monitor.manage.exceedingtimes.ExceedingTimesCount;
import com.vellelia.dee.integration.rmi.RmiInboundGateway;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.messaging.MessageChannel;
import org.springframework.stereotype.Component;

@Component
public class ServicesHealthServer {
	
	@Autowired
	private ServiceRuntimeInfoManage serviceRuntimeInfoManage;
	
	private UUIDHexGenerator uhg = new UUIDHexGenerator();
	
	/**
	 * Formats with three decimals and no forced leading digit, e.g. 4500 / 1000.0 gives "4.500"
	 * and 250 / 1000.0 gives ".250".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat(".000");

	@Bean("BokeDee_ServicesHealth_Feedback_InboundGateway")
	public RmiInboundGateway feedback_Inbound() {
		RmiInboundGateway gateway = new RmiInboundGateway();
		gateway.setRequestChannelName("BokeDee_ServicesHealth_Feedback");
		// A missing or non-numeric "rmi_port" property makes bean creation fail with
		// `NumberFormatException`.
		gateway.setRegistryPort(Integer.valueOf(System.getProperty("rmi_port")));
		gateway.setExpectReply(false);
		return gateway;
	}

	@Bean("BokeDee_ServicesHealth_Feedback")
	public MessageChannel feedback_RequestChannel() {
		// A `DirectChannel` runs the subscribed handler on the sending thread.
		return new DirectChannel();
	}

	/**
	 * Guards the check-then-create of the warning list, so two concurrent warnings cannot each
	 * create a list and lose one.
	 */
	private final Object timeout_of_setting = new Object();

	@SuppressWarnings("unchecked")
	@ServiceActivator(inputChannel = "BokeDee_ServicesHealth_Feedback")
	public void feedback_Handle(Map pm) throws Exception {
		String interfaceName = (String) pm.get("interfaceName");
		String serviceName = (String) pm.get("serviceName");
		// The unboxing cast requires a `Long`; a report carrying an `Integer` throws
		// `ClassCastException`.
		long costTime = (long) pm.get("costTime");
		// `SimpleDateFormat` is not thread-safe, so each call creates its own.
		SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Map wm = serviceRuntimeInfoManage.getWarningConfig().get(interfaceName + serviceName + "TimeOutOfSetting");
		// With "warningValue" 3000, a "costTime" of 4500 records a warning whose costtime is
		// "4.500", while exactly 3000 records nothing.
		if (wm != null && costTime > (int) wm.get("warningValue")) {
			Map m = new HashMap();
			m.put("id", uhg.generate().toString());
			m.put("interfaceName".toLowerCase(), interfaceName);
			m.put("serviceName".toLowerCase(), serviceName);
			m.put("costTime".toLowerCase(), decimalFormat.format(costTime / 1000.0));
			m.put("startTime".toLowerCase(), sdf.format(new Date((long) pm.get("startTime"))));
			// The unformatted start time is kept alongside the display string for ordering.
			m.put("startTime".toLowerCase() + "_original", pm.get("startTime"));
			m.put("warningType".toLowerCase(), "超时执行");
			synchronized (timeout_of_setting) {
				if (serviceRuntimeInfoManage.getWarningInfo().get("TimeOutOfSetting") == null) {
					serviceRuntimeInfoManage.getWarningInfo().put("TimeOutOfSetting", new WarningInfoSynList(new ArrayList<>()));
				}
				serviceRuntimeInfoManage.getWarningInfo().get("TimeOutOfSetting").add(m);
			}
		}
		wm = serviceRuntimeInfoManage.getWarningConfig().get(interfaceName + serviceName + "ExceedingTimes");
		// Counting happens only when the configuration entry carries an `ExceedingTimesCount`
		// object.
		if (wm != null && wm.get("ExceedingTimesCount") != null) {
			((ExceedingTimesCount) wm.get("ExceedingTimesCount")).accumulation();
		}
		Map<String, Map> serviceInfo = serviceRuntimeInfoManage.getServiceInfo();
		Map interfaceStatus = serviceInfo.get(interfaceName);
		// The interface and service must already have entries from `saveServiceInfo`; otherwise
		// these lookups give null and the next line throws `NullPointerException`.
		Map serviceStatus = (Map) interfaceStatus.get(serviceName);
		serviceStatus.put("lastTime", pm.get("endTime"));
		((AtomicLong) serviceStatus.get("todayExecuteCount")).incrementAndGet();
		// Only the string "true" counts as success; any other value, including a missing one, is
		// counted as an exception.
		if ("true".equals(pm.get("invokeStatue"))) {
			((AtomicLong) serviceStatus.get("todaySuccessCount")).incrementAndGet();
		} else {
			((AtomicLong) serviceStatus.get("todayExceptionCount")).incrementAndGet();
		}
	}

	@Bean("BokeDee_ServicesHealth_RamUsageEstimator_InboundGateway")
	public RmiInboundGateway ramUsageEstimator_Inbound() {
		RmiInboundGateway gateway = new RmiInboundGateway();
		gateway.setRequestChannelName("BokeDee_ServicesHealth_RamUsageEstimator");
		gateway.setRegistryPort(Integer.valueOf(System.getProperty("rmi_port")));
		gateway.setExpectReply(false);
		return gateway;
	}

	@Bean("BokeDee_ServicesHealth_RamUsageEstimator")
	public MessageChannel ramUsageEstimator_RequestChannel() {
		return new DirectChannel();
	}

	private final Object over_setting_size = new Object();

	@SuppressWarnings("unchecked")
	@ServiceActivator(inputChannel = "BokeDee_ServicesHealth_RamUsageEstimator")
	public void ramUsageEstimator_Handle(Map pm) throws Exception {
		String interfaceName = (String) pm.get("interfaceName");
		String serviceName = (String) pm.get("serviceName");
		SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// No threshold is checked here, so every message that reaches this channel becomes a
		// warning.
		Map m = new HashMap();
		m.put("id", uhg.generate().toString());
		m.put("interfaceName".toLowerCase(), interfaceName);
		m.put("serviceName".toLowerCase(), serviceName);
		m.put("startTime".toLowerCase(), sdf.format(new Date((long) pm.get("startTime"))));
		m.put("startTime".toLowerCase() + "_original", pm.get("startTime"));
		m.put("data", pm.get("data"));
		m.put("warningType".toLowerCase(), "超大消息");
		// Uses its own lock so the oversize warnings do not contend with the timeout warnings.
		synchronized (over_setting_size) {
			if (serviceRuntimeInfoManage.getWarningInfo().get("OverSettingSize") == null) {
				serviceRuntimeInfoManage.getWarningInfo().put("OverSettingSize", new WarningInfoSynList(new ArrayList<>()));
			}
			serviceRuntimeInfoManage.getWarningInfo().get("OverSettingSize").add(m);
		}
	}

}
