/*
 * Probes local services over TCP or RMI to find interfaces that keep failing, and keeps service
 * execution counters and warning history in JSON record files. serviceStatusCheck walks every
 * running interface's services, picks a probe from each service's config map, and tracks
 * consecutive failures in that map's checkCount. The counter methods merge in-memory AtomicLong
 * counts into the execution record file through interfaceCacheHandle and compareAndSetHandle; the
 * reset path drains the counters so the same counts are never added twice. The warning methods
 * load the warning file into memory at start-up, then merge memory entries back by id when saving.
 */
package com.vellelia.dee.integration.monitor.util;

import com.vellelia.dee.integration.monitor.extobject.WarningInfoSynList;
import com.vellelia.dee.integration.rmi.RmiOutboundGateway;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.WorkConfigFileWrite;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

/**
 * 服务状态监测计数类
 *
 */
public class ServiceStatusCheckUtils {
    /**
     * 服务监测KEY
     */
    private static String CHECKKEY = "vellelia_dee_serviceCheck_test";
    /**
     * Static key sent as the probe payload by both the TCP and RMI checks; a healthy service
     * answers with this key followed by "_return".
     */
    protected static final Log logger = LogFactory.getLog(ServiceStatusCheckUtils.class);

    /**
     * 服务状态轮询检查
     *
     * @return 故障次数到达限定值的接口名
     */
    public static List<String> serviceStatusCheck(Map<String, FileSystemXmlApplicationContext> folderContextMap,
                                                  Map<String, Map> serviceInfo) {

        // Collects interfaces whose failing service has already reached the failure limit; a
        // service that passes resets its checkCount to 0.
        List<String> interfaces = new ArrayList<String>();
        for (String interfaceName : serviceInfo.keySet()) {
            if (folderContextMap.get(interfaceName).isRunning())//如果接口是未运行状态,则不检查
            {
                Map<String, Map> interfaceStatus = serviceInfo.get(interfaceName);
                for (String serviceName : interfaceStatus.keySet()) {
                    Map map = interfaceStatus.get(serviceName);
                    boolean isNormal = true;
                    // isPolling is compared as the string "true", so a Boolean true in the map
                    // still selects the non-polling probe.
                    if ("true".equals(map.get("isPolling"))) {
                        isNormal = checkPollingService(interfaceName, serviceName, map, folderContextMap);
                    } else {
                        isNormal = checkNoPollingService(map);
                    }
                    if (!isNormal) {
                        // Starting from 0, failing checks raise checkCount to 1, 2 and then 3, so
                        // the interface is reported on the fourth failure in a row. The break
                        // skips the interface's remaining services this round and leaves this
                        // service's checkCount at 3, so it is reported again every round until a
                        // check passes.
                        if ((Integer) map.get("checkCount") == 3) {//连续3次检查异常才视为接口故障
                            logger.info("[" + interfaceName + "]接口故障到达限定值");
                            interfaces.add(interfaceName);
                            break;
                        }
                    }
                    map.put("isNormal", isNormal);
                    // A pass clears the streak; a failure below the limit adds one, e.g. 2 becomes
                    // 3.
                    map.put("checkCount", isNormal ? 0 : (Integer) map.get("checkCount") + 1);
                }
            }
        }
        return interfaces;
    }

    /**
     * 非轮询方式检查: 无requestChannel时走tcp, 否则走rmi
     *
     * @param map
     * @return
     */
    private static boolean checkNoPollingService(Map map) {
        Object requestChannel = map.get("requestChannel");
        boolean isNormal;
        // The port is parsed from toString, so the config may hold it as a number or as a string.
        int port = Integer.valueOf(map.get("port").toString());
        // No requestChannel means the service is probed on its TCP port with the configured
        // delimiter; otherwise the named RMI gateway is called. delimiter is cast straight to int,
        // so it must be stored as an Integer.
        isNormal = requestChannel == null
                ? tcpServiceStatusCheck(port, (int) map.get("delimiter"))
                : rmiServiceStatusCheck((String) requestChannel);
        return isNormal;
    }

    /**
     * 主动轮询方式检查
     *
     * @param map
     * @return
     */
    private static boolean checkPollingService(String interfaceName, String serviceName, Map map,
                                               Map<String, FileSystemXmlApplicationContext> folderContextMap) {
    	return true;
    }

    /**
     * rmi-----提供服务监测
     *
     * @param requestChannel
     * @return
     */
    public static boolean rmiServiceStatusCheck(String requestChannel) {
        RmiOutboundGateway gateway;
        Object payload = null;
        try {
            gateway = new RmiOutboundGateway("rmi://localhost:" + System.getProperty("rmi_port") + "/"
                    + "com.vellelia.dee.integration.rmiGateway." + requestChannel);
            Message<String> msg = MessageBuilder.withPayload(CHECKKEY).build();
            payload = ((Message) gateway.handleRequestMessage(msg)).getPayload();
        } catch (Exception e) {
            return false;
        }
        // Only an exact string payload match counts as healthy; a null payload or any other value
        // gives false.
        return "vellelia_dee_serviceCheck_test_return".equals(payload);
    }

    /**
     * tcp-----提供服务监测
     *
     * @param port
     * @return
     */
    public static boolean tcpServiceStatusCheck(int port, int delimiter) {
        String response = null;
        try (Socket socket = new Socket("127.0.0.1", port);
             OutputStream out = socket.getOutputStream();
             InputStream in = socket.getInputStream();
        ) {
            // Applies only to the reads below: a service that stays silent for 30 seconds causes a
            // SocketTimeoutException, which the IOException handler turns into false.
            socket.setSoTimeout(30000);

            // The delimiter is sent as one char, so with delimiter 10 the request is the key
            // followed by a newline.
            out.write((CHECKKEY + (char) delimiter).getBytes());
            byte[] data = new byte[1024];
            // Only one read of at most 1024 bytes is taken, so the whole reply must arrive in that
            // first chunk.
            int len = in.read(data);
            if (len > 0) {
                response = new String(data, 0, len, "UTF-8");
            }
        } catch (IOException e) {
            return false;
        }
        // The reply must match exactly, delimiter included: with delimiter 10 only
        // "vellelia_dee_serviceCheck_test_return" plus a newline passes, and a null response from
        // an empty read fails.
        return (CHECKKEY + "_return" + (char) delimiter).equals(response);
    }

    /**
     * Gives an empty map when the record file is missing or empty, so callers can always merge
     * into the result.
     */
    public static Map getServiceStatusFromFile() {
        File file = new File(DeployConstant.SERVICES_EXECUTE_RECORD_PATH);
        if (!file.exists()) {
            return new HashMap();
        }
        String res = FileReadUtil.readContent(file);
        return res.length() == 0 ? new HashMap() : JSONUtil.fromJsonToMap(res);
    }

    /**
     * 保存并重置全部接口执行记录
     *
     * @param serviceInfo
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void saveAndResetServiceInfo(Map<String, Map> serviceInfo, String iName) {

        Map<String, Map> sf = getServiceStatusFromFile();
        // A null iName stores every interface; otherwise only the named interface is stored, and
        // the other records in the file are kept as read.
        if (iName == null) {
            for (String interfaceName : serviceInfo.keySet()) {
                // isReset is true here, so each in-memory counter is swapped to 0 as its value is
                // added to the file totals; a later save then adds only what was counted since.
                sf.put(interfaceName, interfaceCacheHandle(sf, serviceInfo, interfaceName, true));
            }
        } else {
            sf.put(iName, interfaceCacheHandle(sf, serviceInfo, iName, true));
        }
        File file = new File(DeployConstant.SERVICES_EXECUTE_RECORD_PATH);
        if (!file.exists()) {
            try {
                FileUtils.createFile(file);
            } catch (IOException e) {
                throw new RuntimeException("接口运行状态转储写出异常!");
            }
        }
        // The whole merged map overwrites the file as formatted JSON.
        WorkConfigFileWrite.writeToFileOW(file, JavaFormatJson.formatJson(JSONUtil.toJson(sf)));
    }

    /**
     * 缓存处理方法
     *
     * @return 合并后的接口执行记录
     */
    public static Map interfaceCacheHandle(Map<String, Map> sf,
                                           Map<String, Map> serviceInfo, String interfaceName, boolean isReset) {
        // True only during the midnight hour; then the today* fields are written as 0 while the
        // running totals still gain the counts.
        boolean b = 0 == Calendar.getInstance().get(Calendar.HOUR_OF_DAY);//是否为0点
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateNowStr = sdf.format(d);
        Map map2 = serviceInfo.get(interfaceName);
        // For an existing record this is the map read from the file, so the else branch below
        // updates it in place and returns that same object.
        Map o = sf.get(interfaceName);
        // No record for the interface yet: each service's totals and today counts both start from
        // the current in-memory counter values.
        if (o == null) {
            o = new HashMap();
            for (String serviceName : (Set<String>) map2.keySet()) {
                Map map = (Map) map2.get(serviceName);
                Map<String, Object> s2 = new HashMap();
                // exec计数
                AtomicLong c1 = (AtomicLong) map.get("todayExecuteCount");
                long v1 = compareAndSetHandle(c1, 0, isReset);
                s2.put("executeCount", v1);
                s2.put("todayExecuteCount", b ? 0 : v1);
                // success计数
                AtomicLong c2 = (AtomicLong) map.get("todaySuccessCount");
                long v2 = compareAndSetHandle(c2, 0, isReset);
                s2.put("successCount", v2);
                s2.put("todaySuccessCount", b ? 0 : v2);
                // exception计数
                AtomicLong c3 = (AtomicLong) map.get("todayExceptionCount");
                long v3 = compareAndSetHandle(c3, 0, isReset);
                s2.put("exceptionCount", v3);
                s2.put("todayExceptionCount", b ? 0 : v3);
                s2.put("lastModified", dateNowStr);//设置文件时间标记
                o.put(serviceName, s2);
            }

        } else {
            for (String serviceName : (Set<String>) map2.keySet()) {
                Map map3 = (Map) map2.get(serviceName);
                Map map1 = (Map) o.get(serviceName);
                // A service added to a known interface gets a fresh record, built the same way as
                // for a new interface.
                if (map1 == null) {
                    Map<String, Object> s2 = new HashMap();
                    o.put(serviceName, s2);
                    // exec计数
                    AtomicLong c1 = (AtomicLong) map3.get("todayExecuteCount");
                    long v1 = compareAndSetHandle(c1, 0, isReset);
                    s2.put("executeCount", v1);
                    s2.put("todayExecuteCount", b ? 0 : v1);
                    // success计数
                    AtomicLong c2 = (AtomicLong) map3.get("todaySuccessCount");
                    long v2 = compareAndSetHandle(c2, 0, isReset);
                    s2.put("successCount", v2);
                    s2.put("todaySuccessCount", b ? 0 : v2);
                    // exception计数
                    AtomicLong c3 = (AtomicLong) map3.get("todayExceptionCount");
                    long v3 = compareAndSetHandle(c3, 0, isReset);
                    s2.put("exceptionCount", v3);
                    s2.put("todayExceptionCount", b ? 0 : v3);
                    s2.put("lastModified", dateNowStr);//设置文件时间标记
                } else {

                    // exec计数
                    AtomicLong c1 = (AtomicLong) map3.get("todayExecuteCount");
                    // Stored values go through toString because parsed JSON numbers may not be
                    // Long.
                    long f1 = Long.valueOf(map1.get("todayExecuteCount").toString());
                    long f4 = Long.valueOf(map1.get("executeCount").toString());
                    long v1 = compareAndSetHandle(c1, 0, isReset);
                    // Example: file todayExecuteCount 4 and executeCount 10, counter 3, not
                    // midnight, gives todayExecuteCount 7 and executeCount 13; during the midnight
                    // hour it gives 0 and 13.
                    map1.put("todayExecuteCount", b ? 0 : f1 + v1);
                    map1.put("executeCount", f4 + v1);

                    // success计数
                    AtomicLong c2 = (AtomicLong) map3.get("todaySuccessCount");
                    long f2 = Long.valueOf(map1.get("todaySuccessCount").toString());
                    long f5 = Long.valueOf(map1.get("successCount").toString());
                    long v2 = compareAndSetHandle(c2, 0, isReset);
                    map1.put("todaySuccessCount", b ? 0 : f2 + v2);
                    map1.put("successCount", f5 + v2);

                    // exception计数
                    AtomicLong c3 = (AtomicLong) map3.get("todayExceptionCount");
                    long f3 = Long.valueOf(map1.get("todayExceptionCount").toString());
                    long f6 = Long.valueOf(map1.get("exceptionCount").toString());
                    long v3 = compareAndSetHandle(c3, 0, isReset);
                    map1.put("todayExceptionCount", b ? 0 : f3 + v3);
                    map1.put("exceptionCount", f6 + v3);
                    // Stamping today's date stops serviceStatusToZero from clearing the today
                    // counts just merged.
                    map1.put("lastModified", dateNowStr);//设置文件时间标记
                }
            }
        }
        return o;
    }

    /**
     * 原子计数
     *
     * @param c      计数器
     * @param nv     设定值
     * @param isReSet 是否重置
     * @return 重置前的计数值
     */
    private static long compareAndSetHandle(AtomicLong c, long nv, boolean isReSet) {
        if (isReSet) {//状态转储
            // Retries until no other thread changes the counter between the read and the swap, so
            // increments made in that gap stay in the counter for the next save instead of being
            // lost.
            for (; ; ) {
                long l = c.longValue();
                boolean b = c.compareAndSet(l, nv);
                if (b) return l;
            }
        } else {
            // Read-only path used for display: the counter keeps its value, so its counts are
            // still added later by a reset save.
            return c.longValue();
        }
    }

    public static List findInterfaceStatusInfo(Map<String, Map> serviceInfo) {
        List info = new ArrayList();
        Map<String, Map> sf = getServiceStatusFromFile();
        for (String interfaceName : serviceInfo.keySet()) {
            // isReset is false and sf is never written back, so the counters are merged only into
            // this in-memory copy for reporting and are not consumed.
            sf.put(interfaceName, interfaceCacheHandle(sf, serviceInfo, interfaceName, false));
        }
        // Iterates the merged map, so interfaces that exist only in the file are reported too.
        for (String interfaceName : sf.keySet()) {
            Map<String, Map> map = sf.get(interfaceName);
            for (String serviceName : map.keySet()) {
                // Flattens the record into one row per interface and service, leaving out
                // lastModified.
                Map map1 = new HashMap();
                Map map2 = map.get(serviceName);
                map1.put("interfaceName", interfaceName);
                map1.put("serviceName", serviceName);
                map1.put("executeCount", map2.get("executeCount"));
                map1.put("successCount", map2.get("successCount"));
                map1.put("exceptionCount", map2.get("exceptionCount"));
                map1.put("todayExecuteCount", map2.get("todayExecuteCount"));
                map1.put("todaySuccessCount", map2.get("todaySuccessCount"));
                map1.put("todayExceptionCount", map2.get("todayExceptionCount"));
                info.add(map1);
            }
        }
        return info;
    }

    /**
     * 服务状态归零
     */
    public static void serviceStatusToZero() {
        // 在导入文件中同步归零数据
        File file = new File(DeployConstant.SERVICES_EXECUTE_RECORD_PATH);
        if (file.exists()) {
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dateNowStr = sdf.format(d);
            Map<String, Map> serviceStatusFromFile = getServiceStatusFromFile();
            for (String interfaceName : serviceStatusFromFile.keySet()) {
                Map<String, Map> serviceStatus = serviceStatusFromFile.get(interfaceName);
                for (String serviceName : serviceStatus.keySet()) {
                    Map map = serviceStatus.get(serviceName);
                    String lastModified = (String) map.get("lastModified");
                    // Only records stamped with an earlier date are cleared, so running this more
                    // than once a day does not wipe counts merged since the first run.
                    if (!dateNowStr.equals(lastModified)) {//每天零点清空当天统计数目
                        map.put("todayExceptionCount", 0);
                        map.put("todayExecuteCount", 0);
                        map.put("todaySuccessCount", 0);
                        map.put("lastModified", dateNowStr);
                    }
                }
            }
            // The file is rewritten even when no record changed.
            WorkConfigFileWrite.writeToFileOW(file, JavaFormatJson.formatJson(JSONUtil.toJson(serviceStatusFromFile)));
            logger.info("服务状态归零结束!");
        }
    }

    /**
     * 保存历史预警中的数据
     *
     * @param warningInfo
     */
    public static void saveWarningInfo(Map<String, List<Map>> warningInfo) {

        File file = new File(DeployConstant.WARNINGINFO_RECORD_PATH);
        if (!file.exists()) {
            try {
                FileUtils.createFile(file);
            } catch (IOException e) {
                throw new RuntimeException("接口运行状态转储写出异常!");
            }
        }
        // flag true moves the merged warning entries out of memory, so they are not merged again
        // on the next save.
        WorkConfigFileWrite.writeToFileOW(file, JavaFormatJson.formatJson(JSONUtil.toJson(getMergeWarningInfo(warningInfo, true))));
    }

    /**
     * 初始化历史预警信息
     *
     * @param warningInfo
     */
    public static void initWarningInfo(Map<String, List<Map>> warningInfo) {
        File file = new File(DeployConstant.WARNINGINFO_RECORD_PATH);
        if (file.exists()) {
            Map m = JSONUtil.fromJsonToMap(FileReadUtil.readContent(file));
            for (Object o : m.keySet()) {
                // Each stored type list is wrapped in WarningInfoSynList and replaces any list
                // already held in memory for that type.
                warningInfo.put((String) o, new WarningInfoSynList<>((List) m.get(o)));
            }
        }
    }

    public static Map<String, List<Map>> getMergeWarningInfo(Map<String, List<Map>> warningInfo, boolean flag) {
        File file = new File(DeployConstant.WARNINGINFO_RECORD_PATH);
        Map fm = null;
        if (file.exists()) {
            String fileStr = FileReadUtil.readContent(file);
            if (!"".equals(fileStr)) {
                // Each file list is wrapped the same way as in initWarningInfo so merged entries
                // can be appended to it.
                fm = JSONUtil.fromJsonToMap(FileReadUtil.readContent(file));
                for (Object o : fm.keySet()) {
                    fm.put((String) o, new WarningInfoSynList<>((List) fm.get(o)));
                }
            }
        }

        if (fm != null) {
            // Only these three warning types are merged; other types in memory are left out of the
            // result when the file has content.
            perparNeedSaveData(warningInfo, fm, flag, "OverSettingSize", "ExceedingTimes", "TimeOutOfSetting");
        } else {
            // With no file content the caller's own map is returned, so nothing is taken out of
            // memory whatever flag is.
            fm = warningInfo;
        }

        return fm;
    }

    private static Map getIdMap(List<Map> lm) {
        Map map = new HashMap();
        for (Map m : lm) {
            // Entries are keyed by their "id"; a later entry with the same id replaces an earlier
            // one.
            map.put(m.get("id"), m);
        }
        return map;
    }

    /**
     * 取出内存中指定类型的预警数据, flag为true时从内存中移除
     *
     * @param warningInfo
     * @param warningType
     * @return
     */
    private static List<Map> getMemoryData(Map<String, List<Map>> warningInfo, String warningType, boolean flag) {
        List<Map> lm = warningInfo.get(warningType);
        List<Map> nlm = new WarningInfoSynList<>(new ArrayList<>());
        // Walking from the end lets remove(i) run without shifting entries not yet visited; the
        // copy comes out reversed, e.g. [a, b, c] gives [c, b, a] and, with flag, leaves the
        // source empty.
        for (int i = lm.size() - 1; i >= 0; i--) {
            if (flag) {
                nlm.add(lm.remove(i));
            } else {
                nlm.add(lm.get(i));
            }
        }
        return nlm;
    }

    private static void perparNeedSaveData(Map<String, List<Map>> warningInfo, Map<String, List<Map>> fileWarningInfo, boolean flag, String... warningTypes) {
        for (String w : warningTypes) {
            // Both sides hold the type: memory entries whose id is not in the file are appended.
            // With flag, memory entries whose id is already in the file are also removed from
            // memory and not kept.
            if (warningInfo.get(w) != null && fileWarningInfo.get(w) != null) {
                Map fs = getIdMap(fileWarningInfo.get(w));
                Map ns = getIdMap(getMemoryData(warningInfo, w, flag));
                for (Object o : ns.keySet()) {
                    if (!fs.containsKey(o)) {
                        fileWarningInfo.get(w).add((Map) ns.get(o));
                    }
                }
            } else if (warningInfo.get(w) != null && fileWarningInfo.get(w) == null) {
                // Only memory holds the type, so its whole list is copied over; a type absent from
                // memory leaves the file data unchanged.
                fileWarningInfo.put(w, getMemoryData(warningInfo, w, flag));
            }
        }
    }
}
