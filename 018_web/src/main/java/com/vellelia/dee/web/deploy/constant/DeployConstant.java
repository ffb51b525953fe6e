/*
 * Central set of folder names, file names and paths for deploy configuration, permissions, core UI
 * config and logs. Bare names and relative paths are plain literals; absolute paths are
 * concatenated from DeeDeployWork's work directory, and log paths from the folder logMainFolder
 * picks, which is the configured logs directory or else the work directory's dee_Config. All of
 * these are computed once during static initialization, so the work and logs directories must
 * already hold their final values the first time this class is touched; later changes are not
 * seen. Callers join the relative core paths and log file names with a base folder themselves.
 */
package com.vellelia.dee.web.deploy.constant;

import com.vellelia.dee.web.deploy.DeeDeployWork;

/**
 * Fields initialize in textual order, but logMainFolder only reads DeeDeployWork and the
 * compile-time constant MAIN_CONFIG_FOLDER_NAME, so the log paths do not depend on where they sit
 * in the class.
 */
public class DeployConstant {

	/**
	 * 部署相关
	 */

	// 存储接口编号描述文件名称 and 发布
	public static final String STORE_INTERFACE_FILENAME = "Interface.json";
	
	// 公共配置部署---编辑工作目录deployConfig下的文件名
	public static final String PublicDeploy_CONNECTOR = "Connector.json";
	/**
	 * PublicDeploy_CONNECTOR, STORE_CONNECTOR_FILENAME and BuildContentConstant.CONNECTOR_BIGTYPE
	 * all hold Connector.json, and PublicDeploy_DATASOURCE matches STORE_DATASOUCE_FILENAME, so
	 * renaming one of these files means checking its twins.
	 */
	public static final String PublicDeploy_SPRINGBEAN = "SpringBean.json";
	public static final String PublicDeploy_DATASOURCE = "DataSource.json";
	public static final String PublicDeploy_TIMINGTASK = "TimingTask.json";
	public static final String PublicDeploy_GLOBALSOURCE = "GlobalSource.json";
	public static final String PublicDeploy_VMFILEIMPORT = "VmFileImport.json";
	public static final String PublicDeploy_DOWNLOADSOURCE = "DownloadSource.json";
	public static final String PublicDeploy_SDINTERFACES = "SdInterfaces.json";
	public static final String PublicDeploy_WEBSERVICEACTIONMAPPING = "WebServiceActionMapping.json";

	public static final String PUBLICDEPLOY_SERVLETACTIONMAPPING = "ServletActionMapping.json"; // servlet映射信息
	public static final String PUBLICDEPLOY_PERMISSIONSETTING = "PermissionSetting.json";// 菜单权限信息
	public static final String PUBLICDEPLOY_SYSTEMCONFIG = "SystemConfig.json"; // 系统配置信息
	public static final String PUBLICDEPLOY_CUSTEMPROCESSTEMPLATE = "custemProcessTemplate.json"; // 个性化处理页面配置信息

	// 数据转换公共部署
	public static final String PublicDeploy_TRANFORMER = "Transformer.json";
	

	// 数据源
	public static final String STORE_DATASOUCE_FILENAME = "DataSource.json";

	// coreConfig文件目录下的文件路径
	// 同步下拉列表
	public static final String CORE_SYNCHCOMBOBOX = "coreConfig/synch/synchCombobox.json";
	// 权限配置
	public static final String CORE_PERMISSION_PERMISSION = "coreConfig/permission/permission.json";
	/**
	 * Folder under dee_Config that holds the role and operator files built just below.
	 */
	public static final String STORE_PERMISSION_FOLDER = "userinfo";
	/**
	 * Absolute path fixed at class initialization; with work directory W it is
	 * W/dee_Config/userinfo/role.json, and STORE_PERMISSION_OPERATOR differs only in ending with
	 * operator.json.
	 */
	public static final String STORE_PERMISSION_ROLE = DeeDeployWork.getInstance().getWorkDir() + "/dee_Config/"
			+ STORE_PERMISSION_FOLDER + "/role.json";
	public static final String STORE_PERMISSION_OPERATOR = DeeDeployWork.getInstance().getWorkDir() + "/dee_Config/"
			+ STORE_PERMISSION_FOLDER + "/operator.json";
	// 配置文件的名称
	public static final String STORE_CONNECTOR_FILENAME = "Connector.json";
	// 示例映射文件名称
	public static final String CORE_EXAMPLE_FILENAME = "example_smooks.json";
	// 示例文件路径 coreConfig文件夹里面
	public static final String CORE_EXAMPLE_FOLDER = "coreConfig/example";
	// 转换器配置文件(标准模板创建,高级转换,其他转换)
	public static final String CORE_COMMONTRANSFORMER = "coreConfig/commonTransformerConfig/commonTransformer.json";
	// 服务配置存储文件名
	public static final String STORE_SERVICE_FILENAME = "Services.json";
	// messageProcessor
	public static final String STORE_MESSAGE_PROCESSOR_FILENAME = "MessageProcessor.json";

	// 接口编号存储目录---编辑工作目录下的文件名
	public static final String STORE_INTERFACE_FOLDERNAME = "Interfaces";
	/**
	 * Bare folder name, turned into the relative path /dee_Config/deployConfig/BaseConfig by
	 * STORE_BASE_CONFIG_PATH.
	 */
	public static final String STORE_BASE_CONFIG_FOLDERNAME = "BaseConfig";
	// 同步接口存储目录
	public static final String STORE_SDINTERFACES_FOLDERNAME = "SDInterfaces";
	
	// excel导入配置文件名 存储在BaseConfig目录中
	public static final String EXCELIMPORTTOTABLE = "excelImportToTable.json";

	/**
	 * 编辑工作目录下的文件名
	 */

	// mule目录
	public static final String DEFAULT_WORK_PATH = "/WEB-INF";

	// 根目录
	public static final String MAIN_CONFIG_FOLDER_NAME = "dee_Config";
	// 根目录deployConfig
	public static final String DEPLOY_MAIN_CONFIG_FOLDER_NAME = "deployConfig";
	// deployConfig目录备份
	public static final String DEPLOY_MAIN_CONFIGBACK_FOLDER_NAME = "configBak";

	// 定制转换器路径
	public static final String CUSTOMTRANSFORMERS_FOLDER_NAME = "customTransformers";

	public static final String CUSTOMTRANSFORMERS_STORE_FOLDER_NAME = "messageProcessorConfig";
	public static final String CUSTOMTRANSFORMERS_FTLSTORE_FOLDER_NAME = "ftlConfig";

	// 根目录下二级目录 存储编译生成文件
	public static final String GENERATE_MULE_CONFIG_FOLDER_NAME = "configs";

	/**
	 * 绝对路径
	 */

	// 集成和整合同步的配置文件存储路径
	public static final String DEE_MULE_CONFIGS_ROOT = DeeDeployWork.getInstance().getWorkDir() + "/"
			+ MAIN_CONFIG_FOLDER_NAME + "/" + GENERATE_MULE_CONFIG_FOLDER_NAME;

	// 接口编号,服务，数据源等信息部署内容存储根目录
	public static final String DEE_DEPLOYCONFIG_ROOT = DeeDeployWork.getInstance().getWorkDir() + "/"
			+ MAIN_CONFIG_FOLDER_NAME + "/" + DEPLOY_MAIN_CONFIG_FOLDER_NAME;

	// 采用的是构建的点的物理地址 (同步和资源共用同一个)
	public static final String DEE_INTEGRATION_CONFIGS_ROOT = DeeDeployWork.getInstance().getWorkDir() + "/"
			+ MAIN_CONFIG_FOLDER_NAME + "/" + GENERATE_MULE_CONFIG_FOLDER_NAME;

	// 相对路径
	// 集成和整合同步的配置文件存储路径
	public static final String GENERATE_MULE_CONFIG_PATH = "/" + MAIN_CONFIG_FOLDER_NAME + "/"
			+ GENERATE_MULE_CONFIG_FOLDER_NAME;
	// 接口编号
	public static final String DEPLOY_MAIN_CONFIG_PATH = "/" + MAIN_CONFIG_FOLDER_NAME + "/"
			+ DEPLOY_MAIN_CONFIG_FOLDER_NAME;
	/**
	 * Absolute counterpart of STORE_INTERFACE_PATH: the work directory and a slash are put in
	 * front of the relative deployConfig path and the Interfaces folder. DEE_MULE_CONFIGS_ROOT and
	 * DEE_INTEGRATION_CONFIGS_ROOT above are built from the same parts and so name one folder.
	 */
	public static final String DEPLOY_INTERFACES_PATH = DeeDeployWork.getInstance().getWorkDir() + "/"
			+ DEPLOY_MAIN_CONFIG_PATH + "/" + STORE_INTERFACE_FOLDERNAME;
	// deployConfig目录备份
	public static final String DEPLOY_MAIN_CONFIGBACK_PATH = DeeDeployWork.getInstance().getWorkDir() + "/"
			+ MAIN_CONFIG_FOLDER_NAME + "/" + DEPLOY_MAIN_CONFIGBACK_FOLDER_NAME;

	// 接口编号存储路径
	public static final String STORE_INTERFACE_PATH = DEPLOY_MAIN_CONFIG_PATH + "/" + STORE_INTERFACE_FOLDERNAME;
	// 基础数据存储路径
	public static final String STORE_BASE_CONFIG_PATH = DEPLOY_MAIN_CONFIG_PATH + "/" + STORE_BASE_CONFIG_FOLDERNAME;
	// 同步接口编号存储路径
	public static final String STORE_SDINTERFACES_PATH = DEPLOY_MAIN_CONFIG_PATH + "/" + STORE_SDINTERFACES_FOLDERNAME;

	// 编辑界面公共目录coreConfig/下文件和目录名称
	public static final String CORE_INBOUND_ENDPOINT_CONFIG_PATH = "coreConfig/messageProcessorConfig/inbound_endpoint.json";
	/**
	 * CORE_* values are relative and carry no leading slash, unlike GENERATE_MULE_CONFIG_PATH and
	 * DEPLOY_MAIN_CONFIG_PATH, so callers must supply the base folder and separator when joining
	 * them.
	 */
	public static final String CORE_OUTBOUND_ENDPOINT_CONFIG_PATH = "coreConfig/messageProcessorConfig/outbound_endpoint.json";
	public static final String CORE_TRANSFORMER_CONFIG_PATH = "coreConfig/messageProcessorConfig/transformer.json";
	public static final String CORE_FUNCTION_MENU_CONFIG_PATH = "coreConfig/fixConfig/functionMenu.json";
	public static final String CORE_WS_SERVICES_AND_MEHTOD_IFNO_PATH = "coreConfig/fixConfig/wsServiceAndMethodInfo.json";

	/**
	 * Folder path with no trailing slash; CORE_SPRINGBEAN_CONFIG_PATH and
	 * CORE_CONNECTOR_CONFIG_PATH add the slash themselves, giving for example
	 * coreConfig/publicDeployPropertiesDescribe/SpringBean.json.
	 */
	public static final String  CORE_PUBLICDEPLOYPROPERTIESDESCRIBE_CONFIG_PATH = "coreConfig/publicDeployPropertiesDescribe";
	/**
	 * Its file name is the same as BuildContentConstant.SPECIALCONGIG_FILENAME.
	 */
	public static final String CORE_SPECIAL_CONFIG_PATH = "coreConfig/fixConfig/special-config.properties";
	public static final String CORE_MULEFIXINFO_CONFIG_PATH = "coreConfig/fixConfig/muleFixInfo.json";
	public static final String CORE_INTEGRATIONFIXINFO_CONFIG_PATH = "coreConfig/fixConfig/integrationFixInfo.json";
	public static final String CORE_MULE_SERVICESDEFAULTMESSAGEPROCESSOR_CONFIG_PATH = "coreConfig/fixConfig/mule_ServiceDefaultMessageProcessors.json";
	public static final String CORE_INTEGRATION_SERVICESDEFAULTMESSAGEPROCESSOR_CONFIG_PATH = "coreConfig/fixConfig/integration_ServiceDefaultMessageProcessors.json";
	
	/**
	 * Unlike the folder path at CORE_PUBLICDEPLOYPROPERTIESDESCRIBE_CONFIG_PATH, this one ends in
	 * a slash, so a file name can be appended directly, as in coreConfig/ftlConfig/ plus the file
	 * name.
	 */
	public static final String CORE_TRANSFORMER_MODEL_CONFIG_PATH = "coreConfig/ftlConfig/";
	
	// springbean属性描述路径
	public static final String CORE_SPRINGBEAN_CONFIG_PATH = CORE_PUBLICDEPLOYPROPERTIESDESCRIBE_CONFIG_PATH + "/SpringBean.json";
	/**
	 * Description file named like PublicDeploy_CONNECTOR, resolving to
	 * coreConfig/publicDeployPropertiesDescribe/Connector.json.
	 */
	public static final String CORE_CONNECTOR_CONFIG_PATH = CORE_PUBLICDEPLOYPROPERTIESDESCRIBE_CONFIG_PATH + "/Connector.json";

	// coreConfig/specialTransformer/的文件
	public static final String SPECIALTRANSFORMER = "specialTransformer/";

	// standardDataTemplate的文件
	public static final String CORE_STANDARDTEMPLATE_PATH = "coreConfig/standardDataTemplate/standardTemplate.json";
	// timingTask存储文件
	public static final String CORE_SYSTEMTIMINGTASK_PATH = "coreConfig/timingTask/TimingTask.json";

	// log目录下的文件名
	// 日志文件目录
	public static final String LOG_DEBUGLOG_FOLDERNAME = "debugLog";
	/**
	 * Bare folder names; the matching *_PATH fields below place each one under the logs folder, so
	 * runtimeDetailLog becomes LOG_PATH/runtimeDetailLog.
	 */
	public static final String LOG_RUNTIMEDETAILLOG_FOLDERNAME = "runtimeDetailLog";
	// 系统启动日志
	public static final String LOG_STARTLOG_FOLDERNAME = "startLog";

	// 服务执行记录存储路径
	public static final String SERVICES_EXECUTE_RECORD = "servicesExecute/servicesExecuteRecord.json";

	// 告警文件存储路径
	public static final String WARNINGINFO_RECORD = "servicesExecute/warningInfo.json";

	// 同步日志
	public static final String LOG_SYNLOG_FOLDERNAME = "synchroniseLog";
	// 运行状态日志
	public static final String LOG_RUNTIMELOG_FOLDERNAME = "runtimeLog";
	// 运行状态临时日志
	public static final String LOG_RUNTIMELOGCACHE_FOLDERNAME = "runtimeLogCache";
	// 调试临时日志文件夹
	public static final String LOG_DEBUGLOGCACHE_FOLDERNAME = "debugLogCache";
	// 定时任务日志
	public static final String LOG_TIMINGTASK_FOLDERNAME = "timingtasklog";
	// 在线更新配置文件日志
	public static final String LOG_UPDATECONFIG_FOLDERNAME = "updateconfiglog";
	// lucene目录
	public static final String LUCENEINDEX = "luceneIndex";
	/**
	 * Both index folders and lastLuceneUse.json sit inside the luceneLog folder, see
	 * LOG_LUCENE_INDEX_PATH and RUNTIME_LOG_LUCENE_INDEX_PATH.
	 */
	public static final String RUNTIMELUCENEINDEX = "runtimeLuceneIndex";
	public static final String LOG_LUCENE = "luceneLog";
	public static final String LOG_LUCENE_USE_FILE = "lastLuceneUse.json";
	// 用户操作日志
	public static final String LOG_USERACTIONLOG = "userActionLog/action.txt";
	// 测试工具 待测试ws与待测试http
	public static final String LOG_WSTEST_TEMP_FILE = "wsAndHttpTest/wstest.json";
	/**
	 * These temp file names include their wsAndHttpTest subfolder, so the paths built from them
	 * need no extra folder segment.
	 */
	public static final String LOG_HTTPTEST_TEMP_FILE = "wsAndHttpTest/httptest.json";

	// 日志文件夹
	public static final String LOG_FOLDER_NAME = "logs";

	/**
	 * Result of logMainFolder at class initialization: the configured logs directory if it is not
	 * null, otherwise the work directory's dee_Config folder.
	 */
	public static final String DEE_CONFIG = logMainFolder();

	/**
	 * Example: with no logs directory and work directory W this is W/dee_Config/logs; with logs
	 * directory L it is L/logs. SERVICES_EXECUTE_RECORD_PATH and WARNINGINFO_RECORD_PATH skip this
	 * logs level and sit at L/servicesExecute/ instead.
	 */
	public static final String LOG_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME;

	// NOSQL目录
	public static final String NOSQL_MAIN_PATH = LOG_PATH + "/nosql";
	/**
	 * The NoSQL folders nest under LOG_PATH, so they move with the logs directory:
	 * L/logs/nosql/neo4j and L/logs/nosql/BerkeleyJe.
	 */
	public static final String NEO4J_NOSQL_MAIN_PATH = NOSQL_MAIN_PATH + "/neo4j";
	public static final String JE_NOSQL_MAIN_PATH = NOSQL_MAIN_PATH + "/BerkeleyJe";

	/**
	 * Each log path calls logMainFolder again instead of reusing LOG_PATH, so they agree with
	 * LOG_PATH only while DeeDeployWork returns the same directories throughout static
	 * initialization.
	 */
	public static final String LOG_DEBUGLOG_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/"
			+ LOG_DEBUGLOG_FOLDERNAME;
	public static final String LOG_RUNTIMEDETAILLOG_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/"
			+ LOG_RUNTIMEDETAILLOG_FOLDERNAME;
	// 系统启动日志
	public static final String LOG_STARTLOG_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/"
			+ LOG_STARTLOG_FOLDERNAME;
	
	// 服务执行记录存储路径
	public static final String SERVICES_EXECUTE_RECORD_PATH = logMainFolder() + "/" + SERVICES_EXECUTE_RECORD;
		
	// 告警文件存储路径
	public static final String WARNINGINFO_RECORD_PATH = logMainFolder() + "/" + WARNINGINFO_RECORD;

	// 同步日志
	public static final String LOG_SYNLOG_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/"
			+ LOG_SYNLOG_FOLDERNAME;
	// 运行状态日志
	public static final String LOG_RUNTIMELOG_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/"
			+ LOG_RUNTIMELOG_FOLDERNAME;

	// 运行状态缓存日志
	public static final String LOG_RUNTIMELOGCACHE_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/"
			+ LOG_RUNTIMELOGCACHE_FOLDERNAME;

	// 调试缓存日志
	public static final String LOG_DEBUGLOGCACHE_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/"
			+ LOG_DEBUGLOGCACHE_FOLDERNAME;

	// timingTask日志
	public static final String LOG_TIMINGTASK_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/"
			+ LOG_TIMINGTASK_FOLDERNAME;

	// 在线更新配置文件日志
	public static final String LOG_UPDATECONFIG_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/"
			+ LOG_UPDATECONFIG_FOLDERNAME;
	// 用户操作日志
	public static final String LOG_USERACTIONLOG_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/"
			+ LOG_USERACTIONLOG;
	// LUCENE存储文件
	public static final String LOG_LUCENE_USE_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/" + LOG_LUCENE + "/"
			+ LOG_LUCENE_USE_FILE;
	// LUCENE索引文件
	public static final String LOG_LUCENE_INDEX_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/" + LOG_LUCENE + "/"
			+ LUCENEINDEX;
	// 实时日志lucene索引文件
	public static final String RUNTIME_LOG_LUCENE_INDEX_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/" + LOG_LUCENE + "/"
			+ RUNTIMELUCENEINDEX;
	
	// 测试工具 待测试ws与待测试http 文件路径
	public static final String LOG_WSTEST_TEMP_FILE_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/" + LOG_WSTEST_TEMP_FILE;
	/**
	 * With logs directory L this resolves to L/logs/wsAndHttpTest/httptest.json.
	 */
	public static final String LOG_HTTPTEST_TEMP_FILE_PATH = logMainFolder() + "/" + LOG_FOLDER_NAME + "/" + LOG_HTTPTEST_TEMP_FILE;

	/**
	 * Chooses the base for every log-related path: a non-null logs directory from DeeDeployWork
	 * wins outright, and the work-directory default is used only when it is null.
	 */
	private static String logMainFolder() {
		// 未配置日志目录时使用工作目录下的dee_Config
		String defaultLogFolder = DeeDeployWork.getInstance().getWorkDir() + "/" + DeployConstant.MAIN_CONFIG_FOLDER_NAME;
		
		// Only null counts as unset; any other value is returned as is, without dee_Config
		// appended.
		if (DeeDeployWork.getInstance().getLogsDir() != null) {
			return DeeDeployWork.getInstance().getLogsDir() ;
		}

		// The default is built before the check but only used here, for example W/dee_Config when
		// the work directory is W.
		return defaultLogFolder;
	}

}
