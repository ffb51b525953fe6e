/*
 * Holds fixed names used when generating and mapping deploy configuration: folder and file paths
 * for the global config and web service mapping properties under the work directory, the public
 * config file names, a lookup from reference type to the public file that holds it, and several
 * lists of UI type keys. The paths read DeeDeployWork's work directory once, when the class is
 * first initialized, so they keep that value for the life of the class. Every collection is one
 * shared mutable instance, built as an anonymous subclass with an instance initializer.
 */
package com.vellelia.dee.web.deploy.constant;

import com.vellelia.dee.web.deploy.DeeDeployWork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildContentConstant {

	// 根目录
	public static final String GENERATE_MAIN_CONFIG_PATH = "/dee_Config/configs";
	// 全局配置文件
	public static final String GLOBAL_FILE_NAME = "globalConfig.properties";
	// webservice服务和action对应关系配置文件
	public static final String WEBSERVICEMAPPING_FILE_NAME = "webserviceUrlActionMapping.properties";
	// 下层目录
	public static final String COMMON_CONFIG = "common-config";
	public static final String SPECIALCONGIG_FILENAME = "special-config.properties";
	/**
	 * Example: with work directory W this is W/dee_Config/configs/globalConfig, and
	 * GLOBAL_CONFIG_PATH below adds /globalConfig.properties to it.
	 */
	public static final String GLOBAL_CONFIG_FOLDER = DeeDeployWork.getInstance().getWorkDir()
			+ BuildContentConstant.GENERATE_MAIN_CONFIG_PATH + "/globalConfig";
	public static final String WEBSERVICEMAPPING_CONFIG_FOLDER = DeeDeployWork.getInstance().getWorkDir()
			+ BuildContentConstant.GENERATE_MAIN_CONFIG_PATH + "/webserviceUrlActionMapping";
	public static final String GLOBAL_CONFIG_PATH = GLOBAL_CONFIG_FOLDER + "/" + GLOBAL_FILE_NAME;
	public static final String WEBSERVICEMAPPING_CONFIG_PATH = WEBSERVICEMAPPING_CONFIG_FOLDER + "/" + WEBSERVICEMAPPING_FILE_NAME;
	public static final String CONFIGFILESUFFIX = "bokedee.xml";

	/**
	 * Raw List holding the three public config file names; the same three names are the values of
	 * REFTYPE_BIGTYPE_MAPPING.
	 */
	public static final List PUBLIC_TYPES = new ArrayList() {
		private static final long serialVersionUID = 3791990820621345414L;
		{
			this.add("Connector.json");
			this.add("DataSource.json");
			this.add("SpringBean.json");
		}
	};

	public static final String CONNECTOR_BIGTYPE = "Connector.json";

	/**
	 * Maps a reference type key to the public file it is stored in; lookup is an exact,
	 * case-sensitive HashMap get, so a key not listed here, such as another SpringBean class name,
	 * yields null.
	 */
	public static final Map<String, String> REFTYPE_BIGTYPE_MAPPING = new HashMap<String, String>() {
		private static final long serialVersionUID = 5825745135993968224L;

		{
			this.put("Connector_Jdbc", "Connector.json");// 数据支持
			this.put("Connector_Http", "Connector.json");
			this.put("Connector_Https", "Connector.json");
			this.put("Connector_Axis", "Connector.json");
			this.put("Connector_File", "Connector.json");// 数据支持
			this.put("Connector_Ftp", "Connector.json");
			this.put("Connector_JMS", "Connector.json");
			this.put("Connector_AMQP", "Connector.json");
			this.put("Connector_POP3", "Connector.json");
			this.put("Connector_IMAP", "Connector.json");
			this.put("Connector_SMTP", "Connector.json");
			this.put("Connector_SFtp", "Connector.json");
			this.put("Connector_TCP", "Connector.json");
			this.put("Connector_Kafka", "Connector.json");
			this.put("Connector_Yigo", "Connector.json");
			this.put("Connector_Jdbc/queries", "Connector.json");
			this.put("DataSource", "DataSource.json");// 数据支持
			// 现只针对ThreadPoolTaskExecutor使用
			this.put("SpringBean_org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor", "SpringBean.json");// 实现类型区分
		}
	};

	/**
	 * WIN_TYPE_MAP and WIN_TYPE_LIST share no entry, and all sixteen of their keys also appear in
	 * MpRefTypeConstant.WIN_TYPE.
	 */
	public static final List WIN_TYPE_MAP = new ArrayList() {

		private static final long serialVersionUID = -964112585727245679L;
		{
			this.add("map_kString_vListString");
			this.add("windowAxis");
			this.add("map_kString_vListTextarea");
			this.add("bigStringSimpleSmooks");
			this.add("map_Excel_config");
			this.add("map_Excel_mutilSheet_config");
			this.add("map_kString_vMapString");
		}
	};

	public static final List WIN_TYPE_LIST = new ArrayList() {

		private static final long serialVersionUID = -8112942487138601381L;
		{
			this.add("listString");
			this.add("map_kString_vString");
			this.add("map_kString_vTextarea");
			this.add("listTextarea");
			this.add("list_map_dispatch");
			this.add("executeSqlWithEdit");
			this.add("map_kComboboxString_vString");
			this.add("map_kComboboxString_vString2");
			this.add("map_kComboboxString_vString_mapping");
		}
	};

	/**
	 * Holds the same three keys as MpRefTypeConstant.INTERFACE_COMBOX_TYPE.
	 */
	public static final List CASCADE_COMBOBX_LIST = new ArrayList() {
		private static final long serialVersionUID = -7283514209332664313L;
		{
			this.add("comboxInterface");
			this.add("comboxService_http");
			this.add("comboxService_vm");
		}

	};

}
