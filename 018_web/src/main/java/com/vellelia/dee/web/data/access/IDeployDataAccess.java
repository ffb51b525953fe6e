/*
 * Declares the operations a deployment-configuration store must offer: interfaces, services,
 * message processors, public deploys, global sources, web service mappings, timing tasks,
 * operators and roles, sd interfaces, Excel entries and test logs. There is no state or default
 * code here, so an implementing class supplies every method. Most members use raw Map and List, so
 * callers cast what they read. Many queries come in pairs, one returning a String and the other a
 * List or Map for the same arguments. Many also have a twin that takes an extra leading List arrs.
 */
package com.vellelia.dee.web.data.access;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 配置的读取接口，配置的来源是各个文档
 * 
 */
public interface IDeployDataAccess {

    /**
     * The raw Map return leaves key and value types to the implementing class. The matching write
     * is updateCacheConfig below, which takes a cache name and a List.
     */
    public Map getCacheConfig();

    /**
     * The return is void and no checked exception is declared, so a caller gets no result back and
     * a failure can reach it only as an unchecked exception.
     */
    public void updateCacheConfig(String cacheName, List cacheList);

    public String findAllInterfaceJson();

    public List findAllInterfaceList();

    /**
     * Two overloads share this name: this one takes only a String, and the next takes a List arrs
     * first and the identifier second. A call with a single String binds here.
     */
    public Map findIntercaceById(String name);

    public Map findIntercaceById(List arrs, String interfaceId);

    public Map findIntercaceByName(List arrs, String interfaceName);

    /**
     * Overloaded by parameter type: a Map argument binds here and a String binds to the next
     * declaration. A bare null argument matches both and will not compile without a cast.
     */
    @SuppressWarnings("rawtypes")
    public Map saveOrUpdateInterface(Map interfaceMap);

    // params interfaceMap的json格式串
    @SuppressWarnings("rawtypes")
    public Map saveOrUpdateInterface(String interfaceMap);

    /**
     * Returns a Map, as deleteService, deleteMessageProcessor and deletePublicDeploy do.
     * deleteWSAMapping, delSdInterface, delExcel and the test-log deletes return boolean, and
     * deleteTiming and deleteCustemProcessTemplate return void.
     */
    public Map deleteInterface(String interfaceId);
    
    public String findAllServiceJson(String interfaceName);

    public List findAllServiceList(String interfaceName);

    public List findAllServiceListByInterfaceName(String interfaceName);

    /**
     * Takes the interface identifier, where findServiceMap below takes the interface name. Both
     * take the same service-name argument and return a Map.
     */
    public Map findServiceMapByInterfaceId(String interfaceId,String serviceName);
    
    public String findServiceJsonByInterfaceId(String interfaceId,String serviceName);
    
    public Map findServiceMap(String interfaceName, String serviceName);

    /**
     * Like the other ByInterfaceName methods, this takes a leading List arrs ahead of the same
     * arguments as its plain twin (compare findServiceMap).
     */
    public Map findServiceMapByInterfaceName(List arrs, String interfaceName, String serviceName);

    public String findServiceJson(String interfaceName, String serviceName);

    public Map findServiceMessageProcessor(String interfaceName, String serviceName);

    public Map findServiceMessageProcessorByInterfaceName(List arrs, String interfaceName, String serviceName);

    /**
     * Overloaded on the second argument: a Map serviceMap here, a String serviceJson in the next.
     * Both take the interface name first and a Map ip last.
     */
    @SuppressWarnings("rawtypes")
    public Map saveOrUpdateService(String interfaceName, Map serviceMap, Map ip);

    public Map saveOrUpdateService(String interfaceName, String serviceJson, Map ip);

    public Map saveOrUpdateServiceByInterfaceName(List arrs, String interfaceName, Map serviceMap, Map ip);

    public Map deleteService(String interfaceName, String serviceName);

    public Map deleteServiceByInterfaceName(List arrs, String interfaceName, String serviceName);

    // 处理器
    public String findMessageProcessorJson(String interfaceName, String serviceName, String messageProcessorName);
    
    /**
     * Differs from findMessageProcessorJson above only in the case of JSON. Java names are
     * case-sensitive, so these are two distinct methods and an implementation must provide both.
     */
    public String findMessageProcessorJSON(String interfaceName, String serviceName, String messageProcessorName);

    public List findMessageProcessor(String interfaceName, String serviceName);

    public List findMessageProcessorByInterfaceName(List arrs, String interfaceName, String serviceName);

    public List findMessageProcessorList(String interfaceName, String serviceName, String messageProcessorName);

    public List findMessageProcessorListByInterfaceName(List arrs, String interfaceName, String serviceName,
            String messageProcessorName);

    public Map deleteMessageProcessor(String interfaceName, String serviceName, String messageProcessorName);

    /**
     * This four-argument saveOrUpdateMessageProcessor returns a Map. The two-argument form further
     * down returns a boolean.
     */
    @SuppressWarnings("rawtypes")
    public Map saveOrUpdateMessageProcessor(String interfaceName, String serviceName, Map messageProcessorList,
            String messageProcessorName);   

    /**
     * There is also a three-argument saveOrUpdateMessageProcessorList near the end of the
     * interface, which drops messageProcessorName.
     */
    public Map saveOrUpdateMessageProcessorList(String interfaceName, String serviceName, Map messageProcessorList,
            String messageProcessorName);

    public Map saveOrUpdateMessageProcessorByInterfaceName(List arrs, String interfaceName, String serviceName,
            Map messageProcessorList, String messageProcessorName);

    public Map saveOrUpdateMPProperty(String interfaceName, String serviceName, String messageProcessorName,
            Map propertyMap, String propertyName);
    
    public Map findMessageProcessorMap(String ip,String sn,String mpn);
    
    public Map findAllMessageProcessorMap(String ip,String sn);

    public Map findAllMessageProcessorMapByInterfaceName(List arrs, String ip, String sn);
    
    /**
     * Same name as the Map-returning form above, but only two String arguments and a boolean
     * result.
     */
    public boolean saveOrUpdateMessageProcessor(String interfaceName, String serviceName);
    
    
    // 全局公共部属
    public String findPublicDeployJSON(String interfaceName);

    public List findPublicDeployList(String interfaceName);

    public Map findPublicDeployMap(String interfaceName, String publicDeployName);

    public Map findAllPublicDeployMap(String interfaceName, String publicDeployName);

    public Map findPublicDeployMapWithoutConvertBDParameter(String interfaceName, String publicDeployName);

    @SuppressWarnings("rawtypes")
    public Map saveOrUpdatePublicDeploy(Map publicDeployObj);

    public Map deletePublicDeploy(String interfaceName, String publicDeployName);

    public String findAllPublicDeployJson();

    public List findAllPublicDeployList();

    public List findAllPublicDeployList(String interfaceName);

    /**
     * Returns an int rather than a boolean, so callers compare a number instead of testing a flag.
     */
    public int isExistNamePd(Map publicDeployObj);

    /**
     * The saveOrUpdateServices overloads differ in the second argument: a String filterName here
     * and a List serviceList next. Both take a String path first and a Map interfaceMap last.
     */
    public List saveOrUpdateServices(String path, String filterName, Map interfaceMap);

    public List saveOrUpdateServices(String path, List serviceList, Map interfaceMap);

    public List saveOrUpdateServicesByInterfaceName(List arrs, String path, List serviceList, Map interfaceMap);

    // 找到serviceName所在的文件
    public String findServiceFilePath(String interfaceName, String serviceName);

    public Map findServiceMapByInterAndServiceName(String interfaceName, String serviceName);

    /**
     * Overloaded with a String form next. A bare null argument matches both List and String and
     * will not compile without a cast.
     */
    public List saveOrUpdateGlobalSource(List srcObjList);

    public List saveOrUpdateGlobalSource(String srcJsonStr);

    /**
     * saveOrUpdateWSAMapping has two forms: a mapping name with an edit flag, and a single List
     * mappingIpList further down.
     */
    public List saveOrUpdateWSAMapping(String mappingName, boolean isEdit);

    public boolean deleteWSAMapping(String mappingName);

    public List saveOrUpdateWSAMapping(List mappingIpList);

    public String findGlobalSourceJson();

    public List findGlobalSourceList();

    public List findWebServiceMappingList();

    public String findWebServiceMappingJson();

    public Map saveOrUpdateMessageProcessorList(String interfaceName, String serviceName, Map messageProcessorList);

    //复制接口信息
    public boolean copyInterface(Map<String, String> targetInterface, Map<String, String> sourceInterface, Map filtMap);

    //复制构件
    public boolean copyService(String sourceInterNam, String sourceSerNam, String targetInterNam, String targetSerNam,
            String interfaceName, String serviceName, Map filtMap);

    //同步构件
    public boolean synService(String coreServerIp, String coreServerPort, Map synTarData, Map filMap);

    public String findInterfaceFloderPath(String interfaceName);// 得到接口路径

    // 同步构件物理服务器下拉框，和同步构件构件在列表列出
    public String findSynchComboboxJson();

    // 赖取同步构件需同步的构件
    public String findSynchGrid(String sysName, ICoreDataAccess coreDataAccess, IDeployDataAccess deployDataAccess);
    
    //查询操作员信息
    public String findOperatorJson();
    public String findRoleJson();
    public Map findOperatorMap();
    public Map findRoleMap();
    //修改用户权限
    public void saveOrUpdatePermission(Map permissionOptions, String roleName);
    //删除用户权限
    public Map deletePermission(String roleName,String operator);
    //修改用户密码
    public String alterOperatorPassword(String operator,String oldPass,String newPassword);
	public boolean deleteBuildXml(List arrs);// 删除生成的XML文件
	public List findAllInterfaceXML();//获得所有接口名
	/**
	 * findAllServiceSize has this (List, String) form and a no-argument form next. All the size
	 * methods report an int.
	 */
	public int findAllServiceSize(List arrs,String type);
	public int findAllServiceSize();
	public int findAllServiceSizeByInterfaceName(List arrs);
	public int findAllInterfaceSize();
    //测试服务器配置
    public List saveOrUpdateDownloadSource(String DownloadSourceJsonStr);
    
    //定时任务配置
    public List saveOrUpdateTimingTask(Map timingTaskMap);
    /**
     * Takes a whole List, while saveOrUpdateTimingTask above takes one Map. Both return a List.
     */
    public List saveTimingTask(List list);
    /**
     * The outer List is typed, but its Map elements are raw.
     */
    public List<Map> findTimingTaskJson();
    public List<Map> findTimingTaskJsonNoInterfaceName();
    public List<Map> findTimingTaskCombobox();
    public Map findOneTimingTaskJson(String timingTaskJson);
    /**
     * Has no return value and declares no exception, so an invalid cron expression can reach the
     * caller only as an unchecked exception.
     */
    public void isValidExpression(String cronExpression);
    public void deleteTiming(String id);
    /**
     * One of two methods returning java.io.File, with findDetailSdInterfacesJsonFile; they account
     * for the File import.
     */
    public File getTimingTaskFile();
    public String getTimingTaskJson();
    
    //按照类别显示接口数据
    public List getInterfaceListByInboudType(String inBoundType,String operator);
    public List getInterfaceListByInboudTypeByInterfaceName(List arrs,String interfaceName,String operator);
    public List getServiceListByInboudType(String inBoundType,String interfaceName,String operator);
    
    public String findCustemProcessTemplateJson();
    public List findCustemProcessTemplateList();
    public void saveOrUpdateCustemProcessTemplate(Map map);
    public void deleteCustemProcessTemplate(String id);
    @SuppressWarnings("rawtypes")
	public List<Map> getOneCustemTemplateById(String id);
    //system developer start
    public List<Map> getAllSdInterfaces();
    /**
     * Reports with a boolean, while delSdInterfaceAndServiceId below returns a Map.
     */
    public boolean delSdInterface(String sdInterfaceName,String id);
    public File findDetailSdInterfacesJsonFile(String id,String type);
    public Map findSdInterfaceByIdAndType(String id,String type);
    public Map findSdInterfaceAllData(String id);
    public  Map findSdInterfaceDataById(String sdInterfaceId);
    @SuppressWarnings("rawtypes")
    public Map saveOrUpdateSdInterfaceInfo(Map sdBaseInfo);
    public Map delSdInterfaceAndServiceId(String id);
    // system developer end
    //servlet action 配置
    public Map saveOrUpdateServletActionMapping(Map  servletInfoMap);
    
    public List AddVMPathToServletActionMappingList();
    
    //编辑文件相对路径配置
    public Map saveOrUpdateVmFileImport(Map  vmFileImportInfo);
    
    public List<Map> getVmFileImportList();
    
    
    public void savePermissionSettings(List permissionSettingList);
    
    public Map getSystemConfigMap();
    public Map updateSystemConfigMap(Map dessystemconfig);
    public Map getLuceneuse();
    
    /**
     * The only method here that declares a checked exception, so every caller must catch or
     * rethrow Exception.
     */
    public String getGlobalSourceValue(String gsname) throws Exception;
    
    //funcion log
    public boolean writeUseActionToLog(String log);
    public boolean updateLuceneuse(Map m);
    //excel to table
    public Map saveOrUpdateExcelInfo(Map obj);
    public List<Map> getAllExcel();
    public boolean delExcel(String id);
    public Map findExcelById(String id);
    //write logs after testing ws or http
    public Map writeWsTestLog(Map log, String wsurl);
    public List<Map> getWsTestLog();
    public List<Map> getWsPersistenceLog();
    public Map findWsTestLogById(String id);
    public List findWsTestLogPersistence(List ids);
    
    public List saveWsTestLogInfo(List testLog);

    public boolean delWsTestLogInfo(List logIds);
    
    //write logs after testing ws or http
    public Map writeHttpTestLog(Map log, String httpurl);
    public List<Map> getHttpTestLog();
    public List<Map> getHttpPersistenceLog();
    public Map findHttpTestLogById(String id);
    public List findHttpTestLogPersistence(List ids);
    
    public List saveHttpTestLogInfo(List testLog);

    public boolean delHttpTestLogInfo(List logIds);
    
    /**
     * The only result typed as Map<String, Boolean>, so its values need no cast.
     */
    public Map<String, Boolean> isBeCited(String path, String type);
    
    /**
     * Returns a String, while updatePermissionSettings takes a Map and savePermissionSettings
     * earlier takes a List.
     */
    public  String findPermissionSettings() ;
    public void updatePermissionSettings(Map permissionSettings);
    
    //系统定时任务控制台
    public void systemTimingTaskLogRecord(Map obj);
}
