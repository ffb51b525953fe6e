/*
 * Prepares the runtime once the Spring context is up. It takes the workspace and log roots from
 * system properties and requires a file ending in lic in the workspace, whose content is published
 * as a system property before the license is parsed. It then loads integration contexts, timing
 * tasks and cache config: directly in server mode, or on a retry thread after config sync in
 * client mode. It also backfills the Lucene runtime-log index for the previous seven days on a
 * background thread and initialises service status and warning config. Finally it starts a
 * 30-second timer that records exceeding-times warnings and installs a default HTTPS socket
 * factory.
 */
package com.vellelia.dee.integration;

import com.vellelia.dee.integration.classloader.DeeClassLoaderHelper;
import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.integration.configfilesync.SyncRealization;
import com.vellelia.dee.integration.extobject.DeeObjectInputStream;
import com.vellelia.dee.integration.monitor.extobject.WarningInfoSynList;
import com.vellelia.dee.integration.monitor.manage.ServiceRecordInformationManage;
import com.vellelia.dee.integration.monitor.manage.ServiceRuntimeInfoManage;
import com.vellelia.dee.integration.monitor.manage.exceedingtimes.ExceedingTimesCount;
import com.vellelia.dee.integration.timingtask.TimingTaskContextManage;
import com.vellelia.dee.integration.web.interfaceStatusLog.IndexlogOperator;
import com.vellelia.dee.lic.parse.LicUtils;
import com.vellelia.dee.lucene.LuceneUtils;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.WorkConfigFileRead;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Spring runs this runner after any CommandLineRunner with a lower order value.
 */
@Component
@Order(value = 999)
public class IntegrationRuntimeInit implements CommandLineRunner {

    @Autowired
    private TimingTaskContextManage ttcm;

    @Autowired
    private IntegrationContextManage mcmNew;

    @Autowired
    private IDeployDataAccess deployDataAccess;

    /**
     * Decides whether this node is a sync client and performs the client-side config update.
     */
    @Autowired
    private SyncRealization sr;

    @Autowired
    private ServiceRuntimeInfoManage serviceRuntimeInfoManage;

    @Autowired
    private ServiceRecordInformationManage serviceRecordInformationManage;

    protected final static Log logger = LogFactory.getLog(IntegrationRuntimeInit.class);

    /**
     * Order matters here: the license is read and parsed before anything else. In client mode
     * contexts are loaded only by the sync thread, so the server-side load below stays behind the
     * !isClient guard and runs only once.
     */
    @Override
    public void run(String... args) throws Exception {

        // Both roots come from system properties, such as those DeeAutoConfiguration derives from
        // configuration by turning underscores into dots.
        String bokeDeeWorkSpaceRoot =  System.getProperty("bokedee.workspace.config-root");
        String bokeDeeLogRoot =  System.getProperty("bokedee.common.config-logroot");
        // Only one trailing slash is stripped, e.g. /data/dee/ becomes /data/dee.
        if(bokeDeeWorkSpaceRoot.endsWith("/")){
            bokeDeeWorkSpaceRoot = bokeDeeWorkSpaceRoot.substring(0,bokeDeeWorkSpaceRoot.length()-1);
        }

        // The log root is optional; when it is absent or empty, the logs directory of
        // DeeDeployWork is not set here.
        if (bokeDeeLogRoot!= null && !"".equals(bokeDeeLogRoot)) {
            if(bokeDeeLogRoot.endsWith("/")){
                bokeDeeLogRoot = bokeDeeLogRoot.substring(0,bokeDeeLogRoot.length()-1);
            }
            DeeDeployWork.getInstance().setLogsDir(bokeDeeLogRoot);
        }

        DeeDeployWork.getInstance().setWorkDir(bokeDeeWorkSpaceRoot);

        WorkConfigFileRead wcfr = new WorkConfigFileRead(DeeDeployWork.getInstance().getWorkDir());

        File workDirFile = wcfr.readFileByPath(DeeDeployWork.getInstance().getWorkDir());

        File[] workDirSubFiles = workDirFile.listFiles();

        String fileLic = null;

        if(workDirSubFiles != null && workDirSubFiles.length > 0){
            for(File workDirSubFile: workDirSubFiles) {
                // The first entry whose name ends in lic is taken, and the loop stops there.
                // listFiles gives no defined order, so when several such files exist, which one is
                // read is not fixed. The test also matches names with no dot before lic.
                if(workDirSubFile.getName().endsWith("lic")){
                    fileLic = FileReadUtil.readContent(workDirSubFile);
                    break;
                }
            }
        }

        // Without a license, startup stops here, before any context, task or timer is set up.
        if(fileLic == null){
            throw new RuntimeException("lic file not found!");
        }else{
            // The license text is published as a system property before the two LicUtils calls
            // below, and those calls run in this order.
            System.setProperty("BokeDee_Lic_Info",fileLic);
        }

        LicUtils.licInfo();
        LicUtils.parsedLicInfo();

        //是否客户端
        boolean isClient = sr.getSyncClientMethod().isClient();

        // In client mode, setupSync is retried every 10 seconds until it returns true, on its own
        // thread so startup goes on. Only an exception outside setupSync, such as an interrupted
        // sleep, ends the loop, and it is logged.
        if (isClient) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        while (!setupSync()) {
                            Thread.sleep(10000);
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }).start();
        }

        // Root directory and xml extension are set before the server-side loadIntegrationContext
        // call below.
        mcmNew.setConfigFileRoot(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
        mcmNew.setFileExt("xml");
        // Returns at once; the index backfill runs on its own thread.
        loadRuntimeExceptionLogToIndex();

        // Server mode loads synchronously, in the same order that setupSync uses after a
        // successful update.
        if (!isClient) {
            mcmNew.loadIntegrationContext();
            ttcm.loadIntegrationTimingTask();
            loadCacheConfig();
        }

        DeeClassLoaderHelper.getClassLoader();

        // Seeds the interface status records from serviceRuntimeInfoManage.getDbServiceInfo(),
        // then sets every service status to zero.
        serviceRecordInformationManage.obtainEarlyServiceInformation().initInterfaceStatusInfo(serviceRuntimeInfoManage.getDbServiceInfo());

        serviceRecordInformationManage.obtainEarlyServiceInformation().serviceStatusToZero();

        //获取系统配置中的告警配置
        Map sm =  deployDataAccess.getSystemConfigMap();

        // The warning config is replaced only when the system config has a warningInfo entry;
        // otherwise it is left as it is.
        if(sm != null && sm.get("warningInfo")!=null){
            serviceRuntimeInfoManage.setWarningConfig((Map) sm.get("warningInfo"));
        }


        this.setupExceedingTimesCheck();

        //设置默认SSL工厂
        this.setDefaultSSLSocketFactory();

    }

    /**
     * Null key and trust managers make SSLContext use the JDK defaults, with a fresh SecureRandom.
     * The resulting factory becomes the default for every HttpsURLConnection created afterwards in
     * this JVM.
     */
    private void setDefaultSSLSocketFactory() throws Exception{

        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, null, new SecureRandom());
        SSLSocketFactory ssf = sslContext.getSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssf);
    }


    /**
     * 定时检查超次告警
     */
    private void setupExceedingTimesCheck() {
        // The generator and formatter are created once and shared by every timer run;
        // java.util.Timer runs its tasks on a single thread, so the formatter is never used by two
        // runs at once.
        UUIDHexGenerator uhg = new UUIDHexGenerator();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        java.util.Timer timer = new java.util.Timer();

        // The first run is immediate, then one every 30 seconds (1000*30 ms).
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // System config is read again on each run, so edits to the ExceedingTimes rules
                // take effect within one period.
                Map sm = deployDataAccess.getSystemConfigMap();

                if(sm != null && sm.get("warningInfo") != null && ((Map)sm.get("warningInfo")).get("ExceedingTimes") != null){
                    List<Map> lm = (List<Map>) ((Map)sm.get("warningInfo")).get("ExceedingTimes");
                    long ctimeMillis = System.currentTimeMillis();
                    for (Map m : lm){
                        String interfaceName = (String) m.get("interfaceName");
                        String serviceName = (String) m.get("serviceName");
                        // cycleTime must be an Integer. It selects the window: 0 gives a day
                        // (86,400,000 ms), 1 gives an hour (3,600,000 ms), and any other value
                        // gives a minute (60,000 ms).
                        int cycleTime = (int) m.get("cycleTime");

                        // Per-rule state is keyed by interfaceName+serviceName+"ExceedingTimes",
                        // e.g. interface A and service B give "ABExceedingTimes". That map has to
                        // be present in the warning config.
                        Map wcm = (Map) serviceRuntimeInfoManage.getWarningConfig().get(interfaceName+serviceName+"ExceedingTimes");
                        //初始化超次计数
                        if(wcm.get("ExceedingTimesCount") == null) {
                            long frequency = 0;
                            if(cycleTime == 0) {
                                frequency = 1000 * 60 * 60 * 24;
                            }else if (cycleTime == 1){
                                frequency = 1000 * 60 * 60;
                            }else{
                                frequency = 1000 * 60;
                            }
                            // The counter is created once per rule and cached in that map. It
                            // receives the window length, warningValue parsed as a long, and the
                            // time of this run; later runs reuse it.
                            ExceedingTimesCount etc = new ExceedingTimesCount(frequency,Long.valueOf(m.get("warningValue").toString()),ctimeMillis);
                            wcm.put("ExceedingTimesCount",etc);
                        }
                        //检查执行次数
                        if(!((ExceedingTimesCount)wcm.get("ExceedingTimesCount")).check()){
                            long now = System.currentTimeMillis();
                            Map wm = new HashMap();
                            wm.put("id",uhg.generate().toString());
                            wm.put("interfaceName".toLowerCase(),interfaceName);
                            wm.put("serviceName".toLowerCase(),serviceName);
                            wm.put("startTime".toLowerCase(),sdf.format(new Date(now)));
                            wm.put("startTime".toLowerCase()+"_original",now);
                            wm.put("warningType".toLowerCase(),"超次执行");
                            wm.put("warningValue".toLowerCase(),m.get("warningValue"));
                            // cycleTime is stored as a label: 每天 for 0, 每小时 for 1, 每分钟 for
                            // anything else.
                            wm.put("cycleTime".toLowerCase(),cycleTime == 0 ? "每天" : (cycleTime == 1 ? "每小时" : "每分钟"));
                            wm.put("lastcount",((ExceedingTimesCount)wcm.get("ExceedingTimesCount")).getLastCount());
                            wm.put("lasttimemillis",sdf.format(new Date(((ExceedingTimesCount)wcm.get("ExceedingTimesCount")).getLastTimeMillis())));
                            wm.put("timemillis",sdf.format(new Date(((ExceedingTimesCount)wcm.get("ExceedingTimesCount")).getTimeMillis())));
                            if(serviceRuntimeInfoManage.getWarningInfo().get("ExceedingTimes")==null){
                                // The ExceedingTimes list is created on the first warning and
                                // wrapped in WarningInfoSynList.
                                serviceRuntimeInfoManage.getWarningInfo().put("ExceedingTimes",new WarningInfoSynList(new ArrayList<Map>()));
                            }
                            ((List<Map>)serviceRuntimeInfoManage.getWarningInfo().get("ExceedingTimes")).add(wm);
                        }
                    }
                }
            }
        }, 0, 1000*30);

    }


    /**
     * Collects each of the previous seven days (as yyyyMMdd) that has no document in the
     * runtime-log index, then indexes the log files from those days.
     */
    private void loadRuntimeExceptionLogToIndex(){
        // 异步将最近七天未建索引的运行日志导入索引库
        new Thread(new Runnable() {
            @Override
            public void run() {

                String indexPath = DeployConstant.RUNTIME_LOG_LUCENE_INDEX_PATH;

                File file = new File(indexPath);
                // Stops without importing if the index directory is missing, or if it has no
                // segments.gen file, i.e. the index was never initialised.
                if (!file.exists()) {
                    logger.info("索引库不存在，停止日志导入!");
                    return;
                }

                List<File> check = Stream.of(file.listFiles()).filter(f -> "segments.gen".equals(f.getName())).collect(Collectors.toList());

                if (check.size() ==0){
                    logger.info("索引库未初始化，停止日志导入!");
                    return;
                }

                List<String> list = new ArrayList<>();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                LuceneUtils read = null;
                try {
                    read = new LuceneUtils(indexPath);
                    read.beginReader();

                    // A fresh Calendar is used on each pass, so offsets do not add up: i=0 gives
                    // yesterday and i=6 gives seven days ago; today is never checked.
                    for (int i = 0; i < 7; i++) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, -(i+1));
                        String[] directInfoTitle = {"date"};
                        String s = sdf.format(calendar.getTime());
                        // A one-day range with limit 1 serves as a presence test; an empty result
                        // means nothing is indexed for that day yet.
                        List data = read.timeRangeSearch("date", s, s, directInfoTitle, 1);
                        if(data.size() == 0){
                            list.add(s);
                        }
                    }
                    getLogAndAddIndex(list);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    try {
                        read.closeReader();
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                }

            }
        }).start();

    }

    /**
     * Returns false instead of throwing so the client loop retries. Any failure in the update,
     * context, timing-task or cache step means all four are run again on the next attempt.
     */
    private boolean setupSync() {
        try {
            sr.getSyncClientMethod().setupUpdate();
            mcmNew.loadIntegrationContext();

            ttcm.loadIntegrationTimingTask();
            loadCacheConfig();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 加载映射与权限配置到缓存，并设置调试日志压缩属性
     */
    private void loadCacheConfig(){
        // Mapping lists and the permission settings are fetched first, then put into the shared
        // cache config map, which is changed in place.
        List servletMappingConfig = deployDataAccess.findPublicDeployList("ServletActionMapping.json");
        List webServiceMappingConfig = deployDataAccess.findPublicDeployList("WebServiceActionMapping.json");
        String permissionSettingsConfig = deployDataAccess.findPermissionSettings();

        Map cacheConfig = deployDataAccess.getCacheConfig();
        cacheConfig.put("servletMappingConfig",servletMappingConfig);
        cacheConfig.put("webServiceMappingConfig",webServiceMappingConfig);
        // The permission settings JSON string is parsed into a List before caching.
        cacheConfig.put("permissionSettingsConfig",JSONUtil.fromJson(permissionSettingsConfig,List.class));

        Map sm =   deployDataAccess.getSystemConfigMap();
        Object debugLogCompress = sm == null? null : sm.get("debugLogCompress");
        // debugLogCompress is "false" when the system config or the value is absent or empty;
        // otherwise the value is cast to String and stored as it is.
        System.setProperty("debugLogCompress",debugLogCompress==null || "".equals(debugLogCompress) ? "false" :(String) debugLogCompress);

    }



    /**
     * Walks the runtime-log tree laid out as interface/service/date/file. For each date directory
     * named in dates, it builds one index entry per log file.
     */
    private void getLogAndAddIndex(List dates) throws  Exception{

        String interfaceLogPath = DeployConstant.LOG_RUNTIMELOG_PATH;
        File runtimeLogFile = new File(interfaceLogPath);

        if (!runtimeLogFile.exists()) {
            return;
        }

        List<Map> indexData = new ArrayList();
        File[] interfaceFiles = runtimeLogFile.listFiles();
        for (File interfaceFile : interfaceFiles) {
            String interfaceName = interfaceFile.getName();
            if (interfaceFile.isDirectory()) {
                File[] serviceFiles = interfaceFile.listFiles();
                for (File serviceFile : serviceFiles) {
                    String serviceName = serviceFile.getName();

                    if (serviceFile.isDirectory()) {
                        File[] dateFiles = serviceFile.listFiles();
                        for (File dateFile : dateFiles) {
                            String date = dateFile.getName();

                            if(dates.contains(date)){
                                if (dateFile.isDirectory()) {
                                    File[] logs = dateFile.listFiles();
                                    for (File log : logs) {
                                        String fileName = log.getName();
                                        //截取时间
                                        String time = fileName.substring(8, 13);
                                        Map map = new HashMap();
                                        map.put("interfaceName",interfaceName);
                                        map.put("text",serviceName);
                                        map.put("date",date);
                                        map.put("time",time);
                                        map.put("fileName",fileName);
                                        // Each log is deserialized as a Map through
                                        // DeeObjectInputStream, bound to its interface and
                                        // service, and its origin_payload becomes payloadStr.
                                        // try-with-resources closes the stream.
                                        try (DeeObjectInputStream ois = new DeeObjectInputStream(interfaceName, serviceName,
                                                new FileInputStream(log))) {

                                            Map readObject = (Map)ois.readObject();
                                            map.put("payloadStr",readObject.get("origin_payload").toString());
                                        }
                                        indexData.add(map);
                                    }
                                }
                            }

                        }
                    }

                }
            }
        }

        // When nothing is collected, no index writer is opened.
        if(indexData.size() == 0){
            return;
        }

        String indexPath = DeployConstant.RUNTIME_LOG_LUCENE_INDEX_PATH;
        LuceneUtils luceneUtils = null;
        try {
            luceneUtils = new LuceneUtils(indexPath);
            // The writer is opened, the entries are added through IndexlogOperator, and the writer
            // is closed in finally. Errors are logged, not thrown.
            luceneUtils.beginWriter();
            IndexlogOperator.addIndexFromRuntimeLog(luceneUtils,indexData);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        finally {
            try {
                luceneUtils.closeWriter();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }


}
