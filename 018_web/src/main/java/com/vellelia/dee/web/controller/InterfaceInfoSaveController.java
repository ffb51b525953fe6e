package com.vellelia.dee.web.controller;

import com.vellelia.dee.lic.parse.LicInfoSingleton;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.DesignScreenDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.ProcessCheck;
import com.vellelia.dee.web.util.SynAccept;
import com.vellelia.dee.web.util.WorkConfigFileRead;
import com.vellelia.dee.web.util.WorkConfigFileWrite;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Decoded JSON arrives as raw Map and List values, which is why raw-type and unchecked warnings
 * are silenced for the whole class.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@RestController
public class InterfaceInfoSaveController {
	private final Log logger = LogFactory.getLog(this.getClass());

	// Most of these constants are action names compared against actionType. HEAD, WORKPATH,
	// ISDELFILE, RESPONSE_TIME and OLD_PORT are request parameter or map key names, CHANGE_PORT
	// serves as both an action name and a parameter name, and DEEALLWORKDIR names the cookie that
	// holds the JSON list of working directories.
	private final String ADDWORKPATH = "addWorkPath";
	private final String COPYINTERFACE = "copyInterface";
	private final String COPYMESSAGEPROCESSOR = "copyMessageprocessor";
	private final String COPYSERVICE = "copyService";
	private final String DEEALLWORKDIR = "deeAllWorkPath";
	private final String DEL_INTERFACE = "delInterface";
	private final String DEL_PROCESSOR = "delProcessor";
	private final String DEL_PUBLICDEPLOY = "delPublicDeploy";
	private final String DEL_SERVICE = "delService";
	private final String DEL_WORKPATH = "delWorkPath";
	private final String DOWN_TRANSFORMERITEM = "downTransformerItem";
	private final String HEAD = "head";
	private final String ISDELFILE = "isDelFile";
	private final String RESPONSE_TIME = "responseTime";

	private final String CHANGE_PORT = "changePort";
	private final String OLD_PORT = "oldPort";

	private final String SAVEORUPDATE_GLOBALSOURCE = "saveOrUpdateGlobalSource";
	private final String SETSYNACCEPT = "setSynAccept";
	private final String SAVE_INTERFACE = "saveInterface";
	private final String UPDATE_INTERFACE = "updateInterface";
	private final String SAVE_PDCONNECTOR = "savePdConnector";
	private final String UPDATE_PDCONNECTOR = "updatePdConnector";
	private final String SAVE_PDDATASOURCE = "savePdDataSource";
	private final String UPDATE_PDDATASOURCE = "updatePdDataSource";
	private final String SAVE_PROCESSOR = "saveProcessor";
	private final String UPDATE_PROCESSOR = "updateProcessor";
	private final String UPDATE_LOG_KEEP_DAYS = "updateLogKeepDays";
	// 调试日志压缩开关

	private final String UPDATE_DEBUG_LOG_COMPRESS = "updateDebugLogCompress";
	private final String SAVEORUPDATE_PROPERTYGRID = "saveOrUpdatePropertyGrid";

	private final String SAVE_SPRINGBEAN = "saveSpringBean";
	private final String UPDATE_SPRINGBEAN = "updateSpringBean";
	private final String SAVEORUPDATE_WSAMAPPING = "saveOrUpdateWSAMapping";
	private final String SWITCHWORKPATH = "switchWP";
	private final String UP_TRANSFORMERITEM = "upTransformerItem";
	private final String WORKPATH = "workPath";
	private final String TESTDSCONNECTION = "testDsConnection";
	private final String DELETEWEBSERVICEMAPPING = "deleteWebserviceMapping";
	private final String CHECKTRANSACTIONWITHDS = "checkTransactionWithDS";

	// Produces the hex UUID strings stored as an interface's updateVersion. A fresh value is drawn
	// on every save, so each change leaves the interface with a different version token.
	private IIdentifierGenerator updateVersionGenerate = new UUIDHexGenerator();

	@Autowired
	private BusinessDataProcess businessDataProcess;
	@Autowired
	private ICoreDataAccess coreDataAccess;
	@Autowired
	private IDeployDataAccess deployDataAccess;
	@Autowired
	private DesignScreenDataProcess designScreenDataProcess;
	// Licence data taken from the singleton when the controller is built; only the
	// interface-creation branch reads it directly, to compare the interface count against
	// getInterfaces().
	private LicInfoSingleton licInfoSingleton = LicInfoSingleton.getInstance();

	// Accepts GET and POST alike and returns UTF-8 plain text. In most branches exceptions are
	// caught, logged and their message sent back as the body, so callers get "success", "fail" or
	// an error text; an actionType that matches no branch yields null.
	@RequestMapping(path = "interfaceInfoSaveController.do", method = { RequestMethod.GET,
			RequestMethod.POST }, produces = "text/plain;charset=UTF-8")
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String actionType = request.getParameter("actionType");
		// Deleting an interface is refused in two cases: when runtime files were already generated
		// for it, or when any dependency lookup reports that it is cited.
		if (DEL_INTERFACE.equals(actionType)) {/* 删除接口 */

			String result = "fail";
			try {
				String errMsg = "";
				String interfaceId = request.getParameter("interfaceId");

				// 检查接口运行文件是否删除
				Map imap = deployDataAccess.findIntercaceById(interfaceId);
				// Interfaces are matched by their text field, the interface name, because
				// findAllInterfaceXML is compared against that name, not against the id.
				List rinterface = deployDataAccess.findAllInterfaceXML();
				if (rinterface.contains(imap.get("text"))) {
					throw new RuntimeException("已经生成运行文件，请删除运行文件后再来删除接口");
				}

				// 检查依赖关系
				Map<String, Boolean> map = deployDataAccess.isBeCited(interfaceId, null);
				// Passing null as the service id asks about the interface as a whole. Each flag is
				// a Boolean, and a missing key counts as not cited.
				Boolean wasm = map.get("WebServiceActionMapping.json");
				Boolean sam = map.get("ServletActionMapping.json");
				Boolean vfi = map.get("VmFileImport.json");
				Boolean tt = map.get("TimingTask.json");
				Boolean wn = map.get("WarningInfo");
				// Messages are accumulated rather than thrown one by one, so the user sees every
				// place that cites the interface; for example, citations in both the web-service
				// mapping and the timing tasks produce two lines joined by <BR/>.
				if (wasm != null && wasm) {
					errMsg += "被删除接口在 [Web服务映射] 中被引用 <BR/>";
				}
				if (sam != null && sam) {
					errMsg += "被删除接口在 [Servlet映射] 中被引用 <BR/>";
				}
				if (vfi != null && vfi) {
					errMsg += "被删除接口在 [文件导入设置] 中被引用 <BR/>";
				}
				if (tt != null && tt) {
					errMsg += "被删除接口在 [定时任务] 中被引用 <BR/>";
				}
				if (wn != null && wn) {
					errMsg += "被删除接口在 [服务预警设置] 中被引用 <BR/>";
				}
				// Any non-empty message aborts before deleteInterface runs, so nothing is removed
				// while references remain.
				if (!errMsg.equals("")) {
					throw new Exception(errMsg + "无法删除， 请检查");
				}
				// deleteInterface hands back the removed interface map; a null return leaves the
				// result at "fail" and skips the record cleanup.
				Map interfaceMap = deployDataAccess.deleteInterface(interfaceId);
				if (interfaceMap != null) {
					// The interface's entry, keyed by name, is also dropped from the services
					// execution record file, which is then rewritten as formatted JSON; if that
					// file does not exist, nothing is written.
					File f = new File(DeployConstant.SERVICES_EXECUTE_RECORD_PATH);
					if (f.exists()) {
						Map m = JSONUtil.fromJsonToMap(FileReadUtil.readContent(f));
						m.remove(interfaceMap.get("text"));
						WorkConfigFileWrite.writeToFileOW(f, JavaFormatJson.formatJson(JSONUtil.toJson(m)));

					}
					result = "success";
				}
			} catch (Exception e) {
				// The exception text becomes the response, which is how the refusal messages
				// thrown above reach the user.
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (DEL_SERVICE.equals(actionType)) {/* 删除服务 */
			String result = "fail";
			try {
				String interfaceId = request.getParameter("interfaceId");
				String serviceId = request.getParameter("serviceId");
				Map interfaceMap = deployDataAccess.deleteService(interfaceId, serviceId);
				if (interfaceMap != null) {
					result = "success";
				}
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (SAVE_PROCESSOR.equals(actionType)) {/* 保存设计器 */
			String result = "fail";
			// The node map is built from fixed request parameters; flowMode, interfaceId and
			// serviceId are read separately because they locate the node rather than describe it.
			Map processorMap = getMessageProcessorHashMap(request);

			String interfaceId = request.getParameter("interfaceId");
			String serviceId = request.getParameter("serviceId");
			String processorType = request.getParameter("flowMode");

			// 防止异常节点被替换
			if ("exception".equals(processorType)) {
				// The first two nodes of the exception flow are fixed, so inserting after either
				// one is refused. Both are read by index, so the exception list must hold at least
				// two entries.
				List exceptionList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "exception");
				// The check runs only when upNode is present; a request without upNode skips it.
				if (request.getParameter("upNode") != null && (((Map) exceptionList.get(0)).get("id")
						.equals(request.getParameter("upNode")) || ((Map) exceptionList.get(1)).get("id")
						.equals(request.getParameter("upNode")))) {
					return "异常流程固定节点无法操作";
				}
			}

			// 控制事务型节点数量
			if ("StartXaTxTransformer".equals(processorMap.get("smallType")) || "StartTxTransformer"
					.equals(processorMap.get("smallType"))) {
				// A service's normal flow may hold only one transaction-start node, XA or local. A
				// second one of either kind is refused before anything is written.
				List<Map> normalList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "normal");
				for (Map map : normalList) {
					if ("StartXaTxTransformer".equals(map.get("smallType")) || "StartTxTransformer"
							.equals(map.get("smallType"))) {
						return "已存在事务控制节点";
					}
				}
			}

			// State for rollback: when a template is expanded, the service's MessageProcessor file
			// is read first so the catch block can write the old content back if any insertion
			// fails.
			String oldData = null;
			File mpFile = null;
			String preFix = null;
			List<Map> templateListMap = null;
			// All template work and the save happen inside one try, so a failure anywhere after
			// the snapshot can trigger the restore.
			try {
				// 判断是不是模板，是的话加到当前节点
				if ("custemtemplate".equals(processorMap.get("bigType")) || "standardtemplate"
						.equals(processorMap.get("bigType"))) {
					// The MessageProcessor file is located in the interface's folder under the
					// current working directory and is named after the service, as
					// <serviceName>_MessageProcessor.json.
					Map serviceMap = deployDataAccess.findServiceMapByInterfaceId(interfaceId, serviceId);
					Map interfaceMap = deployDataAccess.findIntercaceById(interfaceId);
					WorkConfigFileRead workConfigFolderRead = new WorkConfigFileRead(DeeDeployWork.getInstance()
							.getWorkDir());
					File interFolder = workConfigFolderRead.readInterfaceFolder((String) interfaceMap.get("text"));
					mpFile = workConfigFolderRead.readFileByPath(interFolder.getPath() + "/" + serviceMap.get("text")
							+ "_" + "MessageProcessor.json");
					oldData = FileReadUtil.readContent(mpFile);
					// preFix is appended to each inserted node's text; for service orderSvc and a
					// custom template, a template node named check becomes check_orderSvcCustom.
					if ("custemtemplate".equals(processorMap.get("bigType"))) {
						preFix = serviceMap.get("text") + "Custom";
					} else {
						preFix = serviceMap.get("text") + "Standard";
					}
					// For template types, smallType carries the template id. Standard templates
					// are read from the core store and custom ones from the deploy store.
					String tempalteId = processorMap.get("smallType").toString();
					if ("standardtemplate".equals(processorMap.get("bigType"))) {
						templateListMap = coreDataAccess.getOneStandardTemplateById(tempalteId);
					} else {
						templateListMap = deployDataAccess.getOneCustemTemplateById(tempalteId);
					}
				}

				// flowMode arrives in the form's wording and is turned by convertFMTYPEToEN into
				// the flow name the data layer expects, as in the other node actions.
				processorType = businessDataProcess.convertFMTYPEToEN(processorType);
				// Plain node: the default values from the node type's config fill in attributes
				// the request did not carry, and then the node is saved once.
				if (templateListMap == null) {
					Map mpConfigMap = coreDataAccess.findMpConfigMap((String) processorMap.get("bigType"),
							(String) processorMap.get("smallType"));
					businessDataProcess.setMpConfigDefaultValue(processorMap, mpConfigMap);
					Map resultMap = deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, processorMap,
							processorType);
					if (resultMap != null) {
						result = "success";
					}
				} else {
					// Every template node is saved with the same upNode: the node selected on the
					// canvas.
					Object upNode = processorMap.get("upNode");
					// 设计器-中-右键导入模板-选择子节点：进入的第一个模板字节点 所连接的上一个节点，是画布上的模板的当前节点（选中的节点）
					if (!processorMap.get("upNode").equals("请选择")) {
						// The template list is reversed only when a real node is selected. With
						// the placeholder choice value, the nodes are saved in template order.
						Collections.reverse(templateListMap);
					}
					for (Map m : templateListMap) {
						// Each inserted node starts from an empty map, so only the fields set here
						// and the config defaults are saved, never stale fields from the template
						// entry.
						Map processorMap2 = new HashMap();
						Map mpConfigMap = coreDataAccess.findMpConfigMap((String) m.get("bigType"),
								(String) m.get("smallType"));

						processorMap2.put("bigType", m.get("bigType"));
						processorMap2.put("smallType", m.get("smallType"));
						if (mpConfigMap != null && mpConfigMap.containsKey("className")) {
							processorMap2.put("className", mpConfigMap.get("className"));
						}
						// A placeholder upNode is passed on as the placeholder; otherwise every
						// node gets the originally selected upNode.
						processorMap2.put("upNode", processorMap.get("upNode").equals("请选择") ? "请选择" : upNode);
						processorMap2.put("text", m.get("text") + "_" + preFix);
						processorMap2.put("enable", processorMap.get("enable"));
						processorMap2.put("id", "");
						// isRef becomes the string "true" only for GGPZTransformer entries and
						// "false" for every other type.
						processorMap2.put("isRef", m.get("bigType").equals("GGPZTransformer") + "");
						// Without a config for the type, the entry is treated as a shared
						// transformer. It keeps its plain text with no preFix and takes its class
						// name and description from the shared-transformer lookup instead of
						// config defaults.
						if (mpConfigMap == null) {
							// 公共Transformer
							processorMap2.put("text", m.get("text"));
							Map ggTranformer = coreDataAccess.getGGTranformerBySmallType(m.get("smallType"));
							processorMap2.put("className", ggTranformer.get("className"));
							processorMap2.put("description", ggTranformer.get("description"));
						} else {
							businessDataProcess.setMpConfigDefaultValue(processorMap2, mpConfigMap);
						}
						Map resultMap = deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId,
								processorMap2, processorType);
						// result turns "success" as soon as any save returns a map; a later null
						// return does not reset it.
						if (resultMap != null) {
							result = "success";
						}
					}
				}
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
				// Only the template path takes a snapshot, so a failed plain-node save is not
				// rolled back here.
				if (templateListMap != null) {
					WorkConfigFileWrite.writeToFileOW(mpFile, oldData);
				}

			}
			// Runs after failures too, so the interface's updateVersion changes on every attempt
			// that gets past the early refusals.
			addOrUpdateInterfaceVersion(interfaceId);
			return result;
		} else if (UPDATE_PROCESSOR.equals(actionType)) {/* 保存设计器 */
			String result = "fail";
			Map<String, String> processorMap = getMessageProcessorHashMap(request);
			if (!"custemtemplate".equals(processorMap.get("bigType")) && !"standardtemplate".equals(processorMap.get(
					"bigType"))) {
				// upNode is taken out of the map, so an edit never sends a new position to the
				// data layer.
				processorMap.remove("upNode");

				String interfaceId = request.getParameter("interfaceId");
				String serviceId = request.getParameter("serviceId");

				// 限制异常流节点可修改记录日志属性
				List exceptionList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "exception");
				// The stored node is loaded for two reasons: to compare fields of a fixed
				// exception node, and to detect a type change.
				Map messageProcessorMap = deployDataAccess.findMessageProcessorMap(interfaceId, serviceId, processorMap
						.get("id"));

				// On the two fixed exception nodes, only simpleMpLog, extends and extends_remarks
				// may differ from the stored values. Changing the text of such a node, for
				// example, returns the refusal and saves nothing.
				if (((Map) exceptionList.get(0)).get("id").equals(processorMap.get("id")) || ((Map) exceptionList.get(
						1)).get("id").equals(processorMap.get("id"))) {
					Set<String> keys = processorMap.keySet();
					for (String key : keys) {
						if (!key.equals("simpleMpLog") && !key.equals("extends") && !key.equals("extends_remarks")) {
							if (!processorMap.get(key).equals(messageProcessorMap.get(key))) {
								return "异常节点固定节点只允许调整记录日志属性";
							}
						}
					}

				}

				// 1.根据smalltype、bigtype获取模板节点的配置值。
				// 2.将配置值中process中 对于配置里没有的属性，参照配置节点赋值
				if (!messageProcessorMap.get("bigType").equals(processorMap.get("bigType")) || !messageProcessorMap.get(
						"smallType").equals(processorMap.get("smallType")))
				{// 修改节点状态时修改模板
					// Config defaults are applied again only when bigType or smallType changed; an
					// edit that keeps the type is saved exactly as sent.
					Map mpConfigMap = coreDataAccess.findMpConfigMap(processorMap.get("bigType"), processorMap.get(
							"smallType"));
					businessDataProcess.setMpConfigDefaultValue(processorMap, mpConfigMap);
				}

				try {
					String processorType = request.getParameter("flowMode");
					processorType = businessDataProcess.convertFMTYPEToEN(processorType);
					Map resultMap = deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, serviceId, processorMap,
							processorType);
					if (resultMap != null) {
						result = "success";
					}
				} catch (Exception e) {
					result = e.getMessage();
					logger.error(e.getMessage(), e);
				}
				// The version is bumped even if the save threw, since the catch above only records
				// the message.
				addOrUpdateInterfaceVersion(interfaceId);
				return result;
			} else {
				return "修改状态不允许插入模板";
			}

		} else if (DEL_PROCESSOR.equals(actionType)) {/* 删除设计器节点 */
			String result = "fail";
			String interfaceId = request.getParameter("interfaceId");
			try {
				String serviceId = request.getParameter("serviceId");
				String processorId = request.getParameter("processorId");

				// The refusal is thrown, not returned, so it passes through the catch and the
				// version bump below still runs.
				List ExceptionList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "exception");
				if (((Map) ExceptionList.get(0)).get("id").equals(processorId) || ((Map) ExceptionList.get(1)).get(
						"id").equals(processorId)) {
					throw new RuntimeException("异常流程固定节点无法操作");
				}

				Map m = deployDataAccess.deleteMessageProcessor(interfaceId, serviceId, processorId);
				if (m != null) {
					result = "success";
				}
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			addOrUpdateInterfaceVersion(interfaceId);
			return result;
		} else if (SAVE_PDCONNECTOR.equals(actionType)) {/*
														 * 添保存连接器
														 * /修改连接器
														 */
			String result = "success";
			Map pdRqParamMap = getPublicDeployRqParamHashMap(request);
			// queries is read from inside data, turned back into text and parsed as a list; for
			// example, keys a, b, a give the duplicate message and nothing is saved.
			if (pdRqParamMap.containsKey("data") && "Jdbc".equals(pdRqParamMap.get("smallType"))) {
				// 检验
				if (!checkSqlKey(JSONUtil.fromJson(JSONUtil.fromJsonToMap(pdRqParamMap.get("data").toString()).get(
						"queries")
						.toString(), List.class))) {
					return "Sql键值存在重复!";
				}
				// 转换、赋值
				pdRqParamMap.putAll(JSONUtil.fromJsonToMap(pdRqParamMap.remove("data").toString()));

			}
			// saveOrUpdatePublicDeploy returns the saved map; a null return turns the preset
			// "success" into "fail".
			try {
				pdRqParamMap = deployDataAccess.saveOrUpdatePublicDeploy(pdRqParamMap);
				if (pdRqParamMap == null) {
					result = "fail";
				}

			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}

			return result;
		} else if (UPDATE_PDCONNECTOR.equals(actionType)) {/*
															 * 添保存连接器
															 * /修改连接器
															 */
			String result = "success";
			Map pdRqParamMap = getPublicDeployRqParamHashMap(request);
			if (pdRqParamMap.containsKey("data") && "Jdbc".equals(pdRqParamMap.get("smallType"))) {
				// 检验
				if (!checkSqlKey(JSONUtil.fromJson(JSONUtil.fromJsonToMap(pdRqParamMap.get("data").toString()).get(
						"queries")
						.toString(), List.class))) {
					return "Sql键值存在重复!";
				}
				// 转换、赋值
				pdRqParamMap.putAll(JSONUtil.fromJsonToMap(pdRqParamMap.remove("data").toString()));

			}
			try {
				pdRqParamMap = deployDataAccess.saveOrUpdatePublicDeploy(pdRqParamMap);
				if (pdRqParamMap == null) {
					result = "fail";
				}

			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}

			return result;
		} else if (DEL_PUBLICDEPLOY.equals(actionType)) {/* 删除连接器 */
			String id = request.getParameter("id");
			String pdType = request.getParameter("type");
			String result = "fail";
			try {
				if (deployDataAccess.deletePublicDeploy(id, pdType) != null) {
					result = "success";
				}
			} catch (Exception e) {
				// Unlike most branches, a failure here is only logged; the response stays "fail"
				// without the exception text.
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (SAVE_PDDATASOURCE.equals(actionType)) {/* 保存数据源 */
			String result = "fail";
			Map m = getPublicDeployRqParamHashMap(request);
			// getPublicDeployRqParamHashMap always adds a queries key, possibly null, so it is
			// removed before a data source is stored.
			m.remove("queries");
			try {
				if (deployDataAccess.saveOrUpdatePublicDeploy(m) != null) {
					result = "success";
				}
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (TESTDSCONNECTION.equals(actionType)) {/* 测试数据源 */
			String result = "fail";
			Connection connection = null;
			try {
				// Each of url, username and password goes through getGlobalSourceValue before use,
				// so the form can refer to global variables instead of literal values.
				String url = deployDataAccess.getGlobalSourceValue(request.getParameter("url"));
				String user = deployDataAccess.getGlobalSourceValue(request.getParameter("username"));
				String password = deployDataAccess.getGlobalSourceValue(request.getParameter("password"));
				// Success means only that DriverManager returned a connection; the driver error
				// message is returned otherwise.
				connection = DriverManager.getConnection(url, user, password);
				result = "success";
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			} finally {
				// The connection is closed in finally whatever the outcome, and a close failure is
				// only logged.
				if (connection != null) {
					try {
						connection.close();
					} catch (SQLException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
			return result;
		} else if (UPDATE_PDDATASOURCE.equals(actionType)) {/* 修改数据源 */
			String result = "fail";
			Map m = getPublicDeployRqParamHashMap(request);
			m.remove("queries");
			try {
				if (deployDataAccess.saveOrUpdatePublicDeploy(m) != null) {
					result = "success";
				}
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (UP_TRANSFORMERITEM.equals(actionType)) {/* 上移Transformer */
			String interfaceId = request.getParameter("interfaceId");
			String serviceId = request.getParameter("serviceId");
			String processorId = request.getParameter("processorId");
			String type = request.getParameter("type");
			// 控制流程节点不能操作
			if ("异常流程".equals(type)) {
				// In the exception flow the first two nodes are locked, and the third cannot move
				// up either, because that would put it into the second fixed slot.
				List exceptionList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "exception");
				if (((Map) exceptionList.get(0)).get("id").equals(processorId) || ((Map) exceptionList.get(1)).get(
						"id").equals(processorId)) {
					return "异常流程固定节点无法操作";
				}
				// 防止三个异常流上移一次 异常二位置被替换
				if (exceptionList.get(2) != null) {
					// The third node is read by index, so this check expects the exception flow to
					// hold at least three nodes.
					Map m = (Map) exceptionList.get(2);
					if (m.get("id").equals(processorId)) {
						return "异常节点二位置固定无法替换";
					}
				}

			}

			// 控制Inbound不能排在第二位
			if ("正常流程".equals(type)) {
				// In the normal flow, an inbound node in first place cannot move, and neither can
				// the node right below it, since moving that node up would push the inbound out of
				// first place. For example, in [inbound, A, B], moving A up is refused and moving
				// B up is allowed.
				List normalList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "normal");
				if (((Map) normalList.get(0)).get("id").equals(processorId) && ((Map) normalList.get(0)).get(
						"bigType").equals("inbound")) {
					return "Inbound节点无法操作";
				} else if (normalList.size() >= 2 && ((Map) normalList.get(1)).get("id").equals(processorId) && ((Map)
						normalList.get(0)).get("bigType").equals("inbound")) {
					return "Inbound节点必须是第一位";
				}
			}

			// type is converted only after the checks, because the checks compare the form's
			// wording.
			type = businessDataProcess.convertFMTYPEToEN(type);
			try {
				// An IOException from the move is only logged, and the response is "success"
				// regardless.
				designScreenDataProcess.mpMoveUp(interfaceId, serviceId, processorId, type);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			addOrUpdateInterfaceVersion(interfaceId);
			return "success";
		} else if (DOWN_TRANSFORMERITEM.equals(actionType)) {/* 下移Transformer */
			String interfaceId = request.getParameter("interfaceId");
			String serviceId = request.getParameter("serviceId");
			String processorId = request.getParameter("processorId");
			String type = request.getParameter("type");
			// 控制流程节点不能操作
			if ("异常流程".equals(type)) {
				List exceptionList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "exception");
				if (((Map) exceptionList.get(0)).get("id").equals(processorId) || ((Map) exceptionList.get(1)).get(
						"id").equals(processorId)) {
					return "异常流程固定节点无法操作";
				}
			}

			// 控制Inbound节点不能下移
			if ("正常流程".equals(type)) {
				// Only a leading inbound node is guarded in the normal flow; moving any other node
				// down past the end is left to mpMoveDown.
				List normalList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "normal");
				if (((Map) normalList.get(0)).get("id").equals(processorId) && ((Map) normalList.get(0)).get(
						"bigType").equals("inbound")) {
					return "Inbound节点无法操作";
				}
			}

			type = businessDataProcess.convertFMTYPEToEN(type);
			try {
				designScreenDataProcess.mpMoveDown(interfaceId, serviceId, processorId, type);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			addOrUpdateInterfaceVersion(interfaceId);
			return "success";
		} else if (SAVEORUPDATE_PROPERTYGRID.equals(actionType)) {/* 保存节点属性 */
			String result = "success";
			String attr = request.getParameter("attr");
			// The coordinates come from the text JSON rather than from separate parameters, unlike
			// the other node actions.
			Map<String, String> m = JSONUtil.fromJsonToMap(request.getParameter("text"));
			String interfaceId = m.get("interfaceId");
			String serviceId = m.get("serviceId");
			String processorId = m.get("processorId");
			String flowMode = businessDataProcess.convertFMTYPEToEN(m.get("flowMode"));

			/************************************ 校验rmi通道是否生成配置文件 ************************************/
			String CheckInfo = ProcessCheck.CheckRmiRequestChannel(serviceId, attr, deployDataAccess);
			// CheckRmiRequestChannel signals success with null, whereas CheckTcpPort below signals
			// it with an empty string.
			if (CheckInfo != null) {
				return CheckInfo;
			}
			/************************************ 校验tcp端口唯一性 ************************************/
			String portCheck = ProcessCheck.CheckTcpPort(serviceId, attr, deployDataAccess);
			if (!"".equals(portCheck)) {
				return portCheck;
			}

			// pgMap is parsed separately from attr, because validatePropertyGrid may set empty
			// optional values in it to null before it is saved.
			Map pgMap = JSONUtil.fromJsonToMap(attr);

			// The checks run in order: RMI channel, TCP port, then validatePropertyGrid. The first
			// failing check decides the response.
			result = validatePropertyGrid(m, pgMap);

			if ("success".equals(result)) {
				try {
					// After the properties are saved, the version is bumped and, for a VM inbound
					// node, the new request channel is copied into the servlet and web-service
					// mappings that point at this service.
					deployDataAccess.saveOrUpdateMPProperty(interfaceId, serviceId, processorId, pgMap, flowMode);
					addOrUpdateInterfaceVersion(interfaceId);
					// 修改inbound 的 通道（servlet、webservice映射
					IsUpdateChannelInfo(m, pgMap);
				} catch (Exception e) {
					result = e.getMessage();
					logger.error(e.getMessage(), e);
				}
			}
			return result;
		} else if (SAVE_SPRINGBEAN.equals(actionType)) {/* 保存springbean */
			String result = "success";
			Map pdMap = getPublicDeployRqParamHashMap(request);
			pdMap.remove("queries");
			if (pdMap.containsKey("data")) {
				pdMap.putAll(JSONUtil.fromJsonToMap(pdMap.remove("data").toString()));
			}
			try {
				pdMap = deployDataAccess.saveOrUpdatePublicDeploy(pdMap);
				if (pdMap == null) {
					result = "fail";
				}

			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}

			return result;
		} else if (UPDATE_SPRINGBEAN.equals(actionType)) {/* 修改springbean */
			String result = "success";
			Map pdMap = getPublicDeployRqParamHashMap(request);
			pdMap.remove("queries");
			pdMap.putAll(JSONUtil.fromJsonToMap(pdMap.remove("data").toString()));

			try {
				pdMap = deployDataAccess.saveOrUpdatePublicDeploy(pdMap);
				if (pdMap == null) {
					result = "fail";
				}

			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}

			return result;
		} else if (COPYMESSAGEPROCESSOR.equals(actionType)) {/* 拷贝替换Transformer */
			String result = "fail";
			String copyToInterfaceId = request.getParameter("copyToInterfaceId");
			String copyToServiceId = request.getParameter("copyToServiceId");
			String mpRename = request.getParameter("mpRename");

			Map<String, String> mpInfoMap = JSONUtil.fromJsonToMap(request.getParameter("mpInfoJson"));
			String flowMode = mpInfoMap.get("flowMode");
			flowMode = businessDataProcess.convertFMTYPEToEN(flowMode);

			// The source node is loaded with its flowMode taken from mpInfoJson, so the copy lands
			// in the same kind of flow in the target service.
			Map mpMap = deployDataAccess.findMessageProcessorMap(mpInfoMap.get("interfaceId"), mpInfoMap.get(
					"serviceId"), mpInfoMap.get("processorId"));
			mpMap.put("text", mpRename);
			// Removing id and parentId detaches the copy from the source node so it is stored as a
			// separate node; its text becomes mpRename.
			mpMap.remove("id");
			mpMap.remove("parentId");
			// The target position comes from mpInfoJson's upNode, not from the source node's
			// place.
			mpMap.put("upNode", mpInfoMap.get("upNode"));

			try {
				// Neither interface's updateVersion is bumped on this path.
				deployDataAccess.saveOrUpdateMessageProcessor(copyToInterfaceId, copyToServiceId, mpMap, flowMode);
				result = "success";
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (SWITCHWORKPATH.equals(actionType)) {

			String workPath = request.getParameter(WORKPATH);
			File file = new File(workPath);
			// A directory that no longer exists is dropped from the cookie list, and the remaining
			// list goes back as combo data instead of "success"; the active directory is left as
			// it was.
			if (!file.exists()) {

				List allWorkDir = getAllWorkDir(request);
				allWorkDir.remove(workPath);

				String allWorkDirJson = JSONUtil.toJson(allWorkDir);
				// Backslashes in the JSON text are doubled before it goes into the cookie, and the
				// response text below is doubled the same way, so Windows paths keep their
				// separators.
				allWorkDirJson = allWorkDirJson.replace("\\", "\\\\");
				Cookie allWorkDirCookie = new Cookie(DEEALLWORKDIR, allWorkDirJson);
				response.addCookie(allWorkDirCookie);
				// The response is {"root":[{"value":dir,"displayField":dir},...]}, with one entry
				// per directory left in the list.
				Map<String, List> root = new HashMap<String, List>();
				root.put("root", new ArrayList());
				for (int i = 0; i < allWorkDir.size(); i++) {
					Map item = new HashMap();
					item.put("value", allWorkDir.get(i));
					item.put("displayField", allWorkDir.get(i));
					root.get("root").add(item);
				}
				String data = JSONUtil.toJson(root);
				return data.replace("\\", "\\\\");
			}

			// The new directory becomes global for the whole application through the DeeDeployWork
			// singleton, not just for this browser.
			DeeDeployWork.getInstance().setWorkDir(workPath);

			List allWorkDir = getAllWorkDir(request);
			allWorkDir.remove(workPath);
			// Removing the path first, then inserting it at index 0, moves it to the front without
			// duplicates; for example, [a, b, c] switching to b gives [b, a, c].
			allWorkDir.add(0, workPath);
			String allWorkDirJson = JSONUtil.toJson(allWorkDir);
			allWorkDirJson = allWorkDirJson.replace("\\", "\\\\");
			Cookie allWorkDirCookie = new Cookie(DEEALLWORKDIR, allWorkDirJson);
			response.addCookie(allWorkDirCookie);
			return "success";
		} else if (ADDWORKPATH.equals(actionType)) {
			String requestWD = request.getParameter("path");

			File file = new File(requestWD);
			// A path that does not exist on disk returns "fail" and leaves the cookie untouched.
			if (!file.exists()) {
				return "fail";
			}
			List allWorkDir = getAllWorkDir(request);
			// The path is appended only once; a path already in the list leaves the order as it
			// was.
			if (!allWorkDir.contains(requestWD)) {
				allWorkDir.add(requestWD);
			}

			String allWorkDirJson = JSONUtil.toJson(allWorkDir);
			allWorkDirJson = allWorkDirJson.replace("\\", "\\\\");
			Cookie allWorkDirCookie = new Cookie(DEEALLWORKDIR, allWorkDirJson);
			response.addCookie(allWorkDirCookie);
			Map<String, List> root = new HashMap<String, List>();
			root.put("root", new ArrayList());
			for (int i = 0; i < allWorkDir.size(); i++) {
				Map item = new HashMap();
				item.put("value", allWorkDir.get(i));
				item.put("displayField", allWorkDir.get(i));
				root.get("root").add(item);
			}
			String data = JSONUtil.toJson(root);
			return data.replace("\\", "\\\\");
		} else if (DEL_WORKPATH.equals(actionType + "已废除")) {// 废除
			String isDelFile = request.getParameter(ISDELFILE);
			if ("true".equals(isDelFile)) {
				try {
					FileUtils.deleteDirectory(new File(request.getParameter("path")));
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}

			List<String> list = getAllWorkDir(request);
			Map<String, List> root = new HashMap<String, List>();
			root.put("root", new ArrayList());
			for (int i = 0; i < list.size(); i++) {
				Map item = new HashMap();
				item.put("value", list.get(i));
				item.put("displayField", list.get(i));
				root.get("root").add(item);
			}
			String data = JSONUtil.toJson(root);
			return data.replace("\\", "\\\\");
		} else if (SAVEORUPDATE_GLOBALSOURCE.equals(actionType)) {/* 保存或修改全局变量 */
			String result = "success";
			String source = request.getParameter("text");

			try {
				deployDataAccess.saveOrUpdateGlobalSource(source);
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (SAVEORUPDATE_WSAMAPPING.equals(actionType)) {/*
																 * 保存修改WSAMapping
																 */
			String result = "success";
			String source = request.getParameter("text");
			// 防止requestChannel错误
			String bl = request.getParameter("isAdd");
			// The posted mapping is parsed so that its requestChannel can be replaced before it is
			// saved.
			Map map = JSONUtil.fromJsonToMap(source);
			// The channel is taken from the first normal-flow node of the referenced interface and
			// service, so the mapping uses the channel stored on that node rather than the one the
			// browser sent.
			String requestChannel = (String) ((Map) deployDataAccess.findMessageProcessorList((String) map.get(
					"interfaces"), (String) map.get("services"), "normal").get(0)).get("request_channel");
			map.put("requestChannel", requestChannel);
			source = JSONUtil.toJson(map);
			// 防止requestChannel错误 END

			try {
				// This lookup runs before the try, so a failure there escapes handleRequest
				// instead of becoming the response text.
				deployDataAccess.saveOrUpdateWSAMapping(source, Boolean.parseBoolean(bl));
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (DELETEWEBSERVICEMAPPING.equals(actionType)) {/* 删除WSAMapping */
			String result = "success";
			String key = request.getParameter("key");
			try {
				deployDataAccess.deleteWSAMapping(key);
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (SETSYNACCEPT.equals(actionType)) {// 设置接口生成
			if ("true".equals(request.getParameter("isAccept"))) {
				SynAccept.getInstance().setSynAccept(true);
			} else {
				SynAccept.getInstance().setSynAccept(false);
			}
			return "success";
		} else if (CHANGE_PORT.equals(actionType)) {
			String result = "success";
			try {
				Map<String, String> interfaceMap = getInterfaceHashMap(request);
				String id = interfaceMap.get("id");
				// parseInt throws for a missing or non-numeric changePort, and that message
				// becomes the response before any service changes.
				int changepPort = Integer.parseInt(interfaceMap.get("changePort"));
				List<Map> services = deployDataAccess.findAllServiceList(id);
				List<Map> messageProcessorMap = null;
				for (Map service : services) {
					String serviceId = service.get("id").toString();
					messageProcessorMap = deployDataAccess.findMessageProcessorList(id, serviceId, "normal");
					// Services with an empty normal flow, or whose first node is not an http or
					// https inbound, are skipped.
					if (messageProcessorMap != null && messageProcessorMap.size() > 0) {
						if (((String) messageProcessorMap.get(0).get("bigType")).equalsIgnoreCase("inbound")) {
							if (((String) messageProcessorMap.get(0).get("smallType")).equalsIgnoreCase("http") || (
									(String) messageProcessorMap.get(0).get("smallType")).equalsIgnoreCase("https"))
							{
								// oldPort is overwritten for each matching service, so the saved
								// interface keeps the port of the last one visited; for example,
								// services on 8080 and 8081 changed to 9000 leave oldPort 8081.
								interfaceMap.put("oldPort", messageProcessorMap.get(0).get("port").toString());
								// The new port is stored as an int, and the whole first-node map
								// is saved back as its property set.
								messageProcessorMap.get(0).put("port", changepPort);
								String processorId = messageProcessorMap.get(0).get("id").toString();
								deployDataAccess.saveOrUpdateMPProperty(id, serviceId, processorId, messageProcessorMap
										.get(0), "normal");
							}
						}
					}
				}
				// Clearing changePort and removing services keeps the saved interface record free
				// of request-only fields.
				interfaceMap.put("changePort", "");
				interfaceMap.remove("services");
				deployDataAccess.saveOrUpdateInterface(interfaceMap);
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (SAVE_INTERFACE.equals(actionType)) {/* 添加接口 */
			String result = "fail";
			try {
				Map<String, String> interfaceMap = getInterfaceHashMap(request);
				String serviceJson = interfaceMap.get("services");
				String interfaceName = interfaceMap.get("text");
				// The current interface list feeds both licence checks and the service count.
				List interfaces = deployDataAccess.findAllInterfaceList();

				// LicInfoVerify gets the current interface count and the total service count,
				// including the new services. A separate check then rejects the interface when one
				// more would exceed the licence maximum: with a maximum of 5 and 5 existing
				// interfaces, 6 > 5 is rejected. A null maximum is shown as 0 and is always
				// rejected.
				result = LicInfoVerify.verify(request, interfaces.size(), deployDataAccess
						.findAllServiceSizeByInterfaceName(interfaces) + JSONUtil.fromJson(serviceJson, List.class)
						.size());
				// 校验接口数量
				if (licInfoSingleton.getInterfaces() == null || interfaces.size() + 1 > licInfoSingleton
						.getInterfaces())
				{
					result = "超过最大接口使用数量，您的最大使用接口数量为:" + (licInfoSingleton.getInterfaces() == null ? 0
							: licInfoSingleton.getInterfaces()) + "个";
				}

				// Only when both checks pass is anything written; otherwise the licence message is
				// the response.
				if ("success".equals(result)) {
					interfaceMap.remove("services");
					// Each new interface starts with a freshly generated updateVersion.
					interfaceMap.put("updateVersion", ((String) updateVersionGenerate.generate()));

					Map<String, String> resultInterfaceMap = deployDataAccess.saveOrUpdateInterface(interfaceMap);

					// The list is loaded again after the save, so the one passed to the service
					// save includes the interface just created.
					interfaces = deployDataAccess.findAllInterfaceList();

					if (resultInterfaceMap != null) {
						// Services are created from the posted JSON list with the default message
						// processors from the core store as their starting nodes.
						List<Map<String, String>> resultInterfaceList = deployDataAccess.saveOrUpdateServicesByInterfaceName(
								interfaces, interfaceName, JSONUtil.fromJson(serviceJson, List.class), coreDataAccess
								.findDefaultMessageProcessors());
						if (resultInterfaceList != null) {
							// Once the services exist, their error-log paths are pointed at
							// folders named after the interface and each service.
							updateLogLocation(resultInterfaceMap.get("id"));
							result = "success";
						}
					}
				}

			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (UPDATE_INTERFACE.equals(actionType)) {/* 修改接口 */
			String result = "fail";
			try {
				Map<String, String> interfaceMap = getInterfaceHashMap(request);
				String serviceJson = interfaceMap.get("services");
				// A missing or empty id returns "fail" without touching anything.
				if (interfaceMap.get("id") != null && !"".equals(interfaceMap.get("id"))) {
					interfaceMap.remove("services");
					interfaceMap.put("updateVersion", ((String) updateVersionGenerate.generate()));
					// an id no interface has would make a new one: the licence is asked before it is saved
					if (deployDataAccess.findIntercaceById(interfaceMap.get("id")) == null) {
						String msg = LicInfoVerify.verify(request, deployDataAccess.findAllInterfaceSize() + 1, JSONUtil
								.fromJson(serviceJson, List.class).size());
						if (!"success".equals(msg)) {
							return msg;
						}
					}

					// A copy of the stored interface is kept so restoreInterface can write the
					// earlier state back when a later check refuses the change. The copy is null
					// when the id was new.
					Map oldInterfaceMap = deployDataAccess.findIntercaceById(interfaceMap.get("id"));
					oldInterfaceMap = oldInterfaceMap == null ? null : new HashMap(oldInterfaceMap);
					Map<String, String> resultInterfaceMap = deployDataAccess.saveOrUpdateInterface(interfaceMap);

					if (resultInterfaceMap != null) {
						String id = interfaceMap.get("id");
						String interfaceName = interfaceMap.get("text");
						List interfaces = deployDataAccess.findAllInterfaceList();

						// The second licence check runs after the save, using the refreshed
						// interface list and the posted services plus
						// findAllServiceSize(interfaces, interfaceName). A refusal restores the
						// old record and returns the licence message.
						String msg = LicInfoVerify.verify(request, interfaces.size(), JSONUtil.fromJson(serviceJson,
								List.class).size() + deployDataAccess.findAllServiceSize(interfaces, interfaceName));

						Map<String, String> tMap = new HashMap<String, String>();
						if ("success".equals(msg)) {
							// 封装数据
							List<String> delIds = new ArrayList<String>();
							List services = deployDataAccess.findAllServiceListByInterfaceName(interfaceName);
							List updateServices = JSONUtil.fromJson(serviceJson, List.class);
							// This comparison is by id, so a posted service without an id never
							// matches a stored one and is left to the service save.
							for (int i = 0; i < services.size(); i++) {
								boolean isDel = true;
								String sid = (String) ((Map) services.get(i)).get("id");
								for (int j = 0; j < updateServices.size(); j++) {
									String usid = (String) ((Map) updateServices.get(j)).get("id");
									if (sid.equals(usid)) {
										tMap.put((String) ((Map) updateServices.get(j)).get("text"), usid);
										isDel = false;
										break;
									}
								}
								if (isDel) {
									delIds.add(sid);
								}
							}

							// 处理需要删除的服务
							if (!delIds.isEmpty()) {
								// 检查接口运行文件是否删除
								List rinterface = deployDataAccess.findAllInterfaceXML();
								// Deleting services is refused, after the old interface record is
								// restored, when runtime files already exist for the interface.
								if (rinterface.contains(interfaceName)) {
									restoreInterface(oldInterfaceMap);
									throw new RuntimeException("已经生成运行文件，请删除运行文件后再来删除服务");
								}

								// Each service to be deleted is checked on its own; the first one
								// cited anywhere restores the old record and aborts the whole
								// update.
								for (String delId : delIds) {
									// 检查依赖关系
									Map<String, Boolean> map = deployDataAccess.isBeCited(id, delId);
									Boolean wasm = map.get("WebServiceActionMapping.json");
									Boolean sam = map.get("ServletActionMapping.json");
									Boolean vfi = map.get("VmFileImport.json");
									Boolean tt = map.get("TimingTask.json");
									String errMsg = "";

									if (wasm != null && wasm) {
										errMsg += "被删除接口在 [Web服务映射] 中被引用 <BR/>";
									}
									if (sam != null && sam) {
										errMsg += "被删除接口在 [Servlet映射] 中被引用 <BR/>";
									}
									if (vfi != null && vfi) {
										errMsg += "被删除接口在 [文件导入设置] 中被引用 <BR/>";
									}
									if (tt != null && tt) {
										errMsg += "被删除接口在 [定时任务] 中被引用 <BR/>";
									}
									if (!errMsg.equals("")) {
										restoreInterface(oldInterfaceMap);
										throw new Exception(errMsg + "无法删除， 请检查");
									}

								}
							}

							// 处理已存在的服务的异常节点内容
							for (String text : tMap.keySet()) {
								// For each kept service, the first two exception nodes are renamed
								// to follow the service's current name. Their text keeps
								// everything before the first underscore, and the name is
								// appended; for example, log_Old in service New becomes log_New.
								Map findServiceMessageProcessor = deployDataAccess.findServiceMessageProcessor(id, tMap
										.get(text));

								List<Map> exception = (List) findServiceMessageProcessor.get("exception");
								int i = 0;
								for (Map map : exception) {
									// The counter stops after the first two nodes, so the third
									// and later exception nodes keep their names.
									if (i++ == 2) {
										break;
									}
									map.put("text", map.get("text").toString().substring(0, map.get("text").toString()
											.indexOf("_")) + "_" + text);
									deployDataAccess.saveOrUpdateMessageProcessor(id, tMap.get(text), map, "exception");
								}

							}

							// 保存服务
							List<Map<String, String>> resultInterfaceList = deployDataAccess
									.saveOrUpdateServicesByInterfaceName(interfaces, interfaceName, JSONUtil.fromJson(
											serviceJson, List.class), coreDataAccess.findDefaultMessageProcessors());
							// result becomes "success" only if the service save returns a list;
							// otherwise it stays "fail".
							if (resultInterfaceList != null) {
								result = "success";
							}
						} else {
							// A failed second licence check puts back the earlier interface fields
							// and answers with the licence message.
							restoreInterface(oldInterfaceMap);
							result = msg;
						}
					}
				} else {
					// A missing id answers "fail" without touching the log paths.
					return result;
				}
				// Runs whenever nothing was thrown, including after a refused licence check, and
				// points each service's error-log path at the possibly renamed interface and
				// service.
				updateLogLocation(interfaceMap.get("id"));
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (COPYINTERFACE.equals(actionType)) {/* 复制接口 */
			Map<String, String> interfaceMap = getInterfaceHashMap(request);

			List interfaces = deployDataAccess.findAllInterfaceList();

			// The licence is checked for one more interface and for the current service total plus
			// the posted services, before anything is copied.
			String licErrMsg = LicInfoVerify.verify(request, interfaces.size() + 1, deployDataAccess
					.findAllServiceSizeByInterfaceName(interfaces) + JSONUtil.fromJson(interfaceMap.get("services"),
					List.class).size());
			if (!"success".equals(licErrMsg)) {
				return licErrMsg;
			}

			String result = "fail";
			String serviceFlag = request.getParameter("serviceFlag");
			// serviceFlag is a JSON map passed to copyInterface unchanged.
			Map<String, String> serviceFlagMap = JSONUtil.fromJsonToMap(serviceFlag);
			try {
				if (deployDataAccess.copyInterface(serviceFlagMap, interfaceMap, coreDataAccess
						.findDefaultMessageProcessors()))
				{
					// The copy is then found by its new name to get its id, so its error-log paths
					// can follow the new interface name.
					updateLogLocation((String) deployDataAccess.findIntercaceByName(null, interfaceMap.get("text")).get("id"));
					result = "success";
				}
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (COPYSERVICE.equals(actionType)) {/* 复制服务 */
			List interfaces = deployDataAccess.findAllInterfaceList();

			// The licence check is passed -1 as the interface count and one more service than the
			// current total.
			String licErrMsg = LicInfoVerify.verify(request, -1, deployDataAccess.findAllServiceSizeByInterfaceName(
					interfaces) + 1);

			if (!"success".equals(licErrMsg)) {
				return licErrMsg;
			}

			String result = "fail";
			String interfaceId = request.getParameter("interfaceId");
			String serviceId = request.getParameter("serviceId");
			String copyToInterfaceId = request.getParameter("copyToInterfaceId");
			String copyToInterfaceName = request.getParameter("interfaceName");
			String serviceRename = request.getParameter("serviceRename");
			String messageProcessorPrefixName = request.getParameter("messageProcessorPrefixName");
			// The name prefix for the copied nodes falls back to the new service name when it is
			// missing or empty.
			messageProcessorPrefixName = (messageProcessorPrefixName != null && !"".equals(messageProcessorPrefixName))
					? messageProcessorPrefixName : serviceRename;
			Map serviceMap = deployDataAccess.findServiceMapByInterfaceId(interfaceId, serviceId);

			// The copy drops its id and keeps the previous name in old_text, while text takes the
			// new service name.
			serviceMap.remove("id");
			serviceMap.put("old_text", serviceMap.get("text"));
			serviceMap.put("text", serviceRename);
			try {
				// Log paths are fixed only for the target interface, where the copy was placed.
				if (deployDataAccess.copyService(copyToInterfaceId, interfaceId, serviceId, messageProcessorPrefixName,
						copyToInterfaceName, serviceRename, serviceMap))
				{
					updateLogLocation(copyToInterfaceId);
					result = "success";
				}
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if ("saveOrUpdateSAMapping".equals(actionType)) {/* 保存 servlet映射 */
			String result = "success";
			String source = request.getParameter("text");
			try {
				Map map = JSONUtil.fromJsonToMap(source);
				// A new mapping first registers its key in the permission settings with allow set
				// to false, so the key is refused until it is granted.
				if (map.get("id").equals("")) {
					// 创建新key的时，默认不授权
					String key = (String) JSONUtil.fromJsonToMap(source).get("key");
					HashMap m = new HashMap();
					m.put("key", key);
					m.put("allow", false);
					deployDataAccess.updatePermissionSettings(m);
				}

				// 防止通道出错
				String requestChannel = (String) ((Map) deployDataAccess.findMessageProcessorList((String) map.get(
						"interfaces"), (String) map.get("services"), "normal").get(0)).get("request_channel");
				// As with web-service mappings, requestChannel is taken from the first normal-flow
				// node of the referenced service before saving.
				map.put("requestChannel", requestChannel);
				// 防止通道出错end

				deployDataAccess.saveOrUpdateServletActionMapping(map);
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if ("deleteSAMapping".equals(actionType)) {/* 删除 servlet映射 */
			String result = "success";
			String id = request.getParameter("id");
			try {
				deployDataAccess.deletePublicDeploy(id, "ServletActionMapping.json");
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if ("updateSAMappingPublicKey".equals(actionType)) {/* 修改 servlet映射 */
			String result = "success";
			return result;
		} else if ("saveOrUpdateVmFileImport".equals(actionType)) {/* 保存 文件导入设置 */
			String result = "success";
			String source = request.getParameter("text");
			try {
				deployDataAccess.saveOrUpdateVmFileImport(JSONUtil.fromJsonToMap(source));
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (UPDATE_LOG_KEEP_DAYS.equals(actionType)) {/* 修改 日志保留天数 */
			String result = "success";
			String days = request.getParameter("days");
			try {
				Map map = deployDataAccess.getSystemConfigMap();
				if (map == null) {
					map = new HashMap();
				}
				map.put("logKeepDays", days);
				deployDataAccess.updateSystemConfigMap(map);

			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (UPDATE_DEBUG_LOG_COMPRESS.equals(actionType)) {
			String result = "success";
			String data = request.getParameter("data");
			try {
				Map map = deployDataAccess.getSystemConfigMap();
				if (map == null) {
					map = new HashMap();
				}
				map.put("debugLogCompress", data);
				deployDataAccess.updateSystemConfigMap(map);
				// The flag is also set as a JVM system property, so the running process sees it
				// without reading the config again.
				System.setProperty("debugLogCompress", data);

			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;

		} else if ("saveOrUpdatePermissionSettings".equals(actionType)) {
			String result = "success";
			String data = request.getParameter("text");
			try {
				deployDataAccess.savePermissionSettings(JSONUtil.fromJson(data, List.class));

			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if (CHECKTRANSACTIONWITHDS.equals(actionType)) {/* 添检查事务节点对应的数据源是否可以使用 */
			String interfaceId = request.getParameter("interfaceId");
			String serviceId = request.getParameter("serviceId");

			return ProcessCheck.CheckTransactionWithDS(interfaceId, serviceId, deployDataAccess, businessDataProcess);
		} else if ("saveOrUpdateSystemInfo".equals(actionType)) {/* 修改系统信息 */
			String result = "success";
			Map projectMap = new HashMap();
			projectMap.put("projectName", request.getParameter("projectName"));
			projectMap.put("projectDesc", request.getParameter("projectDesc"));

			// Project name and description overwrite dee_Config/configInfo.txt under the current
			// working directory. This write runs before the try, so a write failure escapes as an
			// IOException instead of becoming the response text.
			File configInfoFolder = new File(DeeDeployWork.getInstance().getWorkDir() + "/dee_Config/configInfo.txt");
			org.apache.commons.io.FileUtils.writeStringToFile(configInfoFolder, JSONUtil.toJson(projectMap), "UTF-8",
					false);

			try {
				Map map = deployDataAccess.getSystemConfigMap();
				if (map == null) {
					map = new HashMap();
				}
				// Every setting is overwritten from the request, so one that is absent from the
				// request is stored as null rather than keeping its earlier value.
				map.put("logKeepDays", request.getParameter("logKeepDays"));
				map.put("debugLogCompress", request.getParameter("debugLogCompress"));
				map.put("log2DatasouceId", request.getParameter("log2DatasouceId"));
				map.put("timingtaskDatasouceId", request.getParameter("timingtaskDatasouceId"));
				map.put("storageType", request.getParameter("storageType"));
				map.put("connectParams", request.getParameter("addr"));
				map.put("globalDataSourceId", request.getParameter("globalDataSourceId"));
				// openapi
				map.put("isopenapi", request.getParameter("isopenapi"));
				map.put("openapi_appkey", request.getParameter("openapi_appkey"));
				map.put("openapi_secret", request.getParameter("openapi_secret"));
				// end
				deployDataAccess.updateSystemConfigMap(map);
				// As in the debug-log branch, the JVM system property is updated so the running
				// process uses the new value at once.
				System.setProperty("debugLogCompress", request.getParameter("debugLogCompress"));
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;

		} else {
			return null;
		}
	}

	// Only for a VM inbound node: every cached servlet mapping and web-service mapping pointing at
	// this interface and service gets request_channel from the saved properties and is saved
	// again.
	private void IsUpdateChannelInfo(Map<String, String> m, Map pgMap) {
		String interfaceId = m.get("interfaceId");
		String serviceId = m.get("serviceId");
		String processorId = m.get("processorId");
		// The node is read back after its properties were saved, so its bigType and smallType are
		// the stored ones.
		Map messageProcessorMap = deployDataAccess.findMessageProcessorMap(interfaceId, serviceId, processorId);
		List<Map> servletMappingConfig = (List<Map>) deployDataAccess.getCacheConfig().get("servletMappingConfig");
		List<Map> webServiceMappingConfig = (List<Map>) deployDataAccess.getCacheConfig().get("webServiceMappingConfig");

		if ("inbound".equals(messageProcessorMap.get("bigType")) && "VM".equals(messageProcessorMap.get("smallType"))) {
			if (servletMappingConfig != null) {
				for (int i = 0; i < servletMappingConfig.size(); i++) {
					// Matching needs both the interface id and the service id; mappings of other
					// services of the same interface are left alone.
					if (interfaceId.equals(servletMappingConfig.get(i).get("interfaces")) && serviceId.equals(
							servletMappingConfig.get(i).get("services")))
					{
						servletMappingConfig.get(i).put("requestChannel", pgMap.get("request_channel"));
						deployDataAccess.saveOrUpdateServletActionMapping(servletMappingConfig.get(i));
					}
				}
			}
			if (webServiceMappingConfig != null) {
				for (int i = 0; i < webServiceMappingConfig.size(); i++) {
					if (interfaceId.equals(webServiceMappingConfig.get(i).get("interfaces")) && serviceId.equals(
							webServiceMappingConfig.get(i).get("services")))
					{
						webServiceMappingConfig.get(i).put("requestChannel", pgMap.get("request_channel"));
						deployDataAccess.saveOrUpdateWSAMapping(JSONUtil.toJson(webServiceMappingConfig.get(i)), false);
					}
				}
			}
		}
	}

	// Returns the JSON list stored in the work-directory cookie, or an empty list when the request
	// has no such cookie.
	private List getAllWorkDir(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		List allWorkDir = new ArrayList();
		if (cookies != null) {
			for (Cookie c : cookies) {
				if (DEEALLWORKDIR.equals(c.getName())) {
					// If several cookies share the name, the last one read wins.
					allWorkDir = JSONUtil.fromJson(c.getValue(), List.class);
				}
			}
		}
		return allWorkDir;
	}

	// Copies a fixed set of interface fields from request parameters. Absent parameters become
	// null values, so every key is present; services holds the raw JSON text of the service list.
	private Map<String, String> getInterfaceHashMap(HttpServletRequest request) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", request.getParameter("id"));
		map.put("description", request.getParameter("description"));
		map.put("text", request.getParameter("text"));
		map.put("autoRun", request.getParameter("autoRun"));
		map.put("services", request.getParameter("services"));
		map.put(RESPONSE_TIME, request.getParameter(RESPONSE_TIME));
		map.put(CHANGE_PORT, request.getParameter(CHANGE_PORT));
		map.put(OLD_PORT, request.getParameter(OLD_PORT));
		map.put("startIndex", request.getParameter("startIndex"));
		return map;
	}

	// Builds a node map from a fixed set of parameters, each possibly null; extends and
	// extends_remarks carry the extension parameters.
	private Map getMessageProcessorHashMap(HttpServletRequest request) {
		Map map = new HashMap();
		map.put("id", request.getParameter("id"));
		map.put("bigType", request.getParameter("bigType"));
		map.put("isRef", request.getParameter("isRef"));
		map.put("smallType", request.getParameter("smallType"));
		map.put("text", request.getParameter("text"));
		map.put("description", request.getParameter("description"));
		map.put("className", request.getParameter("className"));
		map.put("enable", request.getParameter("enable"));
		map.put("upNode", request.getParameter("upNode"));
		map.put("simpleMpLog", request.getParameter("simpleMpLog"));
		// 扩展参数
		map.put("extends", request.getParameter("extends"));
		map.put("extends_remarks", request.getParameter("extends_remarks"));
		// end
		return map;
	}

	// Starts from the JSON in the head parameter and lays every other request parameter over it,
	// taking the first value of each, so a field sent both in head and in the form ends up with
	// the form value. head and actionType themselves are not copied.
	private Map<String, String> getPublicDeployRqParamHashMap(HttpServletRequest request) {
		// The Servlet API returns an unmodifiable parameter map, so it is copied before keys are
		// removed.
		Map commonConfigRqParam = new HashMap(request.getParameterMap());
		String head = request.getParameter(HEAD);
		Map commonConfigSameParam = JSONUtil.fromJsonToMap(head);
		commonConfigRqParam.remove(HEAD);
		commonConfigRqParam.remove("actionType");
		List queriesList = null;
		// queries is parsed from its first value before the loop copies it as a plain string.
		if (commonConfigRqParam.get("queries") != null) {
			queriesList = JSONUtil.fromJson(((String[]) commonConfigRqParam.get("queries"))[0], List.class);
		}
		Set keySet = commonConfigRqParam.keySet();
		for (Object s : keySet) {
			commonConfigSameParam.put(s, ((String[]) commonConfigRqParam.get(s))[0]);
		}
		// The parsed list then replaces that string; when no queries was sent, the key is set to
		// null, so callers always find it.
		commonConfigSameParam.put("queries", queriesList);
		return commonConfigSameParam;
	}

	// Checks the edited properties against the attribute definitions of the stored node's type,
	// not the type sent by the browser. Returns "success" or the first error message; empty
	// optional values are set to null in pgMap, which the caller then saves.
	private String validatePropertyGrid(Map<String, String> forFindmpConfig, Map<String, String> pgMap) {
		String result = "success";

		Map pMap = deployDataAccess.findMessageProcessorMap(forFindmpConfig.get("interfaceId"), forFindmpConfig.get(
				"serviceId"), forFindmpConfig.get("processorId"));
		String bigType = (String) pMap.get("bigType");
		String smallType = (String) pMap.get("smallType");
		// Shared transformers are compared case-insensitively and cannot have their properties
		// edited at all.
		if ("GGPZTransformer".equalsIgnoreCase(bigType)) {
			return "公共Transformer不能修改属性!";
		}
		// The definitions come from the config for the stored bigType and smallType, and the attr
		// list is taken through ReflectUtil.duplicateObject before use.
		Map mpConfig = coreDataAccess.findMpConfigMap(bigType, smallType);
		List<Map> mpTemplateConfigAttrs = (List<Map>) ReflectUtil.duplicateObject(mpConfig.get("attr"));
		for (int i = 0; i < mpTemplateConfigAttrs.size(); i++) {

			Map<String, String> mpTemplateConfigAttr = mpTemplateConfigAttrs.get(i);
			String propertyName = mpTemplateConfigAttr.get("name");
			Object value = pgMap.get(propertyName);
			String type = mpTemplateConfigAttr.get("type");
			// For a required public or fixed combo type, only the choose placeholder is refused; a
			// null value passes this check.
			if ("true".equalsIgnoreCase(mpTemplateConfigAttr.get("require"))) {// 必填
				// The empty values depend on the type: the choose placeholder for public and fixed
				// combo types; null, empty or the click-to-edit prompt for window types; null or
				// empty for all others.
				if (businessDataProcess.isPublicType(type) || businessDataProcess.isFixComboType(type)) {// 公共
					if ("请选择".equals(value)) {
						return "请选择" + mpTemplateConfigAttr.get("label");
					}
				} else if (businessDataProcess.isWinType(type)) {// 功能是否属于Window处理模式

					if (value == null || "".equals(value) || "点此编辑".equals(value)) {
						return mpTemplateConfigAttr.get("label") + "是必填项";
					}

				} else {
					if (value == null || "".equals(value)) {
						return mpTemplateConfigAttr.get("label") + "是必填项";
					}
				}
			} else {
				// Optional attributes holding one of those empty values are stored as null instead
				// of the placeholder text.
				if (businessDataProcess.isPublicType(type) || businessDataProcess.isFixComboType(type)) {// 公共
					if ("请选择".equals(value)) {
						pgMap.put(propertyName, null);
					}
				} else if (businessDataProcess.isWinType(type)) {// 功能是否属于Window处理模式

					if (value == null || "".equals(value) || "点此编辑".equals(value)) {
						pgMap.put(propertyName, null);
					}

				} else {
					if (value == null || "".equals(value)) {
						pgMap.put(propertyName, null);
					}
				}

			}
		}

		// 保存Webservice接口判断变量名是否重复
		if (smallType.equalsIgnoreCase("WebService") && bigType.equalsIgnoreCase("inbound")) {
			Map paramDefine = JSONUtil.fromJsonToMap(pgMap.get("paramDefine"));
			ArrayList beanName = new ArrayList();
			List<Map> bean = (List<Map>) paramDefine.get("requestParams");
			// The response parameters are appended to the request list, so one pass covers both
			// and a name used on both sides counts as a duplicate.
			bean.addAll(((List<Map>) paramDefine.get("responseParams")));
			result = beanNameValidate(beanName, bean);
			if (!"success".equals(result)) {
				return result;
			}
		}

		// For an http inbound, every other service of the same interface whose first normal-flow
		// node is also an http inbound must use the same host and port.
		if (smallType.equalsIgnoreCase("http") && bigType.equalsIgnoreCase("inbound")) {
			String interfaceId = forFindmpConfig.get("interfaceId");
			String serviceId = forFindmpConfig.get("serviceId");
			List<Map> seList = deployDataAccess.findAllServiceList(interfaceId);
			List<Map> messageProcessorMap = null;
			for (Map seMp : seList) {
				String oldServiceId = seMp.get("id").toString();
				// The service being edited is skipped, since its stored values are the ones being
				// replaced.
				if (!serviceId.equals(oldServiceId)) {
					messageProcessorMap = deployDataAccess.findMessageProcessorList(interfaceId, oldServiceId,
							"normal");
					if (messageProcessorMap != null && messageProcessorMap.size() > 0) {
						// pMap, bigType and smallType are reused for the other service's first
						// node; the checks above have already used the edited node's values.
						pMap = messageProcessorMap.get(0);
						bigType = (String) pMap.get("bigType");
						smallType = (String) pMap.get("smallType");
						if (smallType.equalsIgnoreCase("http") && bigType.equalsIgnoreCase("inbound")) {
							// The comparison runs only when both ports are set. For example,
							// another service on host h port 8080 while this edit sets h and 8081
							// is refused.
							if (pMap.get("port") != null && pgMap.get("port") != null) {
								if (!pMap.get("host").equals(pgMap.get("host")) || !pMap.get("port").equals(pgMap.get(
										"port")))
								{
									return "配置的服务器地址和端口与该接口下其他http类型的inbound不一致";
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	// Walks nested Object parameters depth first, recording each key in lower case in the shared
	// beanName list. For example, a top-level User and a nested user clash.
	private String beanNameValidate(List beanName, List<Map> bean) {
		for (Map map : bean) {
			if ("Object".equals(map.get("type"))) {
				// Only parameters of type Object are recorded and searched; other types are
				// skipped together with any nested properties.
				if (beanName.contains(((String) map.get("key")).toLowerCase())) {
					return "[" + map.get("key") + "]beanName重复！";
				}
				beanName.add(((String) map.get("key")).toLowerCase());
				// The nested ObjectProperties list is read as a list of maps, so every Object
				// parameter must carry one.
				String result = beanNameValidate(beanName, (List<Map>) map.get("ObjectProperties"));
				if (!"success".equals(result)) {
					return result;
				}
			}
		}
		return "success";
	}

	// For each service of the interface, finds an exception node whose text contains the marker
	// for logging errors to a file, and gives it a path that includes the interface and service
	// names.
	public void updateLogLocation(String interfaceId) {
		Map interfaceMap = deployDataAccess.findIntercaceById(interfaceId);
		String interfaceName = (String) interfaceMap.get("text");

		List allServiceList = deployDataAccess.findAllServiceList(interfaceId);
		for (int i = 0; i < allServiceList.size(); i++) {
			String serviceId = (String) ((Map) allServiceList.get(i)).get("id");
			String serviceName = (String) ((Map) allServiceList.get(i)).get("text");

			// 更改异常流程记录日志文件的配置
			Map allMessageProcessorMap = deployDataAccess.findServiceMessageProcessor(interfaceId, serviceId);

			// Only the exception flow is searched; normal-flow nodes are never touched.
			List exception = (List) allMessageProcessorMap.get("exception");
			for (int i1 = 0; i1 < exception.size(); i1++) {
				Map process = (Map) exception.get(i1);
				// 添加日志记录路径信息
				if (process.get("text").toString().indexOf("记录错误日志到文件") != -1) {
					// A path_expression that already contains '/<interface>/<service>/' is left
					// alone, so a repeated call does not write again.
					if (process.get("path_expression").toString().indexOf("'/" + interfaceName + "/" + serviceName
							+ "/'") == -1)
					{
						// The new expression joins the runtimeLog path property with the
						// interface, the service and a yyyyMMdd date folder; for interface orders
						// and service create it ends in '/orders/create/' plus the date.
						process.put("path_expression", "@System.getProperty('bokedee.logpath.runtimeLog')+'/"
								+ interfaceName + "/" + serviceName + "/'+new java.text.SimpleDateFormat('yyyyMMdd')"
								+ ".format(new java.util.Date())");
						deployDataAccess.saveOrUpdateMPProperty(interfaceId, serviceId, process.get("id").toString(),
								process, "exception");
						// The loop stops after the first rewrite, so each service gets at most one
						// change.
						break;
					}
				}
			}

		}

	}

	// Loads the interface, gives it a new generated updateVersion and saves it back, so the stored
	// version changes whenever a node of the interface is edited.
	private void addOrUpdateInterfaceVersion(String interfaceId) {
		Map interfaceMap = deployDataAccess.findIntercaceById(interfaceId);
		interfaceMap.put("updateVersion", updateVersionGenerate.generate());
		deployDataAccess.saveOrUpdateInterface(interfaceMap);
	}

	// Writes the saved record back; a null record, from an interface that did not exist before, is
	// ignored.
	private void restoreInterface(Map oldInterfaceMap) {
		if (oldInterfaceMap != null) {
			deployDataAccess.saveOrUpdateInterface(oldInterfaceMap);
		}
	}

	// True when no two queries share a key value. Keys are compared with equals through a HashSet,
	// so two entries without a key count as duplicates.
	private boolean checkSqlKey(List<Map> queries) {
		Set set = new HashSet();
		queries.stream().forEach(o -> set.add(o.get("key")));
		// Fewer distinct keys than entries means a repeat; for example, keys a, b, a give 2
		// against 3, so the answer is false.
		return queries.size() == set.size();
	}
}
