/*
 * Appends one JSON record per job run to a file chosen by job type, task id, day and hour.
 * getInstance creates the shared writer on first call under a class lock. execute copies four
 * config values from the job context plus the timing data into a map, serialises it with JSONUtil
 * followed by a separator line, and appends the UTF-8 bytes. Any failure is rethrown as
 * RuntimeException to the calling job.
 */
package com.vellelia.dee.timing;

import com.vellelia.dee.mule.util.json.JSONUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.mule.util.FileUtils;

public class WriteToLog {
	private static final String spliteChar = "===================BokeDee===================";
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	/**
	 * This is the name of a system property holding the log root directory, not a path; its value
	 * is read on each write.
	 */
	private static final String filePath = "bokedee.logpath.timingtaskLog";
	
	private static WriteToLog instance = null;
	
	public static WriteToLog getInstance(){
		if(instance == null){
			synchronized (WriteToLog.class) {
				if(instance == null){
					instance = new WriteToLog();
				}
			}
		}
		return instance;
	}

	public void execute(IJobContext context, String starttime, String endtime, Boolean isSuccess, String msg) {
		OutputStream fos = null;
		try {
			Map timingtaskLogMap = new HashMap();
			
			// Each config value is cast to String, so a non-String value under these keys fails
			// the cast and surfaces as RuntimeException.
			timingtaskLogMap.put("timingTaskId",(String)context.getConfig().get("timingTaskId"));
			timingtaskLogMap.put("interfaceName",(String)context.getConfig().get("interfaceName"));
			timingtaskLogMap.put("serviceName",(String)context.getConfig().get("serviceName"));
			timingtaskLogMap.put("jobtype",(String)context.getConfig().get("jobtype"));
			timingtaskLogMap.put("starttime",starttime);
			timingtaskLogMap.put("endtime",endtime);
			timingtaskLogMap.put("isSuccess",isSuccess);
			timingtaskLogMap.put("msg", msg);
			StringBuffer writeString = new StringBuffer();
			writeString.append(new StringBuilder().append(JSONUtil.toJson(timingtaskLogMap)).append("\n").append(spliteChar).append("\n\n").toString());
			
			String day;
			// The day folder uses the shared yyyyMMdd formatter, guarded like the job classes'
			// formatters.
			synchronized (sdf) {
				day = sdf.format(new Date());
			}
			// 日志路径：<日志根目录>/<jobtype>/<timingTaskId>/<yyyyMMdd>/<小时>.txt
			File file = FileUtils.createFile(new StringBuilder().append(System.getProperty(filePath)).append("/").
					append(timingtaskLogMap.get("jobtype")).append("/").append(timingtaskLogMap.get("timingTaskId")).append("/").
					append(day).append("/").append(new Date().getHours()).append(".txt").toString());
			// Append mode keeps earlier runs from the same hour; getHours gives 0 to 23 unpadded,
			// so a run at hour 9 goes to 9.txt.
			fos = new FileOutputStream(file, true);
			fos.write(writeString.toString().getBytes("UTF-8"));
			fos.close();
			
		} catch (Exception e) {
			// Wrapping passes I/O and serialisation failures on to the job's execute.
			throw new RuntimeException(e);
		}finally{
			// fos is still null if the failure came before the stream opened; a close failure here
			// is only printed, not rethrown.
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
