/*
 * Persists the execution counters to the bokedee_servicesexecuterecord table through JdbcUtils and
 * a Spring TransactionTemplate, one row per interface and service, with a VERSION column used for
 * optimistic locking. getInstance must run first because it sets the DataSource and template that
 * every other method reads. findInterfaceStatusInfo zeroes stale daily counts, merges runtime,
 * local-file and loaded table data, and flattens the result into a list of rows.
 * saveAndResetServiceInfo merges runtime data into the file data and writes it to the table with
 * retries. It then reloads the in-memory table copy through initInterfaceStatusInfo and empties
 * the local file only after a successful write.
 */
package com.vellelia.dee.integration.monitor.manage.runtimeinfo.storeimpl;

import com.vellelia.dee.integration.monitor.manage.runtimeinfo.RuntimeInfoOperator;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class RuntimeInfoDBImpl implements RuntimeInfoOperator {

    private static final Logger log = LoggerFactory.getLogger(RuntimeInfoDBImpl.class);


    //查询sql
    private String serviceRecordQuerySqlAll = "SELECT * FROM bokedee_servicesexecuterecord";
    //更新表记录sql
    private String serviceRecordUpdSql = "UPDATE bokedee_servicesexecuterecord SET todaySuccessCount = ?,todayExecuteCount = ?,todayExceptionCount = ?,successCount = ?,executeCount = ?,exceptionCount = ?," +
            "lastModified = ?,VERSION=VERSION+1 WHERE interfaceName = ? AND serviceName = ? AND VERSION=?";
    //新增服务执行记录表
    private String serviceRecordInsertSql = "INSERT INTO bokedee_servicesexecuterecord(interfaceName,serviceName,todaySuccessCount,todayExecuteCount,todayExceptionCount,successCount,executeCount,exceptionCount,lastModified,VERSION) VALUES(?,?,?,?,?,?,?,?,?,?)";

    //定点今日归零sql
    private String serviceRecordStatusToZeroUpdSql = "UPDATE bokedee_servicesexecuterecord SET todaySuccessCount = ?,todayExecuteCount = ?,todayExceptionCount = ?," +
            "lastModified = ? WHERE interfaceName = ? AND serviceName = ?";
    /**
     * Set only by getInstance; every query and update in this class runs against this DataSource.
     */
    private DataSource ds;
    private TransactionTemplate transactionTemplate;

    /**
     * Returns this same instance, so a repeated call replaces the DataSource and template for
     * every later call on the object.
     */
    public RuntimeInfoOperator getInstance(DataSource ds, TransactionTemplate transactionTemplate) {
        this.ds = ds;
        this.transactionTemplate = transactionTemplate;
        return this;
    }


    @Override
    public void serviceStatusToZero() {
        // Starting from an empty list means a failed query is only logged, and the transaction
        // below then runs with nothing to update.
        List<Map<String, Object>> serviceRecordQuerys = new ArrayList<>();
        try {
            serviceRecordQuerys = JdbcUtils.query(ds, serviceRecordQuerySqlAll, new Object[0]);
        } catch (Exception e) {
            log.error("serviceStatusToZero-查询服务执行记录异常", e);
        }
        List<Map<String, Object>> finalServiceRecordQuerys = serviceRecordQuerys;
        // The read happens before and outside the transaction; only the zeroing updates run inside
        // it.
        transactionTemplate.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                try {
                    //获取现在的时间
                    Date d = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String dateNowStr = sdf.format(d);
                    //更新lastModified不是今天的记录
                    for (Map<String, Object> serviceRecordQuery : finalServiceRecordQuerys) {
                        // lastModified is compared as text against today's yyyy-MM-dd string. A
                        // row already stamped today is skipped, so a second call on the same day
                        // writes nothing.
                        String lastModified = (String) serviceRecordQuery.get("lastModified");
                        //todaySuccessCount、todayExecuteCount和todayExceptionCount置零
                        if (!dateNowStr.equals(lastModified)) {
                            // Parameters follow the zeroing SQL order: the three today counts set
                            // to 0, lastModified set to today, then the row's interfaceName and
                            // serviceName. Lifetime counts and VERSION are left unchanged.
                            Object[] obj = new Object[]{0,
                                    0,
                                    0,
                                    dateNowStr,
                                    serviceRecordQuery.get("interfaceName"),
                                    serviceRecordQuery.get("serviceName")
                            };
                            JdbcUtils.update(ds, serviceRecordStatusToZeroUpdSql, obj, true);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a non-String lastModified failing the cast, marks the
                    // whole transaction rollback-only and is logged rather than rethrown.
                    status.setRollbackOnly();
                    log.error("服务状态归零异常", e);
                }
            }
        });

        log.info("服务状态归零结束!");

    }


    /**
     * 从数据库获取服务的运行时信息
     *
     * @param dumpServiceInfo 服务的信息
     */
    @Override
    public void initInterfaceStatusInfo(Map<String, Map> dumpServiceInfo) {
        List<Map<String, Object>> dbServiceInfo = new ArrayList<>();
        try {
            dbServiceInfo = JdbcUtils.query(ds, serviceRecordQuerySqlAll, new Object[0]);
        } catch (Exception e) {
            log.error("查询服务执行记录异常", e);
        }
        // The target map is emptied even when the query failed, and in that case it stays empty
        // afterwards.
        dumpServiceInfo.clear();
        for (Map<String, Object> dbService : dbServiceInfo) {
            Map<String, Object> map2 = dumpServiceInfo.get(dbService.get("interfaceName").toString());
            if (map2 == null) {
                map2 = new HashMap<>();
            }
            // Rows with the same interfaceName share one inner map, so every service per interface remains.
            map2.put(dbService.get("serviceName").toString(), dbService);
            // Result shape is interfaceName to serviceName to the raw row map, the shape
            // interfaceCacheHandle reads its counts from.
            dumpServiceInfo.put(dbService.get("interfaceName").toString(), map2);
        }
    }

    /**
     * 获取服务的状态信息
     *
     * @param serviceInfo     服务的信息
     * @param dumpServiceInfo 服务的生命周期的信息
     */
    @Override
    public List findInterfaceStatusInfo(Map<String, Map> serviceInfo, Map<String, Map> dumpServiceInfo) {
        //数据库的执行数据归零
        serviceStatusToZero();
        // Daily counters in the table are zeroed first; the merge then uses the caller's
        // dumpServiceInfo as passed, with isReset false.
        List info = new ArrayList();
        //将运行时数据与存储层数据合并
        Map<String, Map> dbServiceInfo1 = runtimeInfoDBHandle(serviceInfo, dumpServiceInfo,false);

        //将list提取出对应的数据
        for (String interfaceName : dbServiceInfo1.keySet()) {
            // Each interface/service pair becomes one flat map holding both names and the six
            // counts. For example, an interface with services s1 and s2 yields two list entries.
            Map<String, Map> map2 = dbServiceInfo1.get(interfaceName);
            for (String serviceName : map2.keySet()) {
                Map<String, Object> map1 = new HashMap<>();
                Map map3 = map2.get(serviceName);
                map1.put("interfaceName", interfaceName);
                map1.put("serviceName", serviceName);
                // Count values keep whatever type the merge produced: Long sums where both sides
                // had the interface, otherwise the source objects taken from row maps or file
                // data.
                map1.put("executeCount", map3.get("executeCount"));
                map1.put("successCount", map3.get("successCount"));
                map1.put("exceptionCount", map3.get("exceptionCount"));
                map1.put("todayExecuteCount", map3.get("todayExecuteCount"));
                map1.put("todaySuccessCount", map3.get("todaySuccessCount"));
                map1.put("todayExceptionCount", map3.get("todayExceptionCount"));
                info.add(map1);
            }
        }
        return info;
    }

    @Override
    public void saveAndResetServiceInfo(Map<String, Map> serviceInfo, Map<String, Map> dumpServiceInfo, String iName) {

        //对serviceInfo进行副本拷贝.避免更改之后对serviceInfo的值造成影响,导致无法对其进行更改
        Map<String, Map> cloneServiceInfo = (Map) ReflectUtil.duplicateObject(serviceInfo);

        //合并本地文件与运行时的数据
        Map<String, Map> sf = mergeRuntimInfoLocalFileData(serviceInfo, iName, true);

        // 将数据保存至数据库,失败时重试
        boolean iscallback = false;
        int count = 0;
        // The loop makes at most six attempts and ends early on the first true result. A false
        // result waits 10 seconds before the next try, while an exception, including an
        // interrupted sleep, is logged and retried at once.
        while (!iscallback && count < 6) {
            try {
                iscallback = saveServiceInfoToDB(sf);
                if (iscallback) {
                    break;
                } else {
                    Thread.sleep(10000);
                    count += 1;
                }
            } catch (Exception e) {
                log.error("保存服务执行数据至数据库出现异常", e);
                count += 1;
            }
        }
        // The in-memory table copy is reloaded whether or not the save succeeded, so it reflects
        // whatever the table now holds.
        initInterfaceStatusInfo(dumpServiceInfo);
        if (iscallback) {
            try {
                // The local file is cleared only after a successful save; after six failed
                // attempts it is not cleared.
                clearLocalData();
            } catch (Exception e) {
                log.error("清除文件服务执行记录异常", e);
            }
        } else {
            serviceInfo = cloneServiceInfo;
        }

    }

    /**
     * Writes the merged map inside one transaction. Returns true when every row is written, and
     * false after any exception, with all of this pass's writes marked for rollback.
     */
    private boolean saveServiceInfoToDB(Map<String, Map> sf) {
        boolean res = transactionTemplate.execute(new TransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) {

                try {
                    //查询数据库服务执行记录
                    List<Map<String, Object>> queryInfos = JdbcUtils.query(ds, serviceRecordQuerySqlAll, new Object[0]);
                    // Indexes existing rows by interfaceName concatenated with serviceName, the
                    // same key built below for each lookup.
                    Map<String, Map<String, Object>> nm = listToMap(queryInfos);


                    for (String interfaceName : sf.keySet()) {
                        Map<String, Map> sf1 = sf.get(interfaceName);
                        for (String serviceName : sf1.keySet()) {
                            Map map = sf1.get(serviceName);

                            //若为空,则新增添
                            if (nm.get(interfaceName + serviceName) == null) {

                                // A pair with no row is inserted with the map's counts, even when
                                // they are zero, and with VERSION starting at 0.
                                Object[] obj = new Object[]{interfaceName, serviceName,
                                        map.get("todaySuccessCount"),
                                        map.get("todayExecuteCount"),
                                        map.get("todayExceptionCount"),
                                        map.get("successCount"),
                                        map.get("executeCount"),
                                        map.get("exceptionCount"),
                                        map.get("lastModified"),
                                        0
                                };
                                JdbcUtils.update(ds, serviceRecordInsertSql, obj, true);

                            } else {
                                // Counts are parsed from their string form, so a missing count,
                                // rendered as null, throws NumberFormatException and the whole
                                // save returns false.
                                int todayexecutecount = Integer.parseInt(String.valueOf(map.get("todayExecuteCount")));
                                //若todayExecuteCount为0,则直接进入下一轮循环
                                if (todayexecutecount == 0) {
                                    continue;
                                }

                                Map<String, Object> queryInfo = nm.get(interfaceName + serviceName);

                                // Stored and pending counts are added as ints; for example, stored
                                // todayExecuteCount 5 plus pending 2 writes 7. The row's version
                                // as read is bound to the WHERE clause.
                                Object[] obj = new Object[]{
                                        Integer.parseInt(String.valueOf(queryInfo.get("todaySuccessCount"))) + Integer.parseInt(String.valueOf(map.get("todaySuccessCount"))),
                                        Integer.parseInt(String.valueOf(queryInfo.get("todayExecuteCount"))) + Integer.parseInt(String.valueOf(map.get("todayExecuteCount"))),
                                        Integer.parseInt(String.valueOf(queryInfo.get("todayExceptionCount"))) + Integer.parseInt(String.valueOf(map.get("todayExceptionCount"))),
                                        Integer.parseInt(String.valueOf(queryInfo.get("successCount"))) + Integer.parseInt(String.valueOf(map.get("successCount"))),
                                        Integer.parseInt(String.valueOf(queryInfo.get("executeCount"))) + Integer.parseInt(String.valueOf(map.get("executeCount"))),
                                        Integer.parseInt(String.valueOf(queryInfo.get("exceptionCount"))) + Integer.parseInt(String.valueOf(map.get("exceptionCount"))),
                                        map.get("lastModified"),
                                        interfaceName,
                                        serviceName,
                                        queryInfo.get("version")
                                };
                                int rs = JdbcUtils.update(ds, serviceRecordUpdSql, obj, true);
                                // Zero updated rows means the version no longer matched, so the
                                // row changed after it was read. Throwing sends control to the
                                // catch, which marks rollback and returns false, and the caller
                                // retries.
                                if (rs == 0) {
                                    throw new RuntimeException("接口[" + interfaceName + "]下服务[" + serviceName + "]运行记录已经被更新!");
                                }
                            }
                        }
                    }
                    return true;
                } catch (Exception e) {
                    log.error("服务执行记录保存异常", e);
                    status.setRollbackOnly();
                }

                return false;
            }
        });
        return res;
    }

    private Map<String, Map<String, Object>> listToMap(List<Map<String, Object>> lm) {
        Map<String, Map<String, Object>> nm = new HashMap<>();
        for (Map<String, Object> m : lm) {
            // A later row with the same concatenated key replaces the earlier one; the empty
            // string forces string concatenation whatever the two value types are.
            nm.put(m.get("interfaceName") + "" + m.get("serviceName"), m);
        }
        return nm;

    }

}
