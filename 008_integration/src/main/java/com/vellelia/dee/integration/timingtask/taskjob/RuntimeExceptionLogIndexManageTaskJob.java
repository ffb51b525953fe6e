/*
 * Once a day, rebuilds the Lucene index of runtime exception logs for the previous day and drops
 * older entries. run works out two yyyyMMdd stamps, deletes old and yesterday's documents through
 * one open LuceneUtils writer, then walks the log tree by interface, service, date and file. It
 * reads each of yesterday's serialized files into a map and hands the batch to IndexlogOperator.
 * The writer is closed in finally, after success, the early empty-batch return or a logged
 * failure.
 */
package com.vellelia.dee.integration.timingtask.taskjob;

import com.vellelia.dee.integration.extobject.DeeObjectInputStream;
import com.vellelia.dee.integration.timingtask.CycleEveryDayTimingTask;
import com.vellelia.dee.integration.web.interfaceStatusLog.IndexlogOperator;
import com.vellelia.dee.lucene.LuceneUtils;
import com.vellelia.dee.web.deploy.constant.DeployConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class RuntimeExceptionLogIndexManageTaskJob implements CycleEveryDayTimingTask {
	
	protected transient Log logger = LogFactory.getLog(getClass());

	@Override
	public void run() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		// cal1 and cal2 both start from the current instant, so the two stamps are 31 days and 1
		// day before the run day.
		cal1.add(Calendar.DATE, -31);
		Date d1 = cal1.getTime();
		String day = df.format(d1);
		//获取前一天构建的索引
		cal2.add(Calendar.DATE, -1);
		Date d2 = cal2.getTime();
		String yesterday = df.format(d2);
		String indexPath = DeployConstant.RUNTIME_LOG_LUCENE_INDEX_PATH;
		LuceneUtils luceneUtils = null;
		try
		{
			luceneUtils = new LuceneUtils(indexPath);
			luceneUtils.beginWriter();
			// Given the date field, a fixed early date string and the 31-days-back stamp; it runs
			// on the writer opened just above, before anything is added.
			luceneUtils.delDoc("date", "19700101", day);
			// Yesterday's documents are cleared before being rebuilt below, so a second run on the
			// same day replaces them instead of adding them twice.
			luceneUtils.delDoc(new String[]{"date"}, new String[]{yesterday});
			//文件目录
			String interfaceLogPath = DeployConstant.LOG_RUNTIMELOG_PATH;
			File runtimeLogFile = new File(interfaceLogPath);
			if (runtimeLogFile.exists()) {
				List<Map<String, Object>> indexData = new ArrayList<Map<String, Object>>();
				File[] interfaceFiles = runtimeLogFile.listFiles();
				for (File interfaceFile : interfaceFiles) {
					String interfaceName = interfaceFile.getName();
					if(interfaceFile.isDirectory()) {
						File[] serviceFiles = interfaceFile.listFiles();
						for (File serviceFile : serviceFiles) {
							String serviceName = serviceFile.getName();
							if(serviceFile.isDirectory()) {
								File[] dateFiles = serviceFile.listFiles();
								for (File dateFile : dateFiles) {
									String date = dateFile.getName();
									//只建立指定日期的索引
									if(yesterday.equals(date) &&  dateFile.isDirectory()) {
										File[] logs = dateFile.listFiles();
										for (File log : logs) {//获取文件数据到索引当中
											String fileName = log.getName();
											// Characters 8 through 12 of the file name become the
											// time field; a name shorter than 13 characters
											// throws, which ends the whole scan in the outer catch
											// with nothing added.
											String time = fileName.substring(8, 13);
											Map<String, Object> map = new HashMap<String, Object>();
											map.put("interfaceName", interfaceName);
											map.put("text", serviceName);
											map.put("date", date);
											map.put("time", time);
											map.put("fileName", fileName);
											try (DeeObjectInputStream ois = new DeeObjectInputStream(interfaceName,serviceName,new FileInputStream(log));){
												Map<String, Object> objectByte = (Map<String, Object>)ois.readObject();
												// The file holds a serialized map; a missing
												// origin_payload entry makes toString throw and
												// likewise ends the run before indexing.
												map.put("payloadStr", objectByte.get("origin_payload").toString());
											}
											indexData.add(map);
										}
									}
								}
							}
						}
					}
				}
				// Returning here still runs the finally block, so the writer is closed after the
				// deletions above.
				if(indexData.size() == 0){
					return;
				}
				IndexlogOperator.addIndexFromRuntimeLog(luceneUtils,indexData);
			}
		}catch (Exception e) {
			logger.error("定时添加删除运行异常日志索引异常!",e);
		}finally {
			try {
				luceneUtils.closeWriter();
			} catch (IOException e) {
				logger.error("索引写入器关闭异常!",e);
			}
		}
	}

}
