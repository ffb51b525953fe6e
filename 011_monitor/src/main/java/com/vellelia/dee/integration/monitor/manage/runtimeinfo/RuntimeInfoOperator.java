/*
 * Keeps per-interface, per-service execution counters and supplies the shared merge logic as
 * default methods. Counter data is a two-level map: interface name to service name to a map of six
 * counts (executeCount, successCount, exceptionCount and their today variants).
 * runtimeInfoDBHandle first folds the runtime map into the locally stored file data through
 * mergeRuntimInfoLocalFileData. It then combines that result with the storage-layer map through
 * interfaceCacheHandle, which adds the two sides' counts field by field. TypeConversToLong
 * normalizes the numeric types found in these maps, and clearLocalData empties the local record
 * file.
 */
package com.vellelia.dee.integration.monitor.manage.runtimeinfo;

import com.vellelia.dee.integration.monitor.util.ServiceStatusCheckUtils;
import com.vellelia.dee.web.deploy.constant.DeployConstant;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;

/**
 * 运行时信息的操作
 */
public interface RuntimeInfoOperator {


    /**
     * 定点将服务的今日总次数、今日成功次数以及今日异常次数置为0
     */
    void serviceStatusToZero();


    /**
     * 从数据库中初始化服务的执行次数
     *
     * @param dumpServiceInfo 存储服务的运行时次数
     */
    void initInterfaceStatusInfo(Map<String, Map> dumpServiceInfo);

    /**
     * 获取服务的运行时信息
     *
     * @param serviceInfo     运行时服务的信息
     * @param dumpServiceInfo 从数据库获取的服务的生命周期的信息
     */
    List findInterfaceStatusInfo(Map<String, Map> serviceInfo, Map<String, Map> dumpServiceInfo);


    /**
     * 保存并重置服务运行时的信息
     *
     * @param serviceInfo     运行时服务的信息
     * @param dumpServiceInfo 从数据库获取的服务的生命周期的信息
     * @param iName           接口名称
     */
    void saveAndResetServiceInfo(Map<String, Map> serviceInfo, Map<String, Map> dumpServiceInfo, String iName);

    /**
     * 合并 serviceInfo 与 dumpServiceInfo 数据
     * @param serviceInfo     运行时服务的信息
     * @param dumpServiceInfo 从数据库获取的服务的生命周期的信息
     */
    default void mergeRuntimeInfoDumpServiceInfo(Map<String, Map> serviceInfo, Map<String, Map> dumpServiceInfo) {
        // Updates dumpServiceInfo in place. Each interface present in serviceInfo is replaced by
        // the summed result, while interfaces found only in dumpServiceInfo keep their entry
        // unchanged.
        for (String interfaceName : serviceInfo.keySet()) {
            dumpServiceInfo.put(interfaceName, interfaceCacheHandle(dumpServiceInfo, serviceInfo, interfaceName));
        }
    }

    /**
     * @param serviceInfo 运行时服务的信息
     * @param iName       接口名称
     * @param isReset     是否重置
     * @return merge 文件与缓存的服务统计数据
     */
    default Map<String, Map> mergeRuntimInfoLocalFileData(Map<String, Map> serviceInfo, String iName, boolean isReset) {
        //获取本地文件存储的数据
        Map<String, Map> sf = ServiceStatusCheckUtils.getServiceStatusFromFile();
        //iName为接口名称,默认若为 null 则为批量存储。反之为保存单个接口。用于重置
        if (iName == null) {
            //将运行时表中的数据缓存至sf变量中. 此处也可以避免文件与配置关闭时缓存内容不同步的问题
            for (String interfaceName : serviceInfo.keySet()) {
                // The file map is read fresh on every call. Each runtime interface's entry is
                // written back into it as computed by ServiceStatusCheckUtils, with isReset passed
                // through. The map is only returned here, not written back to disk.
                sf.put(interfaceName, ServiceStatusCheckUtils.interfaceCacheHandle(sf, serviceInfo, interfaceName, isReset));
            }
        } else {
            // With a non-null iName only that one interface is merged; other interfaces in the
            // file map are returned as read.
            sf.put(iName, ServiceStatusCheckUtils.interfaceCacheHandle(sf, serviceInfo, iName, isReset));
        }
        return sf;
    }

    /**
     * 合并本地运行时数据与存储层的运行时数据
     *
     * @param serviceInfo     运行状态记录
     * @param dbServiceInfo   从存储层获取的运行状态记录
     * @param isReset         是否重置
     */
    default Map<String, Map> runtimeInfoDBHandle(Map<String, Map> serviceInfo, Map<String, Map> dbServiceInfo,boolean isReset) {

        //获取本地的运行时数据缓存
        Map<String, Map> sf = mergeRuntimInfoLocalFileData(serviceInfo,null,isReset);
        //创建存储Map
        Map<String, Map> dumpServiceInfo = new HashMap<>();
        //获取两个集合的全部Keys
        Collection<String> sfInterfaceNames = getCollectionUnion(sf.keySet(), dbServiceInfo.keySet());

        //将存储层获取的运行时数据与本地运行时数据相融合
        for (String interfaceName : sfInterfaceNames) {
            // Iterating the key union matters because interfaceCacheHandle returns the other side
            // when one side lacks the interface. An interface found only in the database or only
            // locally is therefore carried over whole, and one found in both gets summed counts.
            dumpServiceInfo.put(interfaceName, interfaceCacheHandle(dbServiceInfo, sf, interfaceName));
        }

        return dumpServiceInfo;
    }


    /**
     * 两个集合合并
     * @return 合并之后的集合
     */
    default Collection getCollectionUnion(Set<String> col1, Set<String> col2) {

        // A null set is treated as empty, so the union is never computed on null.
        if (col1 == null) {
            col1 = new HashSet<>();
        }
        if (col2 == null) {
            col2 = new HashSet<>();
        }
        // CollectionUtils.union returns a new collection in which each name appears once when both
        // inputs are sets.
        return CollectionUtils.union(col1, col2);
    }
    /**
     *  清除本地数据
     */
    default void clearLocalData() throws Exception{
            // Opening the writer with append set to false truncates the record file before {} is
            // written as its only content.
            File file = new File(DeployConstant.SERVICES_EXECUTE_RECORD_PATH);
            FileWriter fileWriter = new FileWriter(file, false);
            fileWriter.write("{}");
            fileWriter.close();
    }
  /**
   * @param o 要转换为long的对象
   * 条件满足下转型为long
   */
    default Long TypeConversToLong(Object o ){
        // Counts may arrive as Integer, BigDecimal, AtomicLong or Long depending on source; any other non-null
        // type fails the Long cast with ClassCastException.
        if(o instanceof Integer){
            return ((Integer) o).longValue();
        }else if(o instanceof BigDecimal){
            return ((BigDecimal) o).longValue();
        }else if(o instanceof AtomicLong){
            return ((AtomicLong) o).get();
        }else{
            // A null argument reaches this cast and yields null; the callers in this interface
            // test for null before calling.
            return  (Long) o;
        }
    }

    /**
     *  融合map中的接口数据
     * @return 融合的接口数据
     */
    default Map interfaceCacheHandle( Map<String, Map> dbServiceInfo,Map<String, Map> sf, String interfaceName) {
        // Argument order matters: the first map (o) is the base, and the second map (map) decides
        // which services appear in the result.
        Map<String, Map> o = dbServiceInfo.get(interfaceName);
        Map<String, Map> map = sf.get(interfaceName);

        // When only one side has the interface, its inner map is returned as the same object, not
        // a copy, so later changes to the result reach that source map.
        if (o == null) {
            return map;
        } else if (map == null) {
            return o;
        }

        Map<Object, Object> res = new HashMap<>();

        // Only services of the second map are iterated, so when both sides hold the interface, a
        // service present only in the first map does not appear in res.
        for (String serviceName : map.keySet()) {

            Map map1 = map.get(serviceName);
            Map map2 = o.get(serviceName);
            Map<Object, Object> serviceMaps = new LinkedHashMap<>();

            // A service missing from the first map contributes zero to every sum.
            if (map2 == null) {
                map2 = new LinkedHashMap<>();
            }

            // Each count is read from both sides, with a missing key counting as 0, and converted
            // to Long so that mixed numeric types can be added.
            Long ec2 = map2.get("executeCount") == null ? 0L : TypeConversToLong(map2.get("executeCount"));
            Long ec1 = map1.get("executeCount") == null ? 0L : TypeConversToLong(map1.get("executeCount"));

            Long sc2 = map2.get("successCount") == null ? 0L : TypeConversToLong(map2.get("successCount"));
            Long sc1 = map1.get("successCount") == null ? 0L : TypeConversToLong(map1.get("successCount"));

            Long epc2 = map2.get("exceptionCount") == null ? 0L : TypeConversToLong(map2.get("exceptionCount"));
            Long epc1 = map1.get("exceptionCount") == null ? 0L : TypeConversToLong(map1.get("exceptionCount"));

            Long tec2 = map2.get("todayExecuteCount") == null ? 0L : TypeConversToLong(map2.get("todayExecuteCount"));
            Long tec1 = map1.get("todayExecuteCount") == null ? 0L : TypeConversToLong(map1.get("todayExecuteCount"));

            Long tsc2 = map2.get("todaySuccessCount") == null ? 0L : TypeConversToLong(map2.get("todaySuccessCount"));
            Long tsc1 = map1.get("todaySuccessCount") == null ? 0L : TypeConversToLong(map1.get("todaySuccessCount"));

            Long tepc2 = map2.get("todayExceptionCount") == null ? 0L : TypeConversToLong(map2.get("todayExceptionCount"));
            Long tepc1 = map1.get("todayExceptionCount") == null ? 0L :  TypeConversToLong(map1.get("todayExceptionCount"));

            // Example: first side executeCount BigDecimal 10 plus second side AtomicLong 3 gives
            // executeCount 13L. Keys other than the six counts, such as lastModified, are not
            // copied into the result.
            serviceMaps.put("executeCount", ec2 + ec1);
            serviceMaps.put("successCount", sc2 + sc1);
            serviceMaps.put("exceptionCount", epc2 + epc1);
            serviceMaps.put("todayExecuteCount", tec2 + tec1);
            serviceMaps.put("todaySuccessCount", tsc2 + tsc1);
            serviceMaps.put("todayExceptionCount", tepc2 + tepc1);
            res.put(serviceName, serviceMaps);
        }
        return res;
    }

}
