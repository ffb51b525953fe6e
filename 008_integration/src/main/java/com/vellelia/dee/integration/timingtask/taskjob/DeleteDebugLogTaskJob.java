/*
 * Runs as a daily task that deletes debug-log date folders a week old or older. It works out a
 * cutoff day as an eight-digit yyyyMMdd number. It then walks three directory levels under the
 * debug log root: interface folders, then service folders, then date folders. A date folder is
 * removed whole when its name, read as a number, is not above the cutoff.
 */
package com.vellelia.dee.integration.timingtask.taskjob;

import com.vellelia.dee.integration.timingtask.CycleEveryDayTimingTask;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * 一周之前的调试日志
 */
@Component
public class DeleteDebugLogTaskJob implements CycleEveryDayTimingTask {

    protected transient Log logger = LogFactory.getLog(getClass());
    @Override
    public void run() {
        Calendar cal = Calendar.getInstance();
        // Calendar carries the subtraction across month and year boundaries.
        cal.add(Calendar.DAY_OF_MONTH, -7);
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // Turning the day into an integer lets folder names be compared numerically rather than as
        // text.
        Integer date = Integer.valueOf(df.format(cal.getTime()));
        File file = new File(DeployConstant.LOG_DEBUGLOG_PATH);
        if(file.exists()){
            File[] interfacesFile = file.listFiles();
            for (File interfaceFile:interfacesFile){
                if(interfaceFile.isDirectory()){
                    File[] servicesFile = interfaceFile.listFiles();
                    for(File serviceFile:servicesFile){
                        if(serviceFile.isDirectory()){
                            File[] datesFile = serviceFile.listFiles();
                            for(File dateFile:datesFile){
                                // Because the test is <=, the folder for exactly seven days ago is
                                // deleted too. A date folder name that is not an integer throws
                                // NumberFormatException, which ends the run.
                                if(dateFile.isDirectory() && Integer.valueOf(dateFile.getName()) <= date ){
                                    FileUtils.deleteTree(dateFile);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
