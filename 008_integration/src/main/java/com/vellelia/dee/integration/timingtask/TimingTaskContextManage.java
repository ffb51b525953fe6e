/*
 * Builds, starts and stops timer-task Spring contexts, and reports which ones are running.
 * buildTimeTaskConfigAndStart fills a task's settings map with service names, a request channel
 * and, for cluster tasks, the shared datasource and trigger rows. It then writes an XML file to
 * the temp directory and passes its URL to startTimeTask, which creates a
 * FileSystemXmlApplicationContext and stores it in folderContextMap under the task id.
 * stopTimeTask closes and removes that entry, and the list-taking loadIntegrationTimingTask reads
 * the map to mark tasks as running. The no-argument loadIntegrationTimingTask replays stored tasks
 * at startup and schedules a config backup by cron, while getTimingtaskSql and getDumpTaskSql
 * probe a datasource for required tables and return a create script when they are missing.
 */
package com.vellelia.dee.integration.timingtask;

import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.web.configsBuild.GenerateAndCreateBokeDeeConfig;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.ProcessCheck;
import com.vellelia.himalaya.util.TextFileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.util.ResourceUtils;

@Component
public class TimingTaskContextManage {
    protected transient Log logger = LogFactory.getLog(getClass());

    @Autowired
    private IDeployDataAccess deployDataAccess;
    @Autowired
    private GenerateAndCreateBokeDeeConfig gacbd;
    @Autowired
    private ICoreDataAccess coreDataAccess;
    @Autowired
    private IntegrationContextManage integrationContextManage;

    @Autowired
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;

    /**
     * Because the method is static, Spring can call it to build the scheduler without first
     * creating this component, and the result is then injected into the field above.
     */
    @Bean
    public static ThreadPoolTaskScheduler threadPoolTaskScheduler(){
        return new ThreadPoolTaskScheduler();
    }

    /**
     * Handle of the backup job scheduled at the end of loadIntegrationTimingTask(), kept so other
     * code can reach it through getFuture and setFuture.
     */
    private ScheduledFuture<?> future;

    /**
     * Maps a task id to its live context. An entry exists only while the task's context is open,
     * so presence is used as the running flag.
     */
    private Map<String, FileSystemXmlApplicationContext> folderContextMap = new HashMap<>();

    /**
     * Existence probe: the query fails when BOKEDEE_JOB_DETAILS is missing, and that failure sends
     * getTimingtaskSql into its create-script branch.
     */
    private final String selectSql = "select 1 from BOKEDEE" + "_JOB_DETAILS";
    /**
     * Listing five tables in one FROM makes the query fail if any of them is missing, so a single
     * probe covers all of them.
     */
    private final String dumpSelectSql = "select count(1) from BOKEDEE_RUNTIMEEXCEPTIONLOG,BOKEDEE_SERVICESEXECUTERECORD,BOKEDEE_WARNING_INFO,BOKEDEE_TASK_LOCK,BOKEDEE_TASK_TIME";
    /**
     * The sched_name placeholder is bound to the task's taskname in both update statements.
     */
    private final String update_bokedee_simple_triggers_sql = "update BOKEDEE_SIMPLE_TRIGGERS set repeat_interval = ? where sched_name = ?";
    private final String update_bokedee_cron_triggers_sql = "update BOKEDEE_CRON_TRIGGERS set cron_expression = ? where sched_name = ?";

    /**
     * Returns true on success and otherwise throws, so callers never see false. The map is mutated
     * in place with lookup results and datasource settings.
     */
    public boolean buildTimeTaskConfigAndStart(Map<String, String> config) throws Exception {
        // 获取对应的集成目录和服务名
        String interfaceName = null;
        // 获取系统临时目录路径
        String property = System.getProperty("java.io.tmpdir");
        // Boolean.valueOf yields true only for "true" in any case, so a missing flag that the
        // loader turned into the text "null" counts as a non-system task.
        Boolean isSystem = Boolean.valueOf(config.get("isSystem"));
        // 声明加载XML文件路径  取系统临时文件加载路径+时间任务ID与任务类型组成的字符串作为文件名，格式：id_type.xml
        String url = property + "/" + config.get("id") + "_" + config.get("jobtype") + ".xml";
        if (!isSystem) {
            interfaceName = (String) deployDataAccess.findIntercaceById(config.get("interfaceId")).get("text");
            String serviceName = (String) deployDataAccess.findServiceMap(interfaceName, config.get("serviceId")).get("text");
            List normalList = (List) deployDataAccess.findServiceMessageProcessor(config.get("interfaceId"), config.get("serviceId")).get("normal");
            Object smallType = null;
            // The first processor whose smallType is VM or Http supplies requestChannel. If none
            // matches, the key is never set.
            for (int i = 0; i < normalList.size(); i++) {
                smallType = ((Map) normalList.get(i)).get("smallType");
                if ("VM".equals(smallType) || "Http".equals(smallType)) {
                    config.put("requestChannel", (String) ((Map) normalList.get(i)).get("request_channel"));
                    break;
                }
            }
            // 取对应的项目名和服务名，取ID作为任务id
            config.put("interfaceName", interfaceName);
            config.put("serviceName", serviceName);
            config.put("timingTaskId", config.get("id"));
            if ("true".equals(config.get("cluster"))) {
                // 获取系统配置中的定时任务数据源
                Map systemConfig = deployDataAccess.getSystemConfigMap();
                Map dataSourceMap = null;
                // The cluster branch throws unless timingtaskDatasouceId is present and non-empty,
                // and also throws when the job tables were not created in that datasource.
                if (systemConfig != null && systemConfig.containsKey("timingtaskDatasouceId") && !((String) systemConfig.get("timingtaskDatasouceId")).isEmpty()) {
                    String timingtaskdsid = (String) systemConfig.get("timingtaskDatasouceId");
                    if (!ProcessCheck.checkTableExist(deployDataAccess, timingtaskdsid, "BOKEDEE_JOB_DETAILS")) {
                        throw new RuntimeException("[其他信息] -> [系统信息] -> [定时任务数据源] 配置了数据源，但是没有执行建表语句");
                    }
                    // 根据数据源ID取对应的数据源节点
                    dataSourceMap = deployDataAccess.findAllPublicDeployMap("DataSource.json", timingtaskdsid);
                } else throw new RuntimeException("[其他信息] -> [系统信息] -> [定时任务数据源] 没有配置");
                // Copying the datasource entries into config can overwrite "id", so the next line
                // restores it from timingTaskId, which was saved earlier.
                config.putAll(dataSourceMap);
                config.put("id",config.get("timingTaskId"));
                // The trigger row is changed directly in the shared database, so other cluster
                // nodes reading the same row see the new schedule.
                try (Connection connection = DriverManager.getConnection((String) dataSourceMap.get("url"), (String) dataSourceMap.get("username"), (String) dataSourceMap.get("password"))) {
                    // 根据任务类型，使用对应的修改语句进行更新
                    if ("true".equals(config.get("tasktype"))) {
                        // 循环
                        // SIMPLE
                        try (PreparedStatement ps = connection.prepareStatement(update_bokedee_simple_triggers_sql)) {
                            ps.setLong(1, Long.valueOf(config.get("intervaltime")));
                            ps.setString(2, config.get("taskname"));
                            ps.executeUpdate();
                        }
                    } else {
                        // 周期
                        // CRON
                        try (PreparedStatement ps = connection.prepareStatement(update_bokedee_cron_triggers_sql)) {
                            ps.setString(1, config.get("cron"));
                            ps.setString(2, config.get("taskname"));
                            ps.executeUpdate();
                        }
                    }
                }
            }
        }
        // 根据配置生成定时任务配置文件，并根据定时任务ID保存到临时文件夹中
        String timetask = gacbd.buildXmlSection("定时任务", config, !isSystem ? "TimeTask" : "SystemTimeTask_" + config.get("jobtype"));
        boolean creatTimeTaskConfigFile = gacbd.createTimeTaskConfigFile(url, timetask);
        if (!creatTimeTaskConfigFile) {
            throw new RuntimeException("定时任务运行文件创建失败");
        }
        // 启动定时任务
        boolean start = startTimeTask(interfaceName, ResourceUtils.getURL(url).toExternalForm(), config.get("id"));
        if (!start) {
            throw new RuntimeException("定时任务启动失败");
        }
        return true;
    }

    /**
     * Returns false only when the new context fails to load. A missing service throws instead.
     */
    public boolean startTimeTask(String interfaceName, String url, String id) throws IOException {
        if (interfaceName != null) {
            // A user task depends on its integration's context, which must already be registered.
            // If that context is registered but stopped, it is started first.
            FileSystemXmlApplicationContext serviceContext = (FileSystemXmlApplicationContext) integrationContextManage.getFolderContextMap().get(interfaceName);
            if (serviceContext == null) {
                throw new RuntimeException("对应服务未加载");
            }
            if (!serviceContext.isRunning()) {
                integrationContextManage.start(interfaceName);
            }
        }
        String[] configUrl = {url};
        FileSystemXmlApplicationContext fc = null;
        try {
            // The true flag refreshes the context at once, so bean errors in the XML surface here
            // rather than later.
            fc = new FileSystemXmlApplicationContext(configUrl, true);
        } catch (Throwable e) {
            Throwable rootCause = e;
            // Walks to the innermost cause so the log shows the underlying error instead of
            // Spring's wrapper exceptions.
            while (rootCause.getCause() != null) {
                rootCause = rootCause.getCause();
            }
            logger.error(rootCause.getMessage(), rootCause);
            return false;
        }
        // The old context with the same id is closed only after the new one has loaded, so a
        // failed reload leaves the previous task running.
        if (folderContextMap.get(id) != null) {
            stopTimeTask(id);
        }
        folderContextMap.put(id, fc);
        return true;
    }

    /**
     * An unknown id counts as already stopped and returns true. The entry is removed only after
     * close succeeds.
     */
    public boolean stopTimeTask(String TimeTaskId) {
        try {
            FileSystemXmlApplicationContext fc = folderContextMap.get(TimeTaskId);
            if (fc == null)
                return true;
            fc.close();
            folderContextMap.remove(TimeTaskId);
            return true;
        } catch (Exception e) {
            // Any failure while closing is rethrown with only the task id in the message, and the
            // entry stays in the map.
            throw new RuntimeException("关闭定时任务" + TimeTaskId + "失败");
        }
    }

    /**
     * Writes "mode" into each passed map, true when a context is open for its id, and returns the
     * same list object.
     */
    public List<Map> loadIntegrationTimingTask(List<Map> integrationList) {
        for (int i = 0; i < integrationList.size(); i++) {
            boolean status = false;
            String id = (String) integrationList.get(i).get("id");
            if (folderContextMap.get(id) != null) {
                status = true;
            }
            integrationList.get(i).put("mode", status);
        }
        return integrationList;
    }

    public ThreadPoolTaskScheduler getThreadPoolTaskScheduler() {
        return threadPoolTaskScheduler;
    }

    public void setThreadPoolTaskScheduler(ThreadPoolTaskScheduler threadPoolTaskScheduler) {
        this.threadPoolTaskScheduler = threadPoolTaskScheduler;
    }

    public ScheduledFuture<?> getFuture() {
        return future;
    }

    public void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }

    public void loadIntegrationTimingTask() {
        List<Map> mapList = this.deployDataAccess.findTimingTaskJsonNoInterfaceName();
        List<Map> systemTimingTask = coreDataAccess.getSystemTimingTask();
        // User tasks and system tasks are processed in one pass, and the system records are
        // appended after the user ones.
        mapList.addAll(systemTimingTask);

        for (int i = 0; i < mapList.size(); ++i) {
            // Only records whose enable flag is false are started here. A missing flag fails when
            // unboxed, which stops the loop.
            boolean enable = (Boolean) ((Map)mapList.get(i)).get("enable");
            if (!enable) {
                Map<String, String> timeTask = new HashMap();
                // For cron tasks "task" is a list whose first element's "crons" is taken. For
                // simple tasks "task" is a single map.
                if (!"true".equals(((Map)mapList.get(i)).get("tasktype").toString())) {
                    String cron = (String)((Map)((List)((Map)mapList.get(i)).get("task")).get(0)).get("crons");
                    timeTask.put("cron", cron);
                } else {
                    String starttime = (String)((Map)((Map)mapList.get(i)).get("task")).get("starttime");
                    String endtime = (String)((Map)((Map)mapList.get(i)).get("task")).get("endtime");
                    String intervaltime = (String)((Map)((Map)mapList.get(i)).get("task")).get("intervaltime");
                    String runtimes = (String)((Map)((Map)mapList.get(i)).get("task")).get("runtimes");
                    timeTask.put("starttime", starttime);
                    timeTask.put("endtime", endtime);
                    // The stored value is multiplied by 1000, so "30" is passed on as "30000". A
                    // non-numeric value throws NumberFormatException inside the loop.
                    timeTask.put("intervaltime", Integer.toString(Integer.parseInt(intervaltime) * 1000));
                    timeTask.put("runtimes", runtimes);
                }

                timeTask.put("id", String.valueOf(((Map) mapList.get(i)).get("id")));
                timeTask.put("jobtype", String.valueOf(((Map)mapList.get(i)).get("jobtype")));
                timeTask.put("tasktype", String.valueOf(((Map)mapList.get(i)).get("tasktype")));
                timeTask.put("taskname", String.valueOf(((Map)mapList.get(i)).get("taskname")));
                // 是否为集群任务
                timeTask.put("cluster", String.valueOf(((Map)mapList.get(i)).get("cluster")));
                timeTask.put("isSystem", String.valueOf(((Map)mapList.get(i)).get("isSystem")));
                // Only non-system records carry interface, service and url. For them isSystem
                // becomes the text "null", which parses as false.
                if (((Map)mapList.get(i)).get("isSystem") == null) {
                    timeTask.put("interfaceId", (String)((Map) mapList.get(i)).get("interfaces"));
                    timeTask.put("serviceId", (String) ((Map) mapList.get(i)).get("service"));
                    timeTask.put("url", (String)((Map) mapList.get(i)).get("url"));
                }

                // A failed task is logged and skipped, so the remaining tasks still start.
                try {
                    this.buildTimeTaskConfigAndStart(timeTask);
                } catch (Exception e) {
                    logger.error("自启定时任务" + ((Map) mapList.get(i)).get("taskname") + "启动失败:", e);
                }
            }
        }
        Map map = deployDataAccess.getSystemConfigMap();
        // With no system config or no backCycle set, no backup is scheduled.
        if (map == null || map.get("backCycle") == null) {
            return;
        }
        Object backCycle = map.get("backCycle");
        // Spring cron fields are second, minute, hour, day, month and weekday. "1" runs daily at
        // midnight, "2" runs Sundays at midnight, and "3" runs at 01:00 on the first of each
        // month. Any other value schedules nothing.
        if ("1".equals(backCycle)) {
            future = threadPoolTaskScheduler.schedule(new ConfigBackRunnable(), new CronTrigger("0 0 0 */1 * ?"));
        } else if ("2".equals(backCycle)) {
            future = threadPoolTaskScheduler.schedule(new ConfigBackRunnable(), new CronTrigger("0 0 0 ? * SUN"));
        } else if ("3".equals(backCycle)) {
            future = threadPoolTaskScheduler.schedule(new ConfigBackRunnable(), new CronTrigger("0 0 1 1 * ?"));
        }

    }

    /**
     * Result codes: {3} means the database type is unrecognised, {2} means the tables already
     * exist, {4} means the connection or metadata read failed, and {1, script} means the probe
     * failed and the create script for the detected database is returned.
     */
    public Object[] getTimingtaskSql(IDeployDataAccess deployDataAccess, String dsid) throws Exception {
        Map map = deployDataAccess.findAllPublicDeployMap("DataSource.json", dsid);
        int dbType = 0;
        try (Connection connection = DriverManager.getConnection((String) map.get("url"), (String) map.get("username"), (String) map.get("password"))) {
            try (PreparedStatement ps = connection.prepareStatement(selectSql)) {
                // The type is detected before the probe runs, so a failing probe reaches the catch
                // with dbType already set, which separates "table missing" from "cannot connect".
                dbType = databaseType(connection);
                if (dbType == 0) {
                    return new Object[]{3};
                }
                ps.executeQuery();
                logger.warn("数据库表已存在");
                return new Object[]{2};
            }
        } catch (Exception ex) {
            if (dbType == 0) {
                return new Object[]{4};
            }
            String sqlFile = null;
            if (dbType == 1) {
                sqlFile = "tables_sqlServer.sql";
            } else if (dbType == 2) {
                sqlFile = "tables_oracle.sql";
            } else if (dbType == 3) {
                sqlFile = "tables_mysql_innodb.sql";
            }
            // With no leading slash the resource name resolves against this class's package.
            // dbType is always 1, 2 or 3 by this point, so sqlFile is set.
            try (InputStream is = TimingTaskContextManage.class.getResourceAsStream(sqlFile)) {
                String createTableSql = TextFileUtil.readAsText(is);
                return new Object[]{1, createTableSql};
            }
        }
    }

    /**
     * Uses the same result codes as getTimingtaskSql, but probes the five log and lock tables and
     * returns the dump scripts.
     */
    public Object[] getDumpTaskSql(IDeployDataAccess deployDataAccess, String dsid) throws Exception {
        Map map = deployDataAccess.findAllPublicDeployMap("DataSource.json", dsid);
        int dbType = 0;
        try (Connection connection = DriverManager.getConnection((String) map.get("url"), (String) map.get("username"), (String) map.get("password"))) {
            try (PreparedStatement ps = connection.prepareStatement(dumpSelectSql)) {
                dbType = databaseType(connection);
                if (dbType == 0) {
                    return new Object[]{3};
                }
                ps.executeQuery();
                logger.warn("数据库表已存在");
                return new Object[]{2};
            }
        } catch (Exception ex) {
            if (dbType == 0) {
                return new Object[]{4};
            }
            String sqlFile = null;
            if (dbType == 1) {
                sqlFile = "dump_sqlServer.sql";
            } else if (dbType == 2) {
                sqlFile = "dump_oracle.sql";
            } else if (dbType == 3) {
                sqlFile = "dump_mysql.sql";
            }
            try (InputStream is = TimingTaskContextManage.class.getResourceAsStream(sqlFile)) {
                String createTableSql = TextFileUtil.readAsText(is);
                return new Object[]{1, createTableSql};
            }
        }
    }

    /**
     * Maps the product name to a code by substring: "Microsoft SQL Server" gives 1, "Oracle" gives
     * 2 and "MySQL" gives 3, while an unmatched name such as "PostgreSQL" gives 0. Metadata errors
     * are rethrown unchecked.
     */
    private int databaseType(Connection conn) {
        int type = 0;
        try {
            String productName = conn.getMetaData().getDatabaseProductName();
            // Auto-commit is switched off on the caller's connection before the type is returned.
            conn.setAutoCommit(false);

            if (productName.indexOf("Microsoft") > -1 || productName.indexOf("MICROSOFT") > -1 || productName.indexOf("microsoft") > -1) {
                type = 1;
            } else if (productName.indexOf("ORACLE") > -1 || productName.indexOf("oracle") > -1 || productName.indexOf("Oracle") > -1) {
                type = 2;
            } else if (productName.indexOf("MYSQL") > -1 || productName.indexOf("MySQL") > -1 || productName.indexOf("mysql") > -1) {
                type = 3;
            }
            return type;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
