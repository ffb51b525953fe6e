/*
 * Empties the runtime log cache and debug log cache directories each day, deleting their direct
 * entries one by one.
 */
package com.vellelia.dee.integration.timingtask.taskjob;

import com.vellelia.dee.integration.timingtask.CycleEveryDayTimingTask;
import com.vellelia.dee.web.deploy.constant.DeployConstant;

import java.io.File;

import org.springframework.stereotype.Component;

/**
 * 删除日志文件的缓存
 */
@Component
public class DeleteLogFileCacheTaskJob implements CycleEveryDayTimingTask {

    @Override
    public void run() {
        File relFile = new File(DeployConstant.LOG_RUNTIMELOGCACHE_PATH);
        File[] files = relFile.listFiles();
        if (relFile.exists()) {
            for (File file : files) {
                // File.delete removes files and empty folders only, and its false result on
                // failure is ignored.
                file.delete();
            }
        }
        File debugFile = new File(DeployConstant.LOG_DEBUGLOGCACHE_PATH);
        File[] debugFiles = debugFile.listFiles();
        if (debugFile.exists()) {
            for (File file : debugFiles) {
                file.delete();
            }
        }
    }
}
