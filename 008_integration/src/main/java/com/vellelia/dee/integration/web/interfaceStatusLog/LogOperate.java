/*
 * Reads, pages and deletes log records from two kinds of storage. The detail-log methods read
 * "storageType" and "connectParams" from the system config map and validate them with
 * checkConnectParams. They then use the storage type as the key into the shared
 * StorageInstanceConstant registry and hand the work to the NodeLog found there, adding the
 * connection details and the data access object to the parameter map. The runtime-exception and
 * warning deletes instead run SQL on a given DataSource: they count rows in a half-open time
 * range, delete those rows only when the count is positive, and report the count. Delete methods
 * report their outcome in a map with "result" and "data" keys, while the read methods throw.
 */
package com.vellelia.dee.integration.web.interfaceStatusLog;

import com.vellelia.dee.integration.channel.interceptor.log.NodeLog;
import com.vellelia.dee.integration.constant.StorageInstanceConstant;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.dee.web.data.access.IDeployDataAccess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description:日志操作
 */
public class LogOperate {

    /**
     *查询转储日志消息
     * @param deployDataAccess
     * @param id
     * @return
     * @throws Exception
     */
    public static List getAlltransformMsg(IDeployDataAccess deployDataAccess, String id) throws Exception {
        // An empty list is returned when the config map is null or has no "storageType" key.
        List list=new ArrayList();
        Map map=new HashMap();
        // The id travels to readDetailLog in the same map as the connection details added below.
        map.put("id",id);
        Map dsMap = deployDataAccess.getSystemConfigMap();
        if (dsMap != null) {
            if (dsMap.containsKey("storageType")) {
                String storageType = (String) dsMap.get("storageType");
                Object connectParams = dsMap.get("connectParams");
                // A missing parameter is thrown as an exception here, not turned into an empty
                // result.
                if (!checkConnectParams(storageType, connectParams)) {
                    throw new RuntimeException("未设置存储介质连接参数");
                }
                Map<String, NodeLog> stringNodeLogMap = StorageInstanceConstant.getStorageInstances();
                // The storage type string is the registry key, so each configured type needs its
                // own NodeLog entry.
                NodeLog nodeLog = stringNodeLogMap.get(storageType);
                map.put("connectParams",connectParams);
                map.put("deployDataAccess", deployDataAccess);
                // The list is replaced by whatever the storage-specific reader returns for this
                // id.
                list=nodeLog.readDetailLog(map);
            }
        }
        return list;
    }

    /**
     *删除日志
     * @param deployDataAccess
     * @param params
     * @return Map{"data":long,"result":boolean}
     */
    public static Map deleteLog(IDeployDataAccess deployDataAccess,Map params) {
        // Holds the delete count returned by the NodeLog. It is boxed into "data" as a Long.
        long no = 0;
        Map resultMap = new HashMap();
        try {
            Map dsMap = deployDataAccess.getSystemConfigMap();
            if (dsMap != null) {
                if (dsMap.containsKey("storageType")) {
                    String storageType = (String) dsMap.get("storageType");

                    // For storage type "2" nothing is deleted, yet the result still reports true,
                    // with a message in "data" instead of a count.
                    if (!storageType.equals("2")) {
                        Object connectParams = dsMap.get("connectParams");
                        if (!checkConnectParams(storageType, connectParams)) {
                            throw new RuntimeException("未设置存储介质连接参数");
                        }
                        Map<String, NodeLog> stringNodeLogMap = StorageInstanceConstant.getStorageInstances();
                        NodeLog nodeLog = stringNodeLogMap.get(storageType);
                        // These entries are written into the caller's own params map, so the
                        // caller sees them after the call.
                        params.put("connectParams", connectParams);
                        params.put("deployDataAccess", deployDataAccess);
                        no = nodeLog.deleteLog(params);
                        resultMap.put("data", no);
                        resultMap.put("result", true);
                    }else {
                        resultMap.put("result", true);
                        resultMap.put("data", "没有设置存储方式");
                    }
                }
            }
        } catch (Exception e) {
            // Every exception in the try block becomes result false, including the
            // RuntimeException thrown for missing connection parameters.
            resultMap.put("result", false);
            resultMap.put("data","详情日志删除异常");
        }
        // If the config map is null or has no "storageType" key, the returned map is empty and has
        // no "result" key at all.
        return resultMap;
    }

    /**
     * 删除runtimeII日志（exception表）
     * @param paramObject
     * @param ds
     * @return
     */
    public static Map deleteRuntimeExceptionLog(Map<String, Object> paramObject, DataSource ds) {
        Map resultMap=new HashMap();
        if (ds != null) {
            // Only the day is kept, because file_date is compared as a yyyyMMdd string. For
            // example, a start and end on the same calendar day give equal strings, so the range
            // matches no rows.
            SimpleDateFormat sdfs = new SimpleDateFormat("yyyyMMdd");
            // "start" and "end" must be Long epoch milliseconds. A missing key fails with
            // NullPointerException before the try block, so it is not turned into a result map.
            Date startDate = new Date((long) paramObject.get("start"));
            Date endDate = new Date((long) paramObject.get("end"));
            String start = sdfs.format(startDate);
            String end = sdfs.format(endDate);

            //删除记录数量
            int sum=0;
            List query=null;

            StringBuffer stringBuffer = new StringBuffer(" where ");
            List  params=new ArrayList();

            // The range is half-open: rows on the end day are kept.
            stringBuffer.append(" file_date>=? and file_date<? ");
            params.add(start);
            params.add(end);

            // Rows are counted first, so the count, not the delete's own return, is what gets
            // reported.
            String querySum="select count(1) sum from BOKEDEE_RUNTIMEEXCEPTIONLOG "+stringBuffer;
            try {
                query = JdbcUtils.query(ds, querySum, params.toArray());
                // The count is read through the "sum" column alias from the first row.
                sum=Integer.parseInt(((Map) query.get(0)).get("sum").toString());
                // When the count is zero the delete statement is skipped.
                if(sum>0){
                    String deleteSql="delete from BOKEDEE_RUNTIMEEXCEPTIONLOG "+stringBuffer+"";
                    JdbcUtils.update(ds, deleteSql,params.toArray(),false);
                }
                resultMap.put("data", sum);
                resultMap.put("result", true);
            } catch (Exception e) {
                resultMap.put("result", false);
                resultMap.put("data", "运行异常日志删除失败");
            }
        } else {
            // A missing DataSource is reported as success, with a message in "data".
            resultMap.put("result", true);
            resultMap.put("data","未打开转储数据源");
        }
        return resultMap;
    }

    /**
     * 删除警告日志（warning——info）
     * @param paramObject
     * @param ds
     */
    public static Map deleteWarningInfoLog(Map<String, Object> paramObject, DataSource ds) {
        Map resultMap=new HashMap();
        if (ds != null) {
            // Unlike the runtime-exception delete, these raw millisecond values are compared
            // directly with STARTTIME_ORIGINAL, with no formatting step.
            Long start = (Long) paramObject.get("start");
            Long end = (Long) paramObject.get("end");

            int sum=0;
            List query=null;

            StringBuffer stringBuffer = new StringBuffer(" where ");
            List  params=new ArrayList();

            // This is the same half-open range: a row exactly at end is kept.
            stringBuffer.append(" STARTTIME_ORIGINAL>=? and STARTTIME_ORIGINAL<? ");
            params.add(start);
            params.add(end);

            String querySum="select count(1) sum from BOKEDEE_WARNING_INFO "+stringBuffer;
            try {
                query = JdbcUtils.query(ds, querySum, params.toArray());
                // The reported count comes from this query. The update below is not checked for
                // its own row count.
                sum=Integer.parseInt(((Map) query.get(0)).get("sum").toString());

                if(sum>0){
                    String deleteSql="delete from BOKEDEE_WARNING_INFO "+stringBuffer+"";
                    JdbcUtils.update(ds, deleteSql,params.toArray(),false);
                }
                resultMap.put("data",sum);
                resultMap.put("result", true);
            } catch (Exception e) {
                resultMap.put("result", false);
                resultMap.put("data", "预警信息日志删除失败");
            }
        } else {
            resultMap.put("result", true);
            resultMap.put("data","未打开转储数据源");
        }
        return resultMap;
    }

    /**
     * 详情日志分页
     * @param deployDataAccess
     * @param params
     * @return
     */
    public static Map getPageMapData(IDeployDataAccess deployDataAccess, Map params) throws Exception {
        // An empty map is returned when no storage type is configured.
        Map data=new HashMap();
        Map dsMap = deployDataAccess.getSystemConfigMap();
        if (dsMap != null) {
            if (dsMap.containsKey("storageType")) {
                String storageType = (String) dsMap.get("storageType");
                Object connectParams = dsMap.get("connectParams");
                if (!checkConnectParams(storageType, connectParams)) {
                    throw new RuntimeException("未设置存储介质连接参数");
                }
                Map<String, NodeLog> stringNodeLogMap = StorageInstanceConstant.getStorageInstances();
                NodeLog nodeLog = stringNodeLogMap.get(storageType);
                params.put("connectParams",connectParams);
                params.put("deployDataAccess", deployDataAccess);
                // The NodeLog builds the page result from the paging entries the caller put in
                // params.
                data = nodeLog.readLog(params);
            }
        }
        return data;
    }

    /**
     * 验证存储介质连接参数
     * @param storageType
     * @param connectParams
     */
    private static boolean checkConnectParams(String storageType, Object connectParams) throws Exception{
        // Storage type "0" needs no connection parameters. Every other type requires a non-empty
        // String, and a non-String value fails with ClassCastException.
        if(!storageType.equals("0")) {
            if(StringUtils.isEmpty((String)connectParams)){
                return false;
            }
        }
        return true;
    }
}
