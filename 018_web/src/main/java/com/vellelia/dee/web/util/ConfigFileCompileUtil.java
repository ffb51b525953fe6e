/*
 * Builds deployment configuration files from the interface, service and message-processor records
 * in the deploy store, and can also wipe the generated configuration root. buildConfigFile walks
 * each requested interface and creates its folder. For each enabled service it checks the normal
 * flow, moves a transaction node into place, and puts a generated send-and-receive node in front
 * of the response flow through responsePreConfig. It then stamps log, transaction, channel and
 * reply markers onto the node maps and passes each enabled node to BuildConfigContent, which
 * collects fragments in a per-interface contentCollection. A fragment file is written per service,
 * then the interface's common and special properties files, and finally one global properties
 * file. Errors are gathered per interface as HTML, a failed interface has its build content
 * deleted from the store, and the returned HTML holds either the success notes or only the errors.
 */
package com.vellelia.dee.web.util;

import com.alibaba.fastjson.JSON;
import com.vellelia.dee.web.configsBuild.BuildConfigContent;
import com.vellelia.dee.web.configsBuild.GenerateAndCreateBokeDeeConfig;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.BuildContentConstant;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.deploy.constant.StorageTypeConstant;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All members are static, and the only shared state is the logger.
 */
public class ConfigFileCompileUtil {
	protected static transient Log logger = LogFactory.getLog(ConfigFileCompileUtil.class);

	/**
	 * 生成配置文件
	 * 
	 * @param deployDataAccess    部署库查询接口实现
	 * @param coreDataAccess      核心库接口
	 * @param businessDataProcess 业务数据处理
	 * @param createBokeDeeConfig 配置文件生成器
	 * @param actionType          操作类型
	 * @param interfaces          接口列表
	 */
	public static String buildConfigFile(IDeployDataAccess deployDataAccess, ICoreDataAccess coreDataAccess,
			BusinessDataProcess businessDataProcess, GenerateAndCreateBokeDeeConfig createBokeDeeConfig,
			String actionType, List interfaces) {

		// The system config supplies three settings: the log data source id, the storage type and
		// the connection parameters. A missing map or key leaves the defaults in place.
		Map dsMap = deployDataAccess.getSystemConfigMap();
		String writeLogToDbId = null, ds = null, connectParams = null;
		// "2" is read as no storage medium chosen, both at the run-mode log check and when the
		// type is written as an integer into the common config.
		String storageType = "2"; // 默认值
		if (dsMap != null && dsMap.containsKey("log2DatasouceId"))
			ds = (String) dsMap.get("log2DatasouceId");
		// An empty storageType string is ignored, so the default "2" survives it; any other value
		// replaces the default as is.
		if (dsMap != null && dsMap.containsKey("storageType") && !"".equals(dsMap.get("storageType"))) {
			storageType = (String) dsMap.get("storageType");
		}
		if (dsMap != null && dsMap.containsKey("connectParams")) {
			connectParams = (String) dsMap.get("connectParams");
		}
		// The result starts as the success text, and notes about disabled services or missing log
		// storage are appended to it. If any interface records an error, the whole buffer is
		// replaced by the error text near the end of the call.
		StringBuffer r = new StringBuffer("生成配置文件成功<br>");
		StringBuffer errorInfo = null;

		// The timestamp is taken once per call, so every interface built in the same call gets the
		// same createDateTime.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateTime = sdf.format(new Date());
		try {
			if (interfaces != null) {
				// One BuildConfigContent is shared by all interfaces, while publicNames and
				// contentCollection are created fresh for each interface.
				BuildConfigContent buildConfigContent = new BuildConfigContent(coreDataAccess, deployDataAccess,
						businessDataProcess, createBokeDeeConfig);
				errorInfo = new StringBuffer("");
				for (int i = 0; i < interfaces.size(); i++) {
					// The error buffer length is recorded before each interface so the catch block
					// can tell whether this interface already wrote a detailed message.
					int errorLength = errorInfo.length();
					try {
						List publicNames = new ArrayList();
						Map contentCollection = new HashMap();// 存放所有配置片段
						// With a log data source set, its public fragment goes into the collection
						// first, and writeLogToDbId is recomputed for every interface.
						if (ds != null && !ds.isEmpty()) {
							// 日志数据源的公共配置片段
							Map publicConfigMap = deployDataAccess.findPublicDeployMapWithoutConvertBDParameter(
									BuildContentConstant.REFTYPE_BIGTYPE_MAPPING.get("DataSource"), ds);
							writeLogToDbId = buildConfigContent.buildPublicContentSection(publicNames, contentCollection,
									publicConfigMap);
						}

						// 查询接口
						String interfaceId = (String) ((Map) interfaces.get(i)).get("id");
						Map interfaceMap = deployDataAccess.findIntercaceById(interfaceId);
						String interfaceName = (String) interfaceMap.get("text");
						String autoRun = (String) interfaceMap.get("autoRun");
						Object startIndex = interfaceMap.get("startIndex");

						WorkConfigFileCreate workConfigFileCreate = new WorkConfigFileCreate(
								DeeDeployWork.getInstance().getWorkDir());
						// 创建接口配置文件目录
						if (!workConfigFileCreate.createBokeDeeInterfaceFolder(interfaceName, true)) {
							throw new Exception("创建接口[" + interfaceName + "]配置文件目录失败");
						}

						// 根据接口查询服务列表
						List serviceList = deployDataAccess.findAllServiceList(interfaceId);
						// interfaceRecord becomes true as soon as one enabled service has
						// recordMpLog true and then stays true. It is taken from the configured
						// flag, before the run-mode storage checks may turn isRecordMpLog off.
						Boolean interfaceRecord = false;
						for (int j = 0; j < serviceList.size(); j++) {
							Map serviceMap = (Map) serviceList.get(j);
							String serviceName = (String) serviceMap.get("text");
							// 如果服务停用不生成
							if (!serviceMap.containsKey("enable") || !serviceMap.get("enable").equals("false")) {
								Object recMpLog = null;
								String serviceId = (String) serviceMap.get("id");
								recMpLog = serviceMap.get("recordMpLog");
								Boolean isRecordMpLog = false;
								if (recMpLog != null) {
									// String.valueOf lets recordMpLog arrive as either a Boolean
									// or a string; only "true", in any case, gives true.
									isRecordMpLog = Boolean.valueOf(String.valueOf(recMpLog));
									if (interfaceRecord == false) {
										interfaceRecord = isRecordMpLog;
									}
								}

								// 运行部署时的服务配详细日志，校验是否选择存储介质及日志表结构是否存在
								if ("build_run".equals(actionType) && isRecordMpLog) {
									// In run mode, detailed logging is dropped for this service
									// when no storage medium was chosen or the log table check
									// fails. A note goes into the success text and the build goes
									// on.
									if (storageType == null || "2".equals(storageType)) {
										isRecordMpLog = false;
										r.append("接口[<font style='color:red'>" + interfaceName + "</font>]下的服务[<font style='color:red'>"
												+ serviceName + "</font>]在[<font style='color:red'>其他信息</font>]的系统信息中没有选择<font style='color:red'>存储介质</font>，无法记录详细日志<br>");
									} else {
										HashMap logParams = new HashMap();
										logParams.put("ds", ds);
										logParams.put("deployDataAccess", deployDataAccess);
										logParams.put("storageType", storageType);
										logParams.put("connectParams", connectParams);
										if (!ProcessCheck.checkLogTableExist(logParams)) {// 校验日志表结构
											isRecordMpLog = false;
											r.append("接口[<font style='color:red'>" + interfaceName
													+ "</font>]下的服务[<font style='color:red'>"
													+ serviceName
													+ "</font>]在[<font style='color:red'>其他信息</font>]的系统信息中选择了<font style='color:red'>记录日志数据源</font>，但是"
													+ "没有查询到表结构，所以无法记录详细日志<br>");
										}
									}
								}

								// 根据服务查询正常流程的消息处理器列表
								List normalList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "normal");
								// An empty normal flow is recorded and thrown, which ends the
								// whole interface, not just this service.
								if (normalList.size() == 0) {
									errorInfo.append(new StringBuffer(
											"接口[" + interfaceName + "]下服务[" + serviceName + "]:正常流程没有配置任何节点!" + "<br><hr>"));
									throw new RuntimeException(
											"接口[" + interfaceName + "]下服务[" + serviceName + "]:正常流程没有配置任何节点!");
								}

								// size starts at the node count and drops by one only when a
								// transaction node is moved, so a moved transaction node is not
								// counted toward the two-node minimum.
								int size = normalList.size();
								for (int c = 0; c < normalList.size(); c++) {
									// 将首个开启事务的节点移到第二个位置
									String smallType = (String) ((Map) normalList.get(c)).get("smallType");
									// The first transaction node found at an index other than 1 is
									// moved to index 1, and the old index-1 node shifts to 2.
									// Example: [A,B,T,C] with c=2 gives z=0 adds A, z=1 adds T and
									// B, z=2 is skipped, z=3 adds C, giving [A,T,B,C].
									if (("StartXaTxTransformer".equals(smallType)
											|| "StartTxTransformer".equals(smallType)) && c != 1) {
										size--;
										ArrayList list = new ArrayList();
										for (int z = 0; z < normalList.size(); z++) {
											if (z == 1) {
												list.add(normalList.get(c));
												list.add(normalList.get(1));
											} else if (z != c) {
												list.add(normalList.get(z));
											}
										}
										normalList = list;
										break;
									}
								}

								// After a move, the check uses the reduced size. For example,
								// [inbound, StartTx] becomes size 1 and is rejected.
								if (size < 2) {
									errorInfo.append(new StringBuffer(
											"接口[" + interfaceName + "]下服务[" + serviceName + "]:正常流程的节点数不能少于2个!" + "<br><hr>"));
									throw new RuntimeException(
											"接口[" + interfaceName + "]下服务[" + serviceName + "]:正常流程的节点数不能少于2个!");
								} else if (!"inbound".equals(((Map) normalList.get(0)).get("bigType"))) {
									errorInfo.append(new StringBuffer(
											"接口[" + interfaceName + "]下服务[" + serviceName + "]:正常流程的首节点必须是inbound节点!" + "<br><hr>"));
									throw new RuntimeException(
											"接口[" + interfaceName + "]下服务[" + serviceName + "]:正常流程的首节点必须是inbound节点!");
								} else {
									// transactionflag stays "noDefine" unless an enabled
									// transaction node is found. It may later gain the "NoPolling"
									// suffix and is then written to every normal node.
									String transactionflag = "noDefine";
									// 根据服务查询异常流程的消息处理器列表
									List exceptionList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId,
											"exception");
									// 根据服务查询回复流程的消息处理器列表
									List responseList = deployDataAccess.findMessageProcessorList(interfaceId, serviceId,
											"response");
									// 校验事务与数据源
									String CheckInfo = ProcessCheck.CheckTransactionWithDS(interfaceId, serviceId,
											deployDataAccess, businessDataProcess);
									// A non-null result from the transaction and data-source check
									// is treated as an error message and aborts the interface.
									if (CheckInfo != null) {
										errorInfo.append(
												new StringBuffer("接口[" + interfaceName + "]下服务[" + serviceName + "]:"
														+ CheckInfo + "<br><hr>"));
										throw new RuntimeException("接口[" + interfaceName + "]下服务[" + serviceName + "]:"
												+ CheckInfo);
									}
									if (responseList == null) {
										responseList = new ArrayList();
									}

									// From here on, responseList begins with the generated
									// send-and-receive node, so it always has at least one
									// element. The get(0) calls below rely on this.
									responseList = responsePreConfig(normalList, exceptionList, responseList, serviceId,
											actionType, isRecordMpLog);

									// 处理运行时详细日志的级别标记
									runtimeDetailLogHandle(normalList, exceptionList, responseList, actionType,
											isRecordMpLog);

									// 先把所有节点放到一个集合中，后面从中查找事务使用的数据源
									ArrayList<Map> data = new ArrayList<Map>();
									// The data list joins normal, exception and response nodes in
									// that order, and the data-source search below scans it in
									// that order. When detailed logging is off for the service,
									// each node's simpleMpLog is forced to "false".
									if (normalList != null) {
										for (int d = 0; d < normalList.size(); d++) {
											data.add((Map) normalList.get(d));
											if (!isRecordMpLog) {
												((Map) normalList.get(d)).put("simpleMpLog", "false");
											}
										}
									}
									if (exceptionList != null) {
										for (int d = 0; d < exceptionList.size(); d++) {
											data.add((Map) exceptionList.get(d));
											if (!isRecordMpLog) {
												((Map) exceptionList.get(d)).put("simpleMpLog", "false");
											}
										}
									}
									if (responseList != null) {
										for (int d = 0; d < responseList.size(); d++) {
											data.add((Map) responseList.get(d));
											if (!isRecordMpLog) {
												((Map) responseList.get(d)).put("simpleMpLog", "false");
											}
										}
									}
									// 把事务使用的数据源放到事务节点数据中
									List<Map> DSData = JSON.parseArray(deployDataAccess.findPublicDeployJSON("DataSource.json"), Map.class);
									// The scan runs from the last normal node back to the first,
									// so transactionflag ends up set by the enabled transaction
									// node with the lowest index.
									for (int nor = normalList.size() - 1; nor >= 0; nor--) {
										if ("true".equals(((Map) normalList.get(nor)).get("enable"))
												&& "StartTxTransformer".equals(((Map) normalList.get(nor)).get("smallType"))) {
											// 在正常流程上存在事务
											transactionflag = "StartTxTransformer";
											String DsId = null, text = null;
											// The search stops at the first node that yields a
											// data source id. A Jdbc node is matched through its
											// connector_ref to a Jdbc entry in Connector.json and
											// takes that entry's dataSourceRef, and it does so
											// without checking its own enable flag. An enabled
											// node with dataSourceNames uses the value stored
											// under the first name in that list. Any other enabled
											// node uses its ds value.
											for (int d = 0; d < data.size(); d++) {
												if (DsId != null) {
													break;
												}
												// 根据connector_ref关联dataSourceRef
												if ("Jdbc".equals(data.get(d).get("smallType"))) {
													String connector_ref = (String) data.get(d).get("connector_ref");
													List<Map> JdbcConnectorData = JSON.parseArray(deployDataAccess.findPublicDeployJSON("Connector.json"), Map.class);
													// The loop walks backwards so that removing non-Jdbc
													// connectors does not skip the element that slides
													// into the freed index.
													for (int jdbc = JdbcConnectorData.size() - 1; jdbc >= 0; jdbc--) {
														if (!"Jdbc".equals(JdbcConnectorData.get(jdbc).get("smallType"))) {
															JdbcConnectorData.remove(jdbc);
														}
													}
													for (int jdbc = 0; jdbc < JdbcConnectorData.size(); jdbc++) {
														if (connector_ref.equals(JdbcConnectorData.get(jdbc).get("id"))) {
															DsId = (String) JdbcConnectorData.get(jdbc).get("dataSourceRef");
															break;
														}
													}
												} else if (data.get(d).get("dataSourceNames") != null
														&& "true".equals(data.get(d).get("enable"))) {
													DsId = (String) data.get(d).get(((List) data.get(d).get("dataSourceNames")).get(0));
												} else if (data.get(d).get("dataSourceNames") == null
														&& data.get(d).get("ds") != null
														&& "true".equals(data.get(d).get("enable"))) {
													DsId = (String) data.get(d).get("ds");
												}
											}
											// 根据数据源Id查找名称
											for (int dsIndex = 0; dsIndex < DSData.size(); dsIndex++) {
												if (DsId.equals(DSData.get(dsIndex).get("id"))) {
													text = (String) DSData.get(dsIndex).get("text");
													break;
												}
											}
											((Map) normalList.get(nor)).put("ds", DsId + "_" + text);
										} else if ("true".equals(((Map) normalList.get(nor)).get("enable"))
												&& "StartXaTxTransformer".equals(((Map) normalList.get(nor)).get("smallType"))) {
											// 在正常流程上存在分布式事务
											transactionflag = "StartXaTxTransformer";
										}
									}

									// 预处理最后一个启用节点配置放上标志
									for (int nor = normalList.size() - 1; nor >= 0; nor--) {
										// The last enabled normal node and the last enabled
										// exception node are marked ResponseOut. The first enabled
										// response node is marked ResponseIn, which is the
										// generated node because it is always enabled and always
										// first.
										if ("true".equals(((Map) normalList.get(nor)).get("enable"))) {
											((Map) normalList.get(nor)).put("channelMark", "ResponseOut");
											break;
										}
									}
									for (int exc = exceptionList.size() - 1; exc >= 0; exc--) {
										if ("true".equals(((Map) exceptionList.get(exc)).get("enable"))) {
											((Map) exceptionList.get(exc)).put("channelMark", "ResponseOut");
											break;
										}
									}
									for (int resp = 0; resp < responseList.size(); resp++) {
										if ("true".equals(((Map) responseList.get(resp)).get("enable"))) {
											((Map) responseList.get(resp)).put("channelMark", "ResponseIn");
											break;
										}
									}
									// 根据首个启用节点判断是否轮询，非轮询时事务标志追加 NoPolling
									String enableF;
									String firstPoint = null;
									// Only the first enabled normal node decides. AMQP, Kafka and
									// MQTT always count as polling, and any other type polls only
									// if it has a pollingFrequency. With no enabled node,
									// firstPoint stays null and no reply markers are set.
									for (int fir = 0; fir < normalList.size(); fir++) {
										enableF = (String) ((Map) normalList.get(fir)).get("enable");
										if ("true".equals(enableF)) {
											if (((Map) normalList.get(fir)).get("smallType").equals("AMQP")
													|| ((Map) normalList.get(fir)).get("smallType").equals("Kafka")
													|| ((Map) normalList.get(fir)).get("smallType").equals("MQTT")) {
												firstPoint = "Polling";
												break;
											} else {
												if (((Map) normalList.get(fir)).get("pollingFrequency") == null) {
													firstPoint = "NoPolling";
												} else {
													firstPoint = "Polling";
												}
												break;
											}
										}
									}
									// In polling mode, the generated node and the last enabled
									// response node get isReply "N". With no enabled original
									// response node, both are the generated node.
									if ("Polling".equals(firstPoint)) {
										((Map) responseList.get(0)).put("isReply", "N");
										for (int resp = responseList.size() - 1; resp >= 0; resp--) {
											String enableL = (String) ((Map) responseList.get(resp)).get("enable");
											if ("true".equals(enableL)) {
												((Map) responseList.get(resp)).put("isReply", "N");
												break;
											}
										}
									}
									// In non-polling mode the generated node must receive and
									// reply, and the last enabled response node replies. The flag
									// becomes, for example, "noDefineNoPolling" or
									// "StartTxTransformerNoPolling".
									if ("NoPolling".equals(firstPoint)) {
										((Map) responseList.get(0)).put("needReceive", "Y");
										((Map) responseList.get(0)).put("isReply", "Y");
										for (int resp = responseList.size() - 1; resp >= 0; resp--) {
											String enableL = (String) ((Map) responseList.get(resp)).get("enable");
											if ("true".equals(enableL)) {
												((Map) responseList.get(resp)).put("isReply", "Y");
												break;
											}
										}
									}
									if ("NoPolling".equals(firstPoint)) {
										transactionflag = transactionflag + "NoPolling";
									}
									for (int noe = 0; noe < normalList.size(); noe++) {
										((Map) normalList.get(noe)).put("transactionflag", transactionflag);
									}

									// 以下是分别对reply、normal、exception启用节点生成配置
									if (responseList != null && responseList.size() > 0) {
										for (int a = 0; a < responseList.size(); a++) {
											Boolean enable = true;
											// A missing or empty enable counts as true. Any other
											// text that is not "true" in some letter case gives
											// false, and the node is skipped.
											if (((Map) responseList.get(a)).get("enable") != null
													&& !"".equals(((Map) responseList.get(a)).get("enable"))) {
												enable = Boolean.valueOf((String) ((Map) responseList.get(a)).get("enable"));
											}
											if (enable) {
												Map responseItem = (Map) responseList.get(a);
												// For response nodes, detailed logging comes only
												// from debug mode or the node's own simpleMpLog.
												// Normal and exception flows also log their first
												// node when the service records detailed logs.
												if ("build_debug".equalsIgnoreCase(actionType) || "true".equals(responseItem.get("simpleMpLog"))) {
													responseItem.put("isRecordLog", "true");
													responseItem.put("interfaceId", interfaceId);
												}

												responseItem.put("Transformer_Name", responseItem.get("text"));
												responseItem.put("interfaceName", interfaceName);
												responseItem.put("serviceName", serviceName);
												responseItem.put("isNormal", 1);
												// A fragment failure is recorded with the interface
												// and service names and rethrown, so the catch at
												// the interface level does not add a second message.
												try {
													buildConfigContent.buildMessageProcessorContent(publicNames,
															contentCollection, (Map) responseList.get(a), "response");
												} catch (Exception e) {
													// 生成配置文件报错
													errorInfo.append(new StringBuffer(
															"接口[" + interfaceName + "]下服务[" + serviceName + "]:" + e.getMessage() + "<br><hr>"));
													throw new RuntimeException("接口[" + interfaceName + "]下服务["
															+ serviceName + "]:" + e.getMessage());
												}
											}
										}
									}

									if (normalList != null) {
										for (int a = 0; a < normalList.size(); a++) {
											Boolean enable = true;
											if (((Map) normalList.get(a)).get("enable") != null
													&& !"".equals(((Map) normalList.get(a)).get("enable"))) {
												enable = Boolean.valueOf((String) ((Map) normalList.get(a)).get("enable"));
											}
											if (enable) {
												Map normalItem = (Map) normalList.get(a);

												/*
												 * debug模式、节点开启详细日志或记录日志时的首节点，加上isRecordLog属性，
												 * 意味着需要记录详细日志；否则，只记录正常日志
												 */
												if ("build_debug".equalsIgnoreCase(actionType)
													|| "true".equals(normalItem.get("simpleMpLog")) 
													|| (isRecordMpLog && a == 0)) {
													normalItem.put("isRecordLog", "true");
													normalItem.put("interfaceId", interfaceId);
												}

												normalItem.put("Transformer_Name", normalItem.get("text"));
												normalItem.put("interfaceName", interfaceName);
												normalItem.put("serviceName", serviceName);
												normalItem.put("isNormal", 1);
												try {
													buildConfigContent.buildMessageProcessorContent(publicNames,
															contentCollection, (Map) normalList.get(a), "normal");
												} catch (Exception e) {
													// 生成配置文件报错
													errorInfo.append(new StringBuffer(
															"接口[" + interfaceName + "]下服务[" + serviceName + "]:" + e.getMessage() + "<br><hr>"));
													throw new RuntimeException("接口[" + interfaceName + "]下服务["
															+ serviceName + "]:" + e.getMessage());
												}
											}
										}
									}
									if (exceptionList != null) {
										for (int a = 0; a < exceptionList.size(); a++) {
											Boolean enable = true;
											if (((Map) exceptionList.get(a)).get("enable") != null
													&& !"".equals(((Map) exceptionList.get(a)).get("enable"))) {
												enable = Boolean
														.valueOf((String) ((Map) exceptionList.get(a)).get("enable"));
											}
											if (enable) {
												Map exceptionItem = (Map) exceptionList.get(a);

												if ("build_debug".equalsIgnoreCase(actionType)
													|| "true".equals(exceptionItem.get("simpleMpLog")) 
													|| (isRecordMpLog && a == 0)) {
													exceptionItem.put("isRecordLog", "true");
													exceptionItem.put("interfaceId", interfaceId);
												}

												exceptionItem.put("Transformer_Name", exceptionItem.get("text"));
												exceptionItem.put("interfaceName", interfaceName);
												exceptionItem.put("serviceName", serviceName);
												// isNormal is 0 only for exception nodes; response
												// and normal nodes both use 1.
												exceptionItem.put("isNormal", 0);
												try {
													buildConfigContent.buildMessageProcessorContent(publicNames,
															contentCollection, (Map) exceptionList.get(a), "exception");
												} catch (Exception e) {
													// 生成配置文件报错
													errorInfo.append(new StringBuffer(
															"接口[" + interfaceName + "]下服务[" + serviceName + "]:" + e.getMessage() + "<br><hr>"));
													throw new RuntimeException("接口[" + interfaceName + "]下服务["
															+ serviceName + "]:" + e.getMessage());
												}
											}
										}
									}
									if (normalList != null && !normalList.isEmpty()) {
										// 创建配置片段文件，一个服务一个配置片段文件
										if (createBokeDeeConfig.createBokeDeeConfigFile(interfaceName, serviceName,
												contentCollection)) {
											// After a service's fragment file is written, the
											// per-flow keys are cleared so the next service starts
											// empty. The common-config and the public entries keep
											// growing across the interface's services.
											contentCollection.remove("response");
											contentCollection.remove("exception");
											contentCollection.remove("normal");
											contentCollection.remove("responseTransformer_refs");
										}
									}
								}
							} else {
								r.append("接口[" + interfaceName + "]下的服务[" + serviceName + "]没有启用<br>");
							}
						}

						// 制作接口公共配置内容
						Object common_config = contentCollection.get("common-config");
						String commonConfig = "";
						// common-config is present only if some fragment builder stored it as a
						// StringBuffer; otherwise the common file holds just the placeholder
						// section.
						if (common_config != null) {
							commonConfig = ((StringBuffer) contentCollection.get("common-config")).toString();// 生成的配置文件内容
						}
						HashMap propertyConfig = new HashMap();
						propertyConfig.put("actionType", actionType);// 作用：run/debug
						propertyConfig.put("dataSource", writeLogToDbId);// 作用：日志数据源
						propertyConfig.put("interfaceRecord", interfaceRecord);// 作用：记录日志
						propertyConfig.put("connectParams", connectParams); // 作用：日志连接参数
						propertyConfig.put("storageType", Integer.valueOf(storageType)); // 作用：存储类型
						// Storage types of 5 and above name a custom storage class that is looked
						// up by the storage type string. A storageType that is not numeric throws
						// here, which fails only this interface.
						if (Integer.valueOf(storageType) >= 5) { // 作用：自定义存储类
							propertyConfig.put("className", StorageTypeConstant.getStorageClassname().get(storageType));
						}
						propertyConfig.put("globalConfig", BuildContentConstant.GLOBAL_CONFIG_PATH);// 作用：全局配置文件路径

						String propertyPlaceholde = createBokeDeeConfig.buildXmlSection(null, propertyConfig,
								"PropertyPlaceholderConfigurer");

						// 创建接口公共配置文件
						createBokeDeeConfig.createCommonConfigFile(interfaceName, (propertyPlaceholde + commonConfig));

						// Null values for autoRun or startIndex are written as the text "null" by
						// string concatenation.
						createBokeDeeConfig.createSpecialPropertiesFile(interfaceName,
								"autoRun=" + autoRun + "\nfileExts=" + "bokedee.xml"
										+ "\nactionMode=" + actionType + "\ncreateDateTime=" + dateTime + "\nstartIndex="
										+ startIndex);
						// Both collections are cleared after a successful interface; they are not
						// reused afterwards because the next interface creates new ones.
						contentCollection.clear();
						publicNames.clear();

					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						// The generic message uses the text from the request list, because the
						// interface lookup may be the step that failed. That same name is used to
						// delete the interface's build XML from the store.
						if (errorInfo.length() == errorLength) {
							errorInfo.append(new StringBuffer("接口[" + ((Map) interfaces.get(i)).get("text") + "]:"
									+ e.getMessage() + "<br><hr>"));
						}
						// 删除数据库开发区的配置内容
						List interfaceNames = new ArrayList();
						interfaceNames.add(((Map) interfaces.get(i)).get("text"));
						deployDataAccess.deleteBuildXml(interfaceNames);
					}
				}

				// 得到错误信息
				if (!"".equals(errorInfo.toString())) {
					// Each error entry ends with "<br><hr>", and removing the last four characters
					// drops the final "<hr>". For example, "A<br><hr>B<br><hr>" becomes
					// "A<br><hr>B<br>". The success notes are discarded in this case.
					r = new StringBuffer(errorInfo.substring(0, errorInfo.length() - 4));
				}

				// 制作全局公共配置内容
				List globalSourceList = deployDataAccess.findGlobalSourceList();
				String globalSourceContent = "";
				if (globalSourceList != null && !globalSourceList.isEmpty()) {
					for (int g = 0; g < globalSourceList.size(); g++) {
						globalSourceContent += "#" + ((Map) globalSourceList.get(g)).get("description") + "\n";
						globalSourceContent += ((Map) globalSourceList.get(g)).get("key") + "="
								+ ((Map) globalSourceList.get(g)).get("value") + "\n";
					}
				}

				// 创建全局配置文件
				createBokeDeeConfig.createGlobalPropertiesFile(globalSourceContent);
			}
		} catch (Exception e) {
			// A failure outside the per-interface handling, such as in the global properties step,
			// replaces the whole result with that exception's message.
			r = new StringBuffer(e.getMessage());
			logger.error(e.getMessage(), e);
		}

		return r.toString();
	}


	/**
	 * 删除配置文件
	 */
	public static void deleteConfigFile() {
		// Only the children of the root are deleted and the root itself is kept. Any exception
		// stops the remaining deletions and is logged without its details.
		File file = new File(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
		if (file != null && file.exists()) {
			File[] files = file.listFiles();
			try {
				for (File config : files) {
					FileUtils.deleteTree(config);
				}
			} catch (Exception e) {
				logger.error("配置文件清除异常!");
			}
		}
	}

	/**
	 * 在回复流程前插入自动生成的 ProcessorSendAndReceiveTransformer 节点，返回新的回复流程节点列表
	 */
	private static List responsePreConfig(List normalList, List exceptionList, List responseList, String serviceId,
			String actiontype, boolean isRecordMpLog) {
		String normalLastText = "", ExceptionLastText = "";
		boolean existResponse = false;
		List responseTextList = new ArrayList();
		// The last enabled normal and exception node texts are combined into the generated node's
		// text. For example, "out" and "err" give "out_bokedee_err", and no enabled nodes give
		// "_bokedee_".
		for (int i = normalList.size() - 1; i >= 0; i--) {
			if ("true".equals(((Map) normalList.get(i)).get("enable"))) {
				normalLastText = (String) ((Map) normalList.get(i)).get("text");
				break;
			}
		}

		for (int i = exceptionList.size() - 1; i >= 0; i--) {
			if ("true".equals(((Map) exceptionList.get(i)).get("enable"))) {
				ExceptionLastText = (String) ((Map) exceptionList.get(i)).get("text");
				break;
			}
		}
		// Each enabled response node adds a [text, flag] pair. The flag is the node's own
		// simpleMpLog when running with detailed logging, and "true" in every other case.
		if ("build_run".equals(actiontype) && isRecordMpLog) {
			for (int j = 0; j < responseList.size(); j++) {
				if ("true".equals(((Map) responseList.get(j)).get("enable"))) {
					existResponse = true;
					List arrayList = new ArrayList();
					arrayList.add(((Map) responseList.get(j)).get("text").toString());
					arrayList.add(((Map) responseList.get(j)).get("simpleMpLog").toString());
					responseTextList.add(arrayList);
				}
			}
		} else {
			for (int j = 0; j < responseList.size(); j++) {
				if ("true".equals(((Map) responseList.get(j)).get("enable"))) {
					existResponse = true;
					List arrayList = new ArrayList();
					arrayList.add(((Map) responseList.get(j)).get("text").toString());
					arrayList.add("true");
					responseTextList.add(arrayList);
				}
			}
		}

		List arrayList = new ArrayList();
		Map processor = new HashMap();
		processor.put("bigType", "transformer_unau");
		processor.put("className", "com.vellelia.dee.integration.transformer.ProcessorSendAndReceiveTransformer");
		processor.put("description", "代码形式传递消息");
		processor.put("enable", "true");
		processor.put("id", new UUIDHexGenerator().generate());
		processor.put("isRef", "false");
		processor.put("parentId", serviceId);
		processor.put("smallType", "ProcessorSendAndReceiveTransformer");
		processor.put("text", normalLastText + "_" + "bokedee" + "_" + ExceptionLastText);
		processor.put("responseTextList", responseTextList);
		processor.put("extends", getNormalListLastExtends(normalList));
		// needCall is set only when at least one original response node is enabled.
		if(responseList != null && responseList.size() > 0 && existResponse)
			processor.put("needCall", "Y");
		arrayList.add(processor);
		// The original first response node is marked with channelMark "Y". The returned list is
		// the generated node followed by the original nodes in their order.
		if (responseList != null && responseList.size() > 0) {
			((Map) responseList.get(0)).put("channelMark", "Y");
			arrayList.addAll(responseList);
		}
		return arrayList;
	}

	// 取正常流程最后一个启用节点的 extends 属性
	private static Object getNormalListLastExtends(List normalList) {
		// Returns the extends value of the last enabled normal node, or null when none is enabled.
		for (int i = normalList.size() - 1; i >= 0; i--) {
			if ("true".equals(((Map) normalList.get(i)).get("enable"))) {
				return ((Map) normalList.get(i)).get("extends");
			}
		}
		return null;
	}

	/*
	 * 运行部署且记录详细日志时，给回复流程首尾节点设置运行模式和详细日志标记，
	 * 并根据正常流程和异常流程最后一个启用节点的详细日志设置计算 logMark
	 */
	private static void runtimeDetailLogHandle(List normalList, List exceptionList,
			List responseList, String actionType, Boolean isRecordMpLog) {
		if ("build_run".equals(actionType) && isRecordMpLog) {
			List<Map> responseListData = responseList;
			((Map) responseListData.get(0)).put("mode", "build_run");
			if (responseListData.size() > 1) {
				((Map) responseListData.get(responseListData.size() - 1)).put("mode", "build_run");
			}
			Map normalLast = null, exceptionLast = null;
			for (int nor = normalList.size() - 1; nor >= 0; nor--) {
				if ("true".equals(((Map) normalList.get(nor)).get("enable"))) {
					normalLast = (Map) normalList.get(nor);
					break;
				}
			}
			for (int nor1 = exceptionList.size() - 1; nor1 >= 0; nor1--) {
				if ("true".equals(((Map) exceptionList.get(nor1)).get("enable"))) {
					exceptionLast = (Map) exceptionList.get(nor1);
					break;
				}
			}
			if (exceptionLast == null) {
				exceptionLast = new HashMap();
				exceptionLast.put("simpleMpLog", "false");
			}
			((Map) responseListData.get(0)).put("simpleMpLog", "true");// 回复流程首节点
			((Map) responseListData.get(responseListData.size() - 1)).put("simpleMpLog", "true");// 回复流程末节点
			// Gives a two-bit code. Normal detailed logging adds 1 and exception detailed logging
			// adds 2, so false/false is 0, true/false is 1, false/true is 2 and true/true is 3.
			// An exception flow with no enabled node counts as "false". Any value other than "true" or
			// "false" leaves logMark unset.
			if ("false".equals(normalLast.get("simpleMpLog")) && "false".equals(exceptionLast.get("simpleMpLog"))) {
				((Map) responseListData.get(0)).put("logMark", "0");
			} else if ("true".equals(normalLast.get("simpleMpLog"))
					&& "false".equals(exceptionLast.get("simpleMpLog"))) {
				((Map) responseListData.get(0)).put("logMark", "1");
			} else if ("false".equals(normalLast.get("simpleMpLog"))
					&& "true".equals(exceptionLast.get("simpleMpLog"))) {
				((Map) responseListData.get(0)).put("logMark", "2");
			} else if ("true".equals(normalLast.get("simpleMpLog"))
					&& "true".equals(exceptionLast.get("simpleMpLog"))) {
				((Map) responseListData.get(0)).put("logMark", "3");
			}
		}
	}

}
