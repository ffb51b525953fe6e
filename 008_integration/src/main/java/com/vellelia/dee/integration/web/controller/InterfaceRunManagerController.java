/*
 * Exposes HTTP POST endpoints that run integration interfaces at runtime. They start, stop,
 * refresh and reload interfaces and report their status. They also shut the process down after
 * saving warning and service statistics, re-run a failed service from a recorded runtime log
 * entry, and list published external services. Interface state lives in the injected context
 * manager, whose folder-to-context map is read directly when stopping. A retry loads a log record
 * from a serialized file under the runtime log directory, or from the global store database when a
 * global data source exists, then adds service and message-processor identifiers before the retry
 * utility runs it.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.classloader.DeeClassLoader;
import com.vellelia.dee.integration.classloader.DeeClassLoaderHelper;
import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.integration.extobject.DeeObjectInputStream;
import com.vellelia.dee.integration.monitor.manage.GlobalStoreDataSourceManage;
import com.vellelia.dee.integration.monitor.manage.ServiceRecordInformationManage;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.monitor.manage.WarningInformationManage;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.dee.integration.util.ServiceRetryUtils;
import com.vellelia.dee.integration.util.WebServiceUtils;
import com.vellelia.dee.integration.web.interfaceStatusLog.InterfaceRunStatus;
import com.vellelia.dee.web.account.TokenManager;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.WorkConfigFileRead;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InterfaceRunManagerController {


	@Autowired
	IntegrationContextManage Icm;
	@Autowired
	IDeployDataAccess deployDataAccess;

	@Autowired
	InterfaceRunStatus interfaceRunStatus;
	@Autowired
	private ServiceRuntimeInfoManage serviceRuntimeInfoManage;
	@Autowired
	private WarningInformationManage warningInformationManage;
	@Autowired
	private GlobalStoreDataSourceManage gsdsm;
	@Autowired
	private ServiceRecordInformationManage serviceRecordInformationManage;

	/**
	 * The license is checked first against the count of deployed interfaces and their services.
	 * Any result other than "success" is sent back as the body with HTTP 200, so clients must read
	 * the text. For start and stop, interfaceName carries a JSON array of names. An unknown
	 * actionType, or a start or stop that fails, answers "fail".
	 */
	@PostMapping("/interfaceRunManagerController.do")
	public ResponseEntity<String> handleMessage(HttpServletRequest request,@RequestParam("actionType") String actionType, @RequestParam(value = "interfaceName", required = false) String interfaceName) {

		// 检查license是否有问题
		List interfaces = deployDataAccess.findAllInterfaceList();
		String licErrMsg = LicInfoVerify.verify(request,interfaces.size(), deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
		if (!"success".equals(licErrMsg)) {
			return ResponseEntity.ok(licErrMsg);
		}

		boolean flag = true;

		// 启动按钮
		if ("start".equals(actionType)) {
			List names = JSONUtil.fromJson(interfaceName, List.class);
			// Processing stops at the first name that fails and earlier names stay changed. For
			// example, with ["A","B","C"] and B failing, A stays started, C is never tried and
			// "fail" is returned.
			for (Object o : names) {
				if (!Icm.start((String) o)) {
					flag = false;
					break;
				}
			}
			if (flag) {
				return ResponseEntity.ok(this.interfaceRunManagerStoreJson());
			}
		} else if ("stop".equals(actionType)) {
			// 停止按钮
			List names = JSONUtil.fromJson(interfaceName, List.class);
			for (Object o : names) {
				// Names missing from the folder context map are skipped, and contexts that are not
				// running are left alone, so stopping an idle interface still counts as success.
				if (Icm.getFolderContextMap().containsKey(o)) {
					// The cast assumes every value in the folder context map is a
					// FileSystemXmlApplicationContext.
					boolean isStart = ((FileSystemXmlApplicationContext) Icm.getFolderContextMap().get(o)).isRunning(); // 判断这个接口是否在运行
					if (isStart) {
						if (!Icm.stop((String) o)) {
							flag = false;
							break;
						}
					}
				}
			}
			if (flag) {
				return ResponseEntity.ok(this.interfaceRunManagerStoreJson());
			}
		} else if ("refresh".equals(actionType)) {
			// 刷新按钮
			Icm.loadNewIntegrationContext();
			return ResponseEntity.ok(this.interfaceRunManagerStoreJson());
		} else if ("reload".equals(actionType)) {
			Icm.reloadAllIntegrationContext();
			return ResponseEntity.ok(this.interfaceRunManagerStoreJson());
		} else if ("justLoadInterRun".equalsIgnoreCase(actionType)) {
			return ResponseEntity.ok(this.interfaceRunManagerStoreJson());
		}
		
		return ResponseEntity.ok("fail");

	}

	/**
	 * Only the action "shutdown", in any case, proceeds. All contexts are disposed before warning
	 * info and service statistics are saved, and then the reply is written. System.exit runs on a
	 * new thread instead of the request thread, so this method can return while the JVM shuts
	 * down.
	 */
	@PostMapping("/DeeStop.do")
	public void stopDee(@RequestParam("action") String action, HttpServletResponse res) throws IOException {
		if ((action != null) && "shutdown".equalsIgnoreCase(action)) {
			Icm.disposeAllContext();
			warningInformationManage.obtainEarlyWarningServiceInformation()
					.saveWarningInfo(serviceRuntimeInfoManage.getWarningInfo());
			// The third argument is passed as null.
			serviceRecordInformationManage.obtainEarlyServiceInformation().saveAndResetServiceInfo(
					serviceRuntimeInfoManage.getServiceInfo(), serviceRuntimeInfoManage.getDbServiceInfo(), null);
			res.getWriter().println("Shutdown hook executing!!!");
			new Thread() {
				public void run() {
					System.exit(0);
				}
			}.start();
		} else {
			res.getWriter().println("Devastating error!!!");
		}
	}

	/**
	 * Parameters are read from the raw request. The method returns null when actionType is not
	 * "servicesRetry". Any exception during lookup or retry is caught, and its message becomes the
	 * response body.
	 */
	@PostMapping("/Retry.do")
	public String serviceRetry(HttpServletRequest request, HttpServletResponse response) {

		String actionType = request.getParameter("actionType");
		String returnObject = null;
		String startDateString = request.getParameter("date");
		String interfaceName = request.getParameter("interfaceName");
		String serviceName = request.getParameter("text");
		
		String fileName = request.getParameter("fileName");
		Map map = null;
		if ("servicesRetry".equals(actionType)) {
			try {
				// 未使用全局数据源时从运行日志文件读取，否则从数据库查询
				if (!gsdsm.isExist()) {
					map = getRunTimeLogFromFile(interfaceName, serviceName, fileName, startDateString);
				} else {
					map = queryServiceRetryDate(request.getParameter("bokedee_log_trace_id"));
				}
				
				// The DEE class loader is made current and set as the thread context loader before
				// the service lookups and the retry run.
				DeeClassLoader dc = DeeClassLoaderHelper.getClassLoader();
				dc.setCurrentClassLoader();
				Thread.currentThread().setContextClassLoader(dc);
				// The service is looked up with the request's interface and service names, not
				// with the names stored in the log record.
				Map serviceInfo = deployDataAccess.findServiceMapByInterAndServiceName(interfaceName, serviceName);
				// 服务id
				String serviceId = (String) serviceInfo.get("id");
				map.put("serviceId", serviceId);
				// 拿取一些标识字段
				String interfaceId = (String) serviceInfo.get("parentId");
				// Only the first "normal" message processor is used as the inbound one. An empty
				// list throws, and that message is returned to the caller.
				Map inboundMap = (Map) deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "normal").get(0);
				// 通过interfaceId和serviceId获取messageProcessor的id
				String id = (String) inboundMap.get("id");
				// messageProcessor的id
				map.put("id", id);
				// A processor counts as polling whenever it has any pollingFrequency value.
				map.put("isPolling", inboundMap.get("pollingFrequency") != null);
				map.put("interfaceName", interfaceName);
				// 节点类型
				map.put("smallType", inboundMap.get("smallType"));
				map.put("transformerName", inboundMap.get("text"));
				// The retrying user is the username of the session registered for the request's
				// token header.
				map.put("retryPerson", TokenManager.getInstance().get(request.getHeader("token")).getUsername());
				// Http and VM inbounds need only the request channel. TCP needs the port and the
				// delimiter taken from the referenced connector's stored JSON. Other types add
				// nothing here.
				if (("Http".equals(map.get("smallType")) || "VM".equals(map.get("smallType")))) {
					map.put("request_channel", inboundMap.get("request_channel"));
				} else if ("TCP".equals(map.get("smallType"))) {

					Map tcp_c_map =
							JSONUtil.fromJsonToMap((String) deployDataAccess.findPublicDeployMapWithoutConvertBDParameter(
									"Connector.json", (String) inboundMap.get("connector_ref")).get("data"));
					map.put("port", inboundMap.get("port"));
					// The delimiter is parsed as an integer, so a non-numeric value throws
					// NumberFormatException, which ends in the catch.
					map.put("delimiter", Integer.valueOf((String) tcp_c_map.get("delimiter")));
				}
				
				// gsdsm.isExist is passed so the retry utility knows whether the record came from
				// the database or from a file.
				returnObject = JSONUtil.toJson(ServiceRetryUtils.serviceRetry(map, Icm, gsdsm.isExist(), gsdsm.getDataSource()));

				return returnObject;

			} catch (Exception e) {
				returnObject = e.getMessage();
			}
		}
		return returnObject;
	}
	
	/**
	 * New contexts are loaded first, and then the external service record is edited in place.
	 * Under WebService only entries whose isCustom equals Boolean true are kept, every other
	 * type's list is emptied, and reloadExternalServiceRecord runs after the edit. The result is
	 * regrouped as type, then interfaceName, then entries. For example, WebService entries for X,
	 * X and Y give {"WebService":{"X":[2 entries],"Y":[1 entry]}}, and emptied types map to {}.
	 */
	@PostMapping("/ServicePublishInfo.do")
	public ResponseEntity<String> getServicePublishInfo(HttpServletRequest request, HttpServletResponse response) {
		Icm.loadNewIntegrationContext();
		Map<String,List<Map>> m =Icm.getExternalServiceRecord();
		for(String serviceType : m.keySet()){
			if("WebService".equals(serviceType)){
				// equals(true) autoboxes to Boolean.TRUE, so a String "true" does not match.
				List<Map> lm =m.get(serviceType).stream().filter(ms->(ms.get("isCustom")!=null&&ms.get("isCustom").equals(true))).collect(Collectors.toList()); //已部署的服务 并且是自定义类型的服务
				m.get(serviceType).clear();
				m.get(serviceType).addAll(lm);
			}else{
				m.get(serviceType).clear();
			}
		}
		Icm.reloadExternalServiceRecord();
		
		Map<String,Map<String,List<Map>>> nrm = new HashMap<String,Map<String,List<Map>>>();
		for(String key :m.keySet()){
			List<Map> lm = m.get(key);
			Map<String,List<Map>> interfacem = new HashMap<String,List<Map>>();
			for(Map lmm:lm){
				if(interfacem.get(lmm.get("interfaceName"))==null){
					interfacem.put((String) lmm.get("interfaceName"), new ArrayList<Map>());
				}
				interfacem.get(lmm.get("interfaceName")).add(lmm);
			}
			nrm.put(key, interfacem);
		}
		return ResponseEntity.ok(JSONUtil.toJson(nrm));
	}
	
	

	/**
	 * This is the common response body for the run-manager actions that succeed.
	 */
	private String interfaceRunManagerStoreJson() {
		// map转json
		return JSONUtil.toJson(interfaceRunStatus.interfaceRunStatusInfo(deployDataAccess));
	}
	
	//查询重试日志
	private Map queryServiceRetryDate(String bokedee_log_trace_id) throws Exception {
		// Only the first row with the given trace id is used. When no row matches, a
		// RuntimeException is thrown, and serviceRetry returns its message.
		Map<String, Object> dataMap = new HashMap<String, Object>();
		List<Map<String, Object>> mapList = JdbcUtils.query(gsdsm.getDataSource(),"select * from bokedee_runtimeexceptionlog  where bokedee_log_trace_id=?", new Object[] {bokedee_log_trace_id});
		
		if (mapList.size() > 0) {
			Map<String, Object> map = mapList.get(0);
			String interfaceName = (String) map.get("interfaceName");
			String serviceName = (String) map.get("serviceName");
			dataMap.put("text", serviceName);
			dataMap.put("interfaceName", interfaceName);
			dataMap.put("date", map.get("file_date"));
			dataMap.put("time", map.get("file_time"));
			dataMap.put("fileName", map.get("filename"));
			// The interfaceName entry is written twice, and this value from the lowercase column
			// is the one kept.
			dataMap.put("interfaceName", map.get("interfacename"));
			dataMap.put("bokedee_log_trace_id", map.get("bokedee_log_trace_id"));
			// errormsg is read as a byte array and decoded as UTF-8. A null retryresult becomes an
			// empty string instead.
			String errormsg = new String((byte[]) map.get("errormsg"), "UTF-8");
			dataMap.put("errormsg", errormsg);
			// The stored payload bytes are turned back into an object by WebServiceUtils, using
			// the interface and service names.
			dataMap.put("origin_payload", WebServiceUtils.fromByteArray(interfaceName, serviceName,
					(byte[]) map.get("origin_payload")));
			dataMap.put("retryPerson", map.get("retryperson"));
			dataMap.put("retryFrequency", map.get("retryfrequency"));
			dataMap.put("retrySuccess", map.get("retrysuccess"));
			dataMap.put("key0", map.get("key0"));
			dataMap.put("key1", map.get("key1"));
			dataMap.put("key2", map.get("key2"));
			dataMap.put("key3", map.get("key3"));
			dataMap.put("key4", map.get("key4"));
			if (map.get("retryresult") == null) {
				dataMap.put("retryResult", "");
			} else {
				String retryresult = new String((byte[]) map.get("retryresult"), "UTF-8");
				dataMap.put("retryResult", retryresult);
			}
			dataMap.put("retryTime", map.get("retrytime"));
		} else {
			throw new RuntimeException("查询结果为空请检查-bokedee_log_trace_id 是否正确");
		}
		return dataMap;
	}

	
	
	/**
	 * The method looks in the runtime log path under interface/service/date for the file named
	 * fileName and reads one serialized Map from it. The result is an empty map when the directory
	 * or the file is not found, or when the directory resolves outside the runtime log root.
	 */
	private Map getRunTimeLogFromFile(String interfaceName, String serviceName, String fileName, String startDate)
			throws Exception {
		// 这里拿到的interfaceLoadConfigLogFile是日期文件夹
		WorkConfigFileRead wcf = new WorkConfigFileRead(DeeDeployWork.getInstance().getWorkDir());
		File interfaceLoadConfigLogFile = wcf.readFileByPath(
				DeployConstant.LOG_RUNTIMELOG_PATH + "/" + interfaceName + "/" + serviceName + "/" + startDate); // 找到日志所在的目录
		Map map = new HashMap();
		if (interfaceLoadConfigLogFile != null) {
			File runtimeLogDir = wcf.readFileByPath(DeployConstant.LOG_RUNTIMELOG_PATH);
			// The canonical-path check rejects segments such as "../x" in interfaceName that would
			// step out of the runtime log root.
			if (runtimeLogDir == null || !isInsideDirectory(runtimeLogDir, interfaceLoadConfigLogFile)) {
				return map;
			}
		}
		if (interfaceLoadConfigLogFile != null) {
			File[] dateFiles = interfaceLoadConfigLogFile.listFiles();
			for (File logContentFile : dateFiles) {
				if (logContentFile.getName().equals(fileName)) {
					map.put("text", serviceName);
					// The time is the file's last-modified time formatted as HHmmss, so 14:05:09
					// becomes "140509".
					SimpleDateFormat sdfl = new SimpleDateFormat("HHmmss");
					map.put("date", startDate);
					map.put("time", sdfl.format(new Date(logContentFile.lastModified())));
					map.put("fileName", logContentFile.getName());
					map.put("interfaceName", interfaceName);
					// Try-with-resources closes both streams even when readObject fails. The loop
					// stops after the first matching file.
					try (FileInputStream fileInputStream = new FileInputStream(logContentFile)) {
						try (DeeObjectInputStream objectInputStream = new DeeObjectInputStream(interfaceName,
								serviceName, fileInputStream);) {
							@SuppressWarnings("unchecked")
							Map<String, Object> objectData = (Map<String, Object>) objectInputStream.readObject();
							map.put("object_data", objectData);
							map.put("bokedee_log_trace_id", objectData.get("bokedee_log_trace_id"));
							map.put("errormsg", objectData.get("errormsg"));
							map.put("origin_payload", objectData.get("origin_payload"));
							map.put("retryPerson", objectData.get("retryperson"));

							map.put("retryFrequency", objectData.get("retryfrequency"));
							map.put("retrySuccess", objectData.get("retrysuccess"));
							map.put("key0", objectData.get("key0"));
							map.put("key1", objectData.get("key1"));
							map.put("key2", objectData.get("key2"));
							map.put("key3", objectData.get("key3"));
							map.put("key4", objectData.get("key4"));

						}
					}
					break;
				}
			}
		}
		return map;
	}

	/**
	 * A trailing separator is added before the prefix test, so a sibling directory cannot pass as
	 * inside. With base /logs/run, the path /logs/runtime2/x would otherwise match.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

}
