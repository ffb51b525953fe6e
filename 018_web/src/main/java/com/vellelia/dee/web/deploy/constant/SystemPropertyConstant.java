/*
 * Collects the key names of configuration properties as string constants, so callers read settings
 * such as the server port, integration and workspace config roots, the log paths for each purpose
 * and licence info through one spelling.
 */
package com.vellelia.dee.web.deploy.constant;

public class SystemPropertyConstant {
	/**
	 * 数据集成配置文件路径
	 */
	public static final String INTEGRATION_CONFIG_ROOT = "dee.integration.config-root";
	/**
	 * 启动端口配置
	 */
	public static final String SERVER_PORT = "server.port";
	
	/**
	 * 数据集成配置文件路径
	 */
	public static final String MULE_CONFIG_ROOT = "dee.mule.config-root";
	
	/**
	 *系统运行日志路径
	 */
	public static final String BOKEDEE_LOGPATH_RUNTIMELOG = "bokedee.logpath.runtimeLog";
	
	/**
	 * 调试日志配置路径
	 */
	public static final String BOKEDEE_LOGPATH_DEBUGLOG = "bokedee.logpath.debugLog";
	
	/**
	 * 启动日志配置路径
	 */
	public static final String BOKEDEE_LOGPATH_STARTLOG = "bokedee.logpath.startLog";
	
	/**
	 * 定时任务日志配置路径
	 */
	public static final String BOKEDEE_LOGPATH_TIMINGTASKLOG = "bokedee.logpath.timingtaskLog";
	
	/**
	 * 资源目录配置
	 */
	public static final String BOKEDEE_WORKSPACE_CONFIG_ROOT = "bokedee.workspace.config-root";
	
	/**
	 * 通用日志路径配置
	 */
	public static final String BOKEDEE_COMMON_CONFIG_LOGROOT_NAME = "bokedee.common.config-logroot";

	/**
	 * 通用授权配置
	 */
	public static final String BOKEDEE_LIC_INFO = "BokeDee_Lic_Info";
	
	/**
	 * Uses the same key string as BOKEDEE_COMMON_CONFIG_LOGROOT_NAME, so either constant reads the
	 * same setting.
	 */
	public static final String BOKEDEE_LOG_CONFIG_ROOT="bokedee.common.config-logroot";
}
