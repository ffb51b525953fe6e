/*
 * Each run moves serialized runtime exception logs from disk into the BOKEDEE_RUNTIMEEXCEPTIONLOG
 * table, then deletes the stored files and their date folders. readFileData walks
 * root/interface/service/date/file and returns one flat list in which each date folder entry comes
 * before that folder's log entries. run reads each log through DeeObjectInputStream, inserts one
 * row per file and records the path only after the insert succeeds. delFile then removes files
 * before folders. Nothing happens unless the global store data source exists.
 */
package com.vellelia.dee.integration.timingtask.taskjob;

import com.vellelia.dee.integration.extobject.DeeObjectInputStream;
import com.vellelia.dee.integration.monitor.manage.GlobalStoreDataSourceManage;
import com.vellelia.dee.integration.timingtask.CycleEveryFiveMinutesTimingTask;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.mchange.v2.ser.SerializableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.stereotype.Component;

@Component
public class StoreRuntimeExceptionLogTaskjob implements CycleEveryFiveMinutesTimingTask {
	
	@Autowired
	private GlobalStoreDataSourceManage gsdsm;

	private static Log logger = LogFactory.getLog(StoreRuntimeExceptionLogTaskjob.class);

	private static String insertSql = "insert into BOKEDEE_RUNTIMEEXCEPTIONLOG(bokedee_log_trace_id,errorMsg,origin_payload,interfaceName,serviceName,file_date,file_time,fileName,key0,key1,key2,key3,key4,insert_time) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Synchronized, so two calls on this bean never scan and delete the same files at once.
	 */
	@Override
	public synchronized void run() {
		// Without a data source the files stay on disk and are picked up by a later run.
		if (gsdsm.isExist()) {
			//获取文件的路劲
			List<Map<String, Object>> readFileData = readFileData();
			//需要删除文件路径
			ArrayList<String> filePathList = new ArrayList<String>();
			ArrayList<String> directoryPathList = new ArrayList<String>();
			DataSource ds = gsdsm.getDataSource();
			// Deletion runs only while flag stays true. Once a failure has already deleted what
			// was stored so far, that list is emptied and the final delete covers later files.
			boolean flag = true;
			// Taken once, so every row inserted in one run gets the same insert_time.
			long time = System.currentTimeMillis();
			if (readFileData.size() > 0) {
				for (Map<String, Object> log : readFileData) {
					// Directory entries carry only directoryPath, so they are collected for
					// deletion and not read.
					if (log.containsKey("directoryPath")) {
						directoryPathList.add(log.get("directoryPath").toString());
						continue;
					} else if (log.containsKey("log")) {
						String interfaceName = (String) log.get("interfaceName");
						String serviceName = (String) log.get("serviceName");
						// Try-with-resources closes the stream before the file is deleted.
						try (FileInputStream fileInputStream = new FileInputStream((File)log.get("log")); 
							DeeObjectInputStream objectInputStream = new DeeObjectInputStream(interfaceName, serviceName, fileInputStream)){
							// Any failure from here on, such as a payload that is not a map or a
							// null errorMsg, goes to the catch block and leaves this file's path
							// unrecorded.
							Map<String, Object> tt = (Map<String, Object>) objectInputStream.readObject();
							Object[] o = new Object[14];
							o[0]=tt.get("bokedee_log_trace_id").toString();
							o[1]=new SqlParameterValue(java.sql.Types.BLOB, new SqlLobValue(tt.get("errorMsg").toString().getBytes("UTF-8")));
							// origin_payload is serialized back to bytes so any object can be
							// stored in the BLOB column.
							o[2]=new SqlParameterValue(java.sql.Types.BLOB, new SqlLobValue(SerializableUtils.toByteArray(tt.get("origin_payload"))));
							o[3]=interfaceName;
							o[4]=serviceName;
							o[5]=log.get("file_date").toString();
							o[6]=log.get("file_time").toString();
							o[7]=log.get("fileName").toString();
							o[8]=tt.get("key0");
							o[9]=tt.get("key1");
							o[10]=tt.get("key2");
							o[11]=tt.get("key3");
							o[12]=tt.get("key4");
							o[13]=time;
							JdbcUtils.update(ds, insertSql,
									o,false);
							// Recorded only after a successful insert, so a file that failed stays
							// on disk for the next run.
							filePathList.add(log.get("path").toString());
						} catch (Exception e) {
							if (directoryPathList.size() > 0) {
								if (filePathList.size() > 0) {
									// 删除文件
									delFile(filePathList);
									delFile(directoryPathList);
									filePathList.clear();
								}
							}
							logger.error("存储运行异常日志失败", e);
						}
					}
				}
				if (flag) {
					// 删除文件
					delFile(filePathList);
					// Folders go last because File.delete does not remove a non-empty directory; a
					// folder still holding a failed file survives.
					delFile(directoryPathList);
				}
			}
		}
	}

	/**
	 * Returns an empty list when the root path is missing.
	 */
	public List<Map<String, Object>> readFileData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String interfaceLogPath = DeployConstant.LOG_RUNTIMELOG_PATH;
		File runtimeLogFile = new File(interfaceLogPath);
		if (!runtimeLogFile.exists()) {
			return list;
		} else {
			File[] interfaceFiles = runtimeLogFile.listFiles();
			for (File interfaceFile : interfaceFiles) {
				if (interfaceFile.isDirectory() == true) {
					File[] serviceFiles = interfaceFile.listFiles();
					for (File serviceFile : serviceFiles) {
						if (serviceFile.isDirectory() == true) {
							String interfaceName = interfaceFile.getName();
							String serviceName = serviceFile.getName();
							File[] dateFiles = serviceFile.listFiles();
							for (File dateFile : dateFiles) {// 中间的日期文件夹
								// 需要删除的文件夹
								Map<String, Object> filePathMap = new HashMap<String, Object>();
								// Added before the folder's files so run sees the folder ahead of
								// its logs.
								filePathMap.put("directoryPath", dateFile.getPath());
								list.add(filePathMap);
								String date = dateFile.getName();
								File[] logs = dateFile.listFiles();
								for (File log : logs) {
									String fileName = log.getName();
									// Characters 8 to 12 of the name become file_time, e.g.
									// "abcdefgh12345.log" gives "12345"; a name shorter than 13
									// characters throws StringIndexOutOfBoundsException.
									String time = fileName.substring(8, 13);
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("interfaceName", interfaceName);
									map.put("serviceName", serviceName);
									map.put("fileName", fileName);
									map.put("file_date", date);
									map.put("file_time", time);
									map.put("log", log);
									map.put("path", log.getPath());
									list.add(map);
								}
							}
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * An exception stops the loop, so remaining paths are not deleted in that call.
	 */
	public void delFile(List<String> filePath) {
		try {
			for (String filePathnName : filePath) {
				// 该文件或文件夹的目录
				File myDelFile = new File(filePathnName);
				myDelFile.delete();
			}
		} catch (Exception e) {
			logger.error(e.getMessage() + "删除文件操作出错");
		}
	}

}
