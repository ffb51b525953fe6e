/*
 * Read-only access to the core configuration: endpoint and transformer definitions, menus,
 * permissions, templates, timing tasks and deploy settings. Many methods come in pairs that give
 * the same data as raw JSON or parsed. The Spring component FileCoreDataAccess implements it from
 * classpath and work-directory files.
 */
package com.vellelia.dee.web.data.access;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface ICoreDataAccess {

	List allCustomTransformerList();

	List allCustomNoticeTypeList();

	List allIEPSList();

	String allIEPSJson();

	List allOEPSList();

	String allOEPSJson();

	List allTransformerSList();

	String allTransformerSJson();

	String findIEPSByTypeJson(String type);

	Map findIEPSByTypeMap(String type);

	String findOEPSByTypeJson(String type);

	Map findOEPSByTypeMap(String type);

	String findTransformerByTypeJson(String type);

	Map findTransformerByTypeMap(String type);

	Map findFunctionMenuMap();

	String findWsServiceAndMethodInfoJson();

	List findWsServiceAndMethodInfoList();

	List findPdPropDescribe(String type);

	String findFunctionMenuJson();

	/**
	 * Looks up a message-processor definition by category and type name.
	 */
	Map findMpConfigMap(String mpBType, String mpSType);

	/**
	 * Maps template file names to template text.
	 */
	Map findAllFTL() throws IOException;

	Map<String, String> findDefaultMessageProcessors();

	Map<String, String> findMuleFixInfo();

	Map<String, String> findIntegrationFixInfo();

	/**
	 * Gives formatted example JSON for a type, or throws when the type is unknown.
	 */
	String findExampleByType(String type);

	String allPermissionJson();
	
	Map allPermissionMap();

	ArrayList<Map> getSpringBean();

	ArrayList<Map> getConnector();

	String getSpecialTranformerJsMethodByName(String scriptName);

	String findStandardProcessTemplateJson();

	List<Map> getOneStandardTemplateById(String id);

	Map getGGTranformerBySmallType(Object smalltype);

	List<Map> getSystemTimingTask();

	/**
	 * Finds the timing task that holds the given id.
	 */
	Map findOneTimingTaskJson(String id);

	InputStream getSdInterfacesFtlFile(String name);

	Map<String, String> getYigoFieldTypeMap();

	Properties findSimpleDeployProp();


}
