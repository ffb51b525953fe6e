/*
 * Manages one Spring XML application context per configuration folder under configFileRoot. Each
 * folder's properties files are read into specialConfMap, unrefreshed
 * FileSystemXmlApplicationContext instances are built from its config files, and a context is
 * refreshed only when its autoRun property allows it, in startIndex order. loadIntegrationContext
 * does the first load, loadNewIntegrationContext adds and removes folders to match the disk, and
 * reloadAllIntegrationContext tears everything down and loads again. start and stop act on a
 * single folder and keep ServiceRuntimeInfoManage's records in step. configFileRoot, fileExt and
 * commonConfigFolderName come only through setters and must be set before any load.
 */
package com.vellelia.dee.integration.config;

import com.vellelia.dee.integration.channel.interceptor.ServiceCheckInterceptor;
import com.vellelia.dee.integration.classloader.DeeClassLoaderHelper;
import com.vellelia.dee.integration.monitor.manage.ServiceRecordInformationManage;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.util.WebServiceUtils;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.ManageLogInfo;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.ExceptionHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.Bus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.integration.endpoint.SourcePollingChannelAdapter;
import org.springframework.integration.gateway.MessagingGatewaySupport;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class IntegrationContextManage{
	@Autowired
	private ServiceRuntimeInfoManage serviceRuntimeInfoManage;
	
	/**
	 * Extension of the per-folder settings files read by loadContextConfig, kept apart from
	 * fileExt, which selects the files a context is built from.
	 */
	private final String CONTEXT_CONFIG_FILE_EXT = "properties";
	/**
	 * Per-folder property key that check2StartContext reads to decide whether a freshly built
	 * context gets refreshed.
	 */
	private final String CONTEXT_AUTO_RUN_PROPERTY_NAME ="autoRun";
	/**
	 * 集成Context的的容器
	 */
	private Map<String, FileSystemXmlApplicationContext> folderContextMap = new ConcurrentHashMap<String, FileSystemXmlApplicationContext>();

	// 保存每个目录下的配置文件
	private Map<String, ConfigResource[]> crsMap = new ConcurrentHashMap<String, ConfigResource[]>();

	//保存每个目录下配置文件properties里配置的值
	private Map<String,Properties> specialConfMap = new ConcurrentHashMap<String,Properties>();
	
	/**
	 * Names of folders whose context was built successfully; compareRemoveOrAdd treats this list
	 * as the set already known when comparing against a new scan.
	 */
	private List<String> folders = new ArrayList<>();
	
	private Log logger = LogFactory.getLog(IntegrationContextManage.class);
	
	/**
	 * Root directory passed to every ConfigResources.getConfigFiles scan; it is set through
	 * setConfigFileRoot, not injected.
	 */
	private String configFileRoot;
	
	/**
	 * Passed unchanged to ConfigResources.getConfigFiles on each scan of context files.
	 */
	private String commonConfigFolderName;
	
	private String fileExt;
	
	@Autowired
	private Bus bus;
	
	@Autowired
	IDeployDataAccess deployDataAccess;
	
	/**
	 * 当前服务发布的集成服务信息记录
	 */
	@Autowired
	private ServiceRecordInformationManage serviceRecordInformationManage;
	
	/**
	 * Used by record to fetch WSDL text from this server's own web service addresses.
	 */
	private RestTemplate rt = new RestTemplate();

	/**
	 * 服务通道发布信息记录，按服务类型分组：
	 * 状态、接口名、服务名、地址或WSDL、
	 * 前置处理（校验IP、黑名单、白名单、解码）、
	 * 接口鉴权（账号密码以***显示）、文件导入信息
	 */
	private Map<String, List<Map>> externalServiceRecord = new ConcurrentHashMap<String, List<Map>>(){
		// The six type keys are created up front so record can call get(type).add(...) without a
		// null check.
		private static final long serialVersionUID = 1L;
		{
			put("ServletActionMappingService", new ArrayList<>());
			put("WebServiceActionMappingService", new ArrayList<>());
			put("HttpService", new ArrayList<>());
			put("TcpService", new ArrayList<>());
			put("WebService", new ArrayList<>());
			put("FileUploadService", new ArrayList<>());
		}
	};
	
	/**
	 * 加载每个目录下的properties配置文件,并不是所有的目录都有配置文件
	 */
	private void loadContextConfig() {
		// The map is cleared first so that a folder whose properties files were deleted loses its
		// old settings. An IOException stops the loop and leaves only the folders read so far.
		try {
			specialConfMap.clear();
			Map<String,ConfigResource[]> contextConfig = ConfigResources.getConfigFiles(configFileRoot, CONTEXT_CONFIG_FILE_EXT, null, null);
			if(contextConfig==null||contextConfig.isEmpty()) {
				return;
			}
			
			Iterator<String> it = contextConfig.keySet().iterator();
			while (it.hasNext()) {
				String folderName = it.next();
				ConfigResource[] crs = contextConfig.get(folderName);
				Properties props = new Properties();
				// All files of one folder go into one Properties object, so on a duplicate key the
				// file later in the array wins; for example autoRun=true followed by autoRun=false
				// gives false.
				for (int i = 0; i < crs.length; i++) {
					try (InputStream is = crs[i].getInputStream()) {
						props.load(is);
					}
				}
				specialConfMap.put(folderName, props);
			}
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * 加载容器,并存储到容器中
	 */
	public void loadIntegrationContext() {
		// Properties must be loaded before the context files are scanned, because getConfigFiles
		// receives specialConfMap.
		try {
			//加载运行停止时需要加载的特殊配置文件，并存入对应的容器之中
			loadContextConfig();
			
			Map<String,ConfigResource[]> crsm = ConfigResources.getConfigFiles(configFileRoot, fileExt,commonConfigFolderName,specialConfMap);
			// The folder count minus one is checked against the license; for example 5 folders
			// check 4. Any answer other than "success" throws a RuntimeException, which the
			// IOException handler does not catch, so no context is built or started.
			String licErrMsg = LicInfoVerify.verifyMaxInterface(crsm.size() - 1);
            if (!"success".equals(licErrMsg)) {
                throw new RuntimeException(licErrMsg);
            }
			// Contexts are only built and stored here, without refresh; autoStartContext then
			// refreshes the ones allowed to run.
			createAndKeepIntegrationContext(crsm);
			autoStartContext(null);
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}
	}

	/**
	 * 自动运行目录下的配置文件
	 * @param contextFolderName  如为null则会根据config里的配置寻找并运行需要自动运行的文件
	 */
	private void autoStartContext(String contextFolderName) {
		// With no folder given, only folders that have a non-empty Properties object are
		// candidates, and they are started one after another in sorted order.
		if (contextFolderName == null) {
			List<Map> sortList = new ArrayList<Map>();
			Iterator<String> specIt = specialConfMap.keySet().iterator();
			while (specIt.hasNext()) {
				String folderName = specIt.next();
				Properties prop = specialConfMap.get(folderName);
				if(!prop.isEmpty()) {
					// startIndex is copied only when set, so the comparator can tell unordered
					// folders apart.
					if(prop.get("startIndex") != null && !prop.get("startIndex").equals(null)) {
						Map map = new HashMap();
						map.put("folderName", folderName);
						map.put("startIndex", prop.get("startIndex"));
						sortList.add(map);
					}else {
						Map map = new HashMap();
						map.put("folderName", folderName);
						sortList.add(map);
					}
				}
			}
			//根据startIndex从小到大排序
			Collections.sort(sortList,(first,second)->{
				Object startIndex1 = first.get("startIndex");
				Object startIndex2 = second.get("startIndex");
				// 如果startIndex1和startIndex2都为空或者都为空字符串，则返回0
				if((startIndex1 == null || startIndex1.equals("")) && (startIndex2 == null || startIndex2.equals(""))) {
					return 0;
				}
				// 如果startIndex1有值，而startIndex2为空或者为空字符串，则startIndex1排在后面
				if(startIndex1 != null && !startIndex1.equals("") && (startIndex2 == null || startIndex2.equals(""))) {
					return 1;
				}
				// 如果startIndex1为空或者为空字符串，而startIndex2有值，则startIndex2排在后面
				if((startIndex1 == null || startIndex1.equals("")) && startIndex2 != null && !startIndex2.equals("")) {
					return -1;
				}
				// 如果startIndex1和startIndex2都有值，则按照它们的值进行排序
				return Integer.valueOf(String.valueOf(startIndex1)) - Integer.valueOf(String.valueOf(startIndex2));
			});
			// check2StartContext catches its own exceptions, so one folder failing to start does
			// not stop the later ones.
			for(int i = 0; i < sortList.size(); i++) {
				Map folderMap = sortList.get(i);
				String folderName = (String) folderMap.get("folderName");
				contextFolderName = folderName;
				check2StartContext(contextFolderName,folderContextMap.get(contextFolderName));
			}
		} else {
			// Single-folder mode, used by compareRemoveOrAdd for each newly added folder.
			check2StartContext(contextFolderName,folderContextMap.get(contextFolderName));
		}
	}

	/**
	 * Steps in order: publish the folder's web service, switch the thread's class loader for
	 * non-web-service folders, record runtime info, then refresh. On any exception the runtime
	 * entry is removed, the web service is closed and the error is written to the start log;
	 * nothing is thrown to the caller.
	 */
	private void check2StartContext(String contextFolderName, FileSystemXmlApplicationContext ic) {
		Properties props = specialConfMap.get(contextFolderName);
		// A missing properties file or autoRun, or "false" (any case), leaves the context
		// unstarted. Any other value starts it.
		if(props==null||props.getProperty(CONTEXT_AUTO_RUN_PROPERTY_NAME)==null||"false".equalsIgnoreCase(props.getProperty(CONTEXT_AUTO_RUN_PROPERTY_NAME))) {
			logger.info("使用配置文件"+ "设置当前目录 ["+contextFolderName+"] context 不自动启动");
		}else {
			try {
				WebServiceUtils.publishWebService(contextFolderName, bus);
				if(!WebServiceUtils.isWebService(contextFolderName)) {
					ClassLoader cl = DeeClassLoaderHelper.getClassLoader();
					// The calling thread keeps this context class loader after the method returns;
					// it is not restored.
					Thread.currentThread().setContextClassLoader(cl);
				}
				// Saved before the refresh, so the catch block must remove it again when startup
				// fails.
				serviceRuntimeInfoManage.saveServiceInfo(contextFolderName);
				ic.refresh();	
			} catch (Exception e) {
				serviceRuntimeInfoManage.getServiceInfo().remove(contextFolderName);
				try {
					WebServiceUtils.closeWebService(contextFolderName);
				} catch (Exception e1) {
					logger.error(e1.getMessage(),e1);
				}
				logger.error(e.getMessage(),e);
				ManageLogInfo.writeStartLogErrorInfo(contextFolderName,ExceptionHelper.toString(e));
			}
		}
	}

	/**
	 * 重新加载指定目录的IntegrationContext
	 * 如不指定目录名称则不进行操作
	 * 
	 * @param reloadFolderName 目录名
	 */
	private void reloadIntegrationContext(String reloadFolderName){
		// Disposes the old context, rereads all properties, scans only this folder and stores a
		// new unrefreshed context. If creation fails, the disposed old context stays in
		// folderContextMap. The folders list is not changed here.
		try {
			if (reloadFolderName != null) {
				// 停止对应的程序容器
				dispose(reloadFolderName);
				// 加载properties配置文件
				loadContextConfig();
				// 查找到对应目录 并返回创建成功的实例
				ConfigResource[] crsm = ConfigResources.getConfigFiles(configFileRoot, fileExt,commonConfigFolderName,specialConfMap, reloadFolderName);
				// Not refreshed here; start refreshes it after publishing.
				FileSystemXmlApplicationContext newmc = createIntegrationContext(reloadFolderName, crsm);
				// 创建成功则保存
				if (newmc != null) {
					// 存储所有configFile
					crsMap.put(reloadFolderName, crsm);
					storeIntegrationContext(reloadFolderName, newmc);
				}
			} else {
				logger.warn("需要重新加载的目录为空， 重新加载失败");
			}		
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * 重新加载所有目录下的xml配置文件
	 */
	public void reloadAllIntegrationContext() {
		// Disposal must run before the maps are cleared, because disposeAllContext iterates
		// folderContextMap to find what to stop.
		disposeAllContext();

		folderContextMap.clear();
		specialConfMap.clear();
		crsMap.clear();
		folders.clear();
		
		loadIntegrationContext();
	}
	
	/**
	 * 卸载所有的服务
	 */
	public void disposeAllContext() {		
		// The ConcurrentHashMap key iterator does not fail if entries change while it runs.
		Iterator<String> it = folderContextMap.keySet().iterator();
		while (it.hasNext()) {
			String folderName = it.next();
			dispose(folderName);
		}
	}
	
	/**
	 * 更新配置，新增改变的
	 */
	public void loadNewIntegrationContext() {
		// Incremental update: compareRemoveOrAdd compares folder names only, so a folder already
		// known keeps its current context even if its files changed.
		try {
			loadContextConfig();
			Map<String,ConfigResource[]> crsm = ConfigResources.getConfigFiles(configFileRoot, fileExt,commonConfigFolderName,specialConfMap);
			compareRemoveOrAdd(crsm);
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}		
	}
	
	/**
	 * 删除和新增对比
	 */
	private void compareRemoveOrAdd(Map<String,ConfigResource[]> crsm) {
		// After removing index i, i-- makes the loop check the element that shifted into that
		// slot. Example: with [a,b,c] and b gone, b is removed at i=1, i drops to 0, and the next
		// pass checks c at i=1.
		for (int i = 0; i < folders.size(); i++) {
			if(!crsm.containsKey(folders.get(i))){
				dispose(folders.get(i));
				folderContextMap.remove(folders.get(i));
				crsMap.remove(folders.get(i));
				folders.remove(i);
				i--;
			}
		}
		
		Iterator<String> it = crsm.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if(!folders.contains(key)) {
				// Each new folder is started on its own through autoStartContext(key), so
				// startIndex ordering is not applied among the folders added in one call.
				FileSystemXmlApplicationContext newic = createIntegrationContext(key, crsm.get(key));
				if (newic != null) {
					folders.add(key);
					crsMap.put(key, crsm.get(key));
					storeIntegrationContext(key, newic);
					autoStartContext(key);
				} 
			}
		}
	}
	
	/**
	 * 开启服务
	 * @param key 开启key
	 */
	public boolean start(String key) {
		// Unlike check2StartContext, this ignores autoRun and returns whether startup succeeded.
		// It first rebuilds the folder's context, so a context that stop closed is replaced by a
		// fresh, unrefreshed one.
		try {
			//重新加载被停止的服务 这里的目录 context可能之前被卸载了
			this.reloadIntegrationContext(key);
			WebServiceUtils.publishWebService(key, bus);
			if(!WebServiceUtils.isWebService(key)) {
				ClassLoader cl = DeeClassLoaderHelper.getClassLoader();
				Thread.currentThread().setContextClassLoader(cl);
			}
			FileSystemXmlApplicationContext ic = folderContextMap.get(key);
			serviceRuntimeInfoManage.saveServiceInfo(key);
			// When the folder has no stored context (unknown name or failed creation), nothing is
			// refreshed and the method still returns true.
			if (ic != null && !ic.isRunning()) {
				ic.refresh();
			}
			return true;
		} catch (Exception e) {
			// Failure cleanup matches check2StartContext: drop the runtime entry, close the web
			// service and log the start error.
			serviceRuntimeInfoManage.getServiceInfo().remove(key);
			try {
				WebServiceUtils.closeWebService(key);
			} catch (Exception e1) {
				logger.error(e1.getMessage(),e1);
			}
			logger.error(e.getMessage(),e);
			ManageLogInfo.writeStartLogErrorInfo(key,ExceptionHelper.toString(e));
			return false;
		}
	}

	/**
	 * 重新记录所有目录的服务信息
	 */
	public void reloadExternalServiceRecord() {
		// If looking up the local address fails for one folder, the error is logged and the loop
		// moves on to the next folder.
		Iterator<Map.Entry<String, FileSystemXmlApplicationContext>> it = folderContextMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, FileSystemXmlApplicationContext> me = it.next();
			//容器的运行状态作为服务的启用状态记录
			try {
				record(me.getKey(),me.getValue().isRunning());
			} catch (UnknownHostException e) {
				logger.error("服务发布信息记录异常!");
			}
		}
	}
	/**
	 * 根据发布目录获取发布服务信息
	 * @param key 目录名
	 * @param started 容器是否在运行
	 * @throws UnknownHostException 
	 */
	private void record(String key,boolean started) throws UnknownHostException {
		// Reads DEPLOY_INTERFACES_PATH/<folder>/Services.json, where each entry gives parentId
		// (interface id), id (service id) and text (name). Each enabled entry is classified by the
		// smallType of its first "normal" message processor and appended to the matching
		// externalServiceRecord list. Folders without the file add nothing.
		File file = new File(DeployConstant.DEPLOY_INTERFACES_PATH + "/" + key + "/" + "Services.json");
		List<Map> servletActionMappingList = null;
		List<Map> webServiceActionMappingList = null;
		List<Map> vmFileImportList = null;
		if (file.exists()) {
			List<Map> list = JSONUtil.fromJson(FileReadUtil.readContent(file), List.class);
			for (Map map : list) {
				String interfaceId = (String) map.get("parentId");
				String serviceId = (String) map.get("id");
				String serviceName = (String) map.get("text");
				String enable = (String) map.get("enable");
				if ("false".equals(enable)) {
					continue;
				} else {
					// Entries marked disabled are skipped; all others take the container's state,
					// so an entry marked "true" in a stopped container is recorded as "false".
					enable = started ? "true":"false";
				}
				List mpList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "normal");
				// Services without a message processor have no type to classify and are skipped.
				if (mpList.size() == 0) {continue;}
				Map processorMap = (Map) mpList.get(0);
				String smallType = (String) processorMap.get("smallType");
				if ("Http".equals(smallType)) {
					Map info = new HashMap<>();
					info.put("interfaceName", key);
					info.put("serviceName", serviceName);
					info.put("enable", enable);
					// http://localhost:8080/http/SampleReceiveApiRequestChannel
					info.put("address",
							"http://" + InetAddress.getLocalHost().getHostAddress() + ":" 
							+ System.getProperty("server.port") + "/http/" + processorMap.get("request_channel"));
					externalServiceRecord.get("HttpService").add(info);;
				} else if ("WebService".equals(smallType)) {
					Map info = new HashMap<>();
					info.put("interfaceName", key);
					info.put("serviceName", serviceName);
					info.put("enable", enable);
					Map paramDefine = JSONUtil.fromJsonToMap((String) processorMap.get("paramDefine"));
					String webServiceName = (String) paramDefine.get("serviceName");
					// http://localhost:8080/ws/User?wsdl
					String wsdlAddress = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" 
							+ System.getProperty("server.port") +"/ws/"+ StringUtils.capitalize(webServiceName) + "?wsdl";
					info.put("wsdlAddress",wsdlAddress);
					// The WSDL is requested only for enabled services, so stopped ones cause no
					// HTTP call.
					info.put("wsdlContent", "true".equals(enable) ? rt.getForEntity(wsdlAddress, String.class).getBody() : null);
					info.put("webServiceName",webServiceName);
					externalServiceRecord.get("WebService").add(info);
				} else if ("TCP".equals(smallType)) {
					// The TCP connector is found by connector_ref; its data field is a JSON string
					// parsed for delimiter and port. A missing connector or missing data adds no
					// record.
					Map tcp_c_map = deployDataAccess.findPublicDeployMapWithoutConvertBDParameter("Connector.json", (String) processorMap.get("connector_ref"));
					if (tcp_c_map != null && tcp_c_map.get("data") != null) {
						tcp_c_map = JSONUtil.fromJsonToMap((String) tcp_c_map.get("data"));
						Map info = new HashMap<>();
						info.put("interfaceName", key);
						info.put("serviceName", serviceName);
						info.put("enable", enable);
						info.put("delimiter", tcp_c_map.get("delimiter"));
						info.put("port", tcp_c_map.get("port"));
						externalServiceRecord.get("TcpService").add(info);
					}
				} else if ("VM".equals(smallType)){
					// The three public mapping lists are each loaded at most once per record call
					// and reused for every VM entry in this folder.
					if (servletActionMappingList == null) {servletActionMappingList = deployDataAccess.findPublicDeployList("ServletActionMapping.json");}
					for (Map servletItem : servletActionMappingList) {
						// A mapping belongs to this service when its interfaces and services
						// fields equal the entry's parentId and id.
						if (interfaceId.equals(servletItem.get("interfaces")) && serviceId.equals(servletItem.get("services"))){
							Map info = new HashMap<>();
							info.put("interfaceName", key);
							info.put("serviceName", serviceName);
							info.put("enable", enable);
							info.put("method", servletItem.get("method"));
							info.put("ischeckip", servletItem.get("ischeckip"));
							info.put("blackIP", servletItem.get("blackIP"));
							info.put("whiteIP", servletItem.get("whiteIP"));
							info.put("isdecode", servletItem.get("isdecode"));
							info.put("isauth", servletItem.get("isauth"));
							info.put("isString", servletItem.get("isString"));
							info.put("contentType", servletItem.get("contentType"));
							info.put("isAuthorization", servletItem.get("isAuthorization"));
							// Stored credentials are never copied; fixed *** markers are recorded
							// instead.
							info.put("username", "***");
							info.put("password", "***");
							// http://localhost:8080/httpService?action=$servletAction
							info.put("address",
									"http://" + InetAddress.getLocalHost().getHostAddress() + ":" 
									+ System.getProperty("server.port") + "/httpService?action="+servletItem.get("key"));
							externalServiceRecord.get("ServletActionMappingService").add(info);
						}
					}
					// Every matching web-service action mapping shares the single DeeWSService
					// endpoint; the mapping key is recorded as the action.
					if (webServiceActionMappingList == null) {webServiceActionMappingList = deployDataAccess.findPublicDeployList("WebServiceActionMapping.json");;}
					for (Map webServiceItem : webServiceActionMappingList) {
						if (interfaceId.equals(webServiceItem.get("interfaces")) && serviceId.equals(webServiceItem.get("services"))){
							Map info = new HashMap<>();
							info.put("interfaceName", key);
							info.put("serviceName", serviceName);
							info.put("enable", enable);
							info.put("isauth", webServiceItem.get("isauth"));
							info.put("username", "***");
							info.put("password", "***");
							info.put("action", webServiceItem.get("key"));
							// http://localhost:8080/ws/DeeWSService?wsdl
							String wsdlAddress = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" 
							+ System.getProperty("server.port") +"/ws/DeeWSService?wsdl";
							info.put("wsdlAddress",wsdlAddress);
							info.put("wsdlContent", "true".equals(enable) ? rt.getForEntity(wsdlAddress, String.class).getBody() : null);
							info.put("webServiceName","DeeWSService");
							externalServiceRecord.get("WebServiceActionMappingService").add(info);
						}
					}
					// File-import mappings are matched the same way, and their address takes the
					// mapping's services value as a query parameter.
					if (vmFileImportList == null) {vmFileImportList = deployDataAccess.findPublicDeployList("VmFileImport.json");}
					for (Map vmFileItem : vmFileImportList) {
						if (interfaceId.equals(vmFileItem.get("interfaces")) && serviceId.equals(vmFileItem.get("services"))){
							Map info = new HashMap<>();
							info.put("interfaceName", key);
							info.put("serviceName", serviceName);
							info.put("enable", enable);
							info.put("fileName", vmFileItem.get("fileName"));
							info.put("fileType", vmFileItem.get("fileType"));
							info.put("data", vmFileItem.get("data"));
							// http://localhost:8080/fileUpload?action=detail&services=start
							info.put("address",
									"http://" + InetAddress.getLocalHost().getHostAddress() + ":" 
									+ System.getProperty("server.port") + "/fileUpload?action=detail&services="+vmFileItem.get("services"));
							externalServiceRecord.get("FileUploadService").add(info);
						}
					}
				}
			}
		} 
	}
	
	/**
	 * 创建并保持 IntegrationContext，如果配置文件存在
	 * 
	 * @param crsm
	 */
	private void createAndKeepIntegrationContext(Map<String,ConfigResource[]> crsm) {
		// crsMap takes the whole scan result, including folders whose context could not be built;
		// only successful folders enter folders and folderContextMap.
		crsMap = crsm;
		Iterator<String> it = crsm.keySet().iterator();
		while (it.hasNext()) {
			String directory = it.next();
			FileSystemXmlApplicationContext IntegrationContext = createIntegrationContext(directory,
					crsm.get(directory));
			if (IntegrationContext != null) {
				storeIntegrationContext(directory, IntegrationContext);
				folders.add(directory);
			} else {
				logger.warn("目录 [" + directory + "] 下没有找到配置文件 或者 配置文件有错误");
			}
		}		
	}
	
	/**
	 * 获取程序容器
	 * @param directory 目录名
	 * @param crs 文件数组
	 * @return 创建失败时返回null
	 */
	private FileSystemXmlApplicationContext createIntegrationContext(String directory, ConfigResource[] crs) {
		// Returns null for a null or empty file array, or when the constructor throws. Otherwise
		// the context is built from the resource names with refresh disabled, so no beans exist
		// until refresh is called.
		FileSystemXmlApplicationContext integrationContext = null;
		if (crs == null) {
			return null;
		}
		if(crs.length == 0) {
			return null;
		}else {
			try {
				String[] s = new String[crs.length];
				for (int i = 0; i < crs.length; i++) {
					s[i] = crs[i].getResourceName();
				}
				// The false argument stops the constructor from refreshing, which lets the DEE
				// class loader be set before any bean class is loaded.
				integrationContext = new FileSystemXmlApplicationContext(s, false);
				ClassLoader cl = DeeClassLoaderHelper.getClassLoader();
				integrationContext.setClassLoader(cl);
				return integrationContext;
			} catch (Exception ex) {
				logger.error(ex.getMessage(),ex);
				return null;
			} 
		}
	}

	/**
	 * Closes the web service, stops polling adapters and gateways so no new messages enter, then
	 * waits until the ServiceCheckInterceptor status map holds no true value before closing the
	 * context. The finally block runs on every path: it saves and resets the flow counters and
	 * removes the runtime entry. With no stored context, only the web service is closed.
	 */
	public boolean stop(String key) {
		//找到被停止容器中 有stop函数的适配器，并且停止
		FileSystemXmlApplicationContext ic = folderContextMap.get(key);
		try {
			WebServiceUtils.closeWebService(key);
			if(ic != null) {
				Iterator<SourcePollingChannelAdapter> seit = ic.getBeansOfType(SourcePollingChannelAdapter.class).values().iterator();
				while(seit.hasNext()) {
					SourcePollingChannelAdapter spca = seit.next();
					spca.stop();
				}
				Iterator<MessagingGatewaySupport> messagingGatewaySupportit = ic.getBeansOfType(MessagingGatewaySupport.class).values().iterator();
				while(messagingGatewaySupportit.hasNext()) {
					MessagingGatewaySupport mgs = messagingGatewaySupportit.next();
					mgs.stop();
				}
				//等待所有正在处理的服务结束后再关闭容器
				boolean flag = true;
				// The status is checked again without pausing; if the context has no
				// ServiceCheckInterceptor bean, getBean throws and the method returns false after
				// the finally block.
				while(flag) {
					if(!ic.getBean(ServiceCheckInterceptor.class).getServiceStatus().containsValue(true)) {
						ic.close();
						flag = false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return false;
		} finally {
			//保存并重置流计数
			serviceRecordInformationManage.obtainEarlyServiceInformation().saveAndResetServiceInfo(serviceRuntimeInfoManage.getServiceInfo(),serviceRuntimeInfoManage.getDbServiceInfo(),key);
			//删除内存运行信息
			serviceRuntimeInfoManage.getServiceInfo().remove(key);
		}
	}

	/**
	 * 关闭和释放资源
	 * @param key 
	 * @return 是否成功
	 */
	private boolean dispose(String key) {
		// Only a running context is stopped, and it stays in folderContextMap; callers that drop
		// the folder remove the entry themselves.
		FileSystemXmlApplicationContext ic = folderContextMap.get(key);
		try {
			WebServiceUtils.closeWebService(key);
			if(ic != null && ic.isRunning()) {
				stop(key);
			}
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return false;
		} 
	}
	
	/**
	 * Replaces any context already stored under the same folder name.
	 */
	private void storeIntegrationContext(String key, FileSystemXmlApplicationContext ic) {
		folderContextMap.put(key, ic);
	}
	
	/**
	 * Returns the live field, so callers see and share later changes.
	 */
	public Map<String, FileSystemXmlApplicationContext> getFolderContextMap() {
		return folderContextMap;
	}

	public Map<String, ConfigResource[]> getCrsm() {
		return crsMap;
	}
	
	public List<String> getFolders() {
		return folders;
	}

	public String getCommonConfigFolderName() {
		return commonConfigFolderName;
	}

	public void setCommonConfigFolderName(String commonConfigFolderName) {
		this.commonConfigFolderName = commonConfigFolderName;
	}

	public String getConfigFileRoot() {
		return configFileRoot;
	}

	public void setConfigFileRoot(String configFileRoot) {
		this.configFileRoot = configFileRoot;
	}
	
	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}
	
	public Map<String, Properties> getSpecialConfMap() {
		return specialConfMap;
	}

	/**
	 * loadContextConfig clears and refills whichever map was set here, so a replacement map is
	 * emptied on the next load.
	 */
	public void setSpecialConfMap(Map<String, Properties> specialConfMap) {
		this.specialConfMap = specialConfMap;
	}

	public Map<String, List<Map>> getExternalServiceRecord() {
		return externalServiceRecord;
	}
	
}
