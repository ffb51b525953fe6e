/*
 * Sends error and warning notices each five-minute cycle through the senders configured under
 * "notice_info" in the system config map. When the global store data source exists, a lock table
 * lets one process per run do the work, and records are read from tables between the stored end
 * time and now. Otherwise records come from runtime log files and a warning record file within an
 * eleven-minute window. Sends that fail are queued in instance fields and retried on the next run,
 * and sets of already-sent ids let the retry pass skip them. run sets d and calendar first, and
 * the helpers read those fields.
 */
package com.vellelia.dee.integration.timingtask.taskjob;

import com.alibaba.fastjson.JSONArray;
import com.vellelia.dee.integration.classloader.DeeClassLoaderHelper;
import com.vellelia.dee.integration.extobject.DeeObjectInputStream;
import com.vellelia.dee.integration.monitor.extobject.WarningInfoSynList;
import com.vellelia.dee.integration.monitor.manage.GlobalStoreDataSourceManage;
import com.vellelia.dee.integration.notice.DeeNoticeType;
import com.vellelia.dee.integration.timingtask.CycleEveryFiveMinutesTimingTask;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.TextFileUtil;
import com.vellelia.himalaya.util.freemarker.FreeMarkerEngine;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NoticeTaskJob implements CycleEveryFiveMinutesTimingTask {
	private final Log logger = LogFactory.getLog(this.getClass());
	/**
	 * df formats a date as the yyyyMMdd name of a day folder; hs formats the time of day as
	 * HHmmss.
	 */
	private SimpleDateFormat df  = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat hs  = new SimpleDateFormat("HHmmss");
	/**
	 * End of this run's window. run sets it, and readFileData, dbFindDumpRuntimeException,
	 * dbFindDumpWarningInfo and the final end-time update all read it.
	 */
	private Date d;
    /**
     * Start of the file window, which is now minus eleven minutes. It stays null until run first
     * sets it, so readFileData depends on run having set it.
     */
    private Calendar calendar =null;

	/**
	 * Runtime-log entries whose send threw in file mode. addToErrorList caps the queue, and the
	 * next run drains it into its retry pass.
	 */
	private LinkedList<Map<String, Object>> error_info = new LinkedList<>();

	/**
	 * The aliases swap the two columns. Templates see the description under warningtype, while
	 * dbFindDumpWarningInfo groups rows by the raw type in warningtypes.
	 */
	private String query = "SELECT cycletime,id,interfacename,servicename,starttime,starttime_original,warningtype as warningtypes,warningtypedesc as warningtype,lastcount,lasttimemillis,timemillis,warningvalue,data,costtime,insert_time from bokedee_warning_info";
	
	/**
	 * Lock protocol: delete expired rows, insert this holder's row if it has none, read all
	 * holders, and treat the first row as the owner. unlock_delete removes only this holder's row.
	 */
	private String lock_delete = "delete from BOKEDEE_TASK_LOCK where TASK_NAME = ? and LOCK_TIME < ?";
	private String lock_select = "select * from BOKEDEE_TASK_LOCK where HOLDER_NAME = ?";
	/**
	 * The earliest LOCK_TIME wins, and HOLDER_NAME breaks ties, so every process that reads the
	 * table agrees on one owner.
	 */
	private String lock_holder_select = "select * from BOKEDEE_TASK_LOCK where TASK_NAME = ? order by LOCK_TIME, HOLDER_NAME";
	private String lock_insert = "insert into BOKEDEE_TASK_LOCK (TASK_NAME,HOLDER_NAME,LOCK_TIME)values(?,?,?) ";
	private String unlock_delete = "delete from BOKEDEE_TASK_LOCK where HOLDER_NAME = ?";
	
	/**
	 * BOKEDEE_TASK_TIME keeps the end of the last processed window per task. That value becomes
	 * the start of the next database query window.
	 */
	private String starttime_update = "UPDATE BOKEDEE_TASK_TIME  SET endtime= ? WHERE TASK_NAME= ?";
	private String starttime_select="SELECT * FROM  BOKEDEE_TASK_TIME WHERE TASK_NAME= ?";

	private String starttime_insert="INSERT INTO BOKEDEE_TASK_TIME (TASK_NAME,ENDTIME)values(?,?) ";

	/**
	 * A single engine is shared by all sends. The model is set again before every parse, so each
	 * template sees that message's data.
	 */
	private FreeMarkerEngine freeMarkerEngine = new FreeMarkerEngine();

	@Autowired
	private IDeployDataAccess deployDataAccess;

	@Autowired
	private GlobalStoreDataSourceManage gsdsm;

	/**
	 * Entry point for each cycle; any exception is logged and ends the run.
	 */
	@Override
	public void run() {
		try {
			Thread.currentThread().setContextClassLoader(DeeClassLoaderHelper.getClassLoader());
			
			// The runtime name identifies this JVM as the lock holder, both in HOLDER_NAME and in
			// unlock_delete.
			String hostname =ManagementFactory.getRuntimeMXBean().getName();
			
			// Picks the mode for the whole run: database tables and the lock when true, local
			// files and the in-memory retry queues when false.
			boolean exist = gsdsm.isExist();

			Map map = deployDataAccess.getSystemConfigMap();
			calendar = Calendar.getInstance();
			//初始当前时间减11分钟,获取当日文件使用
			calendar.add(Calendar.MINUTE,-11);
			// currentTime is now minus eleven minutes in milliseconds. It is the first database
			// start time, the threshold for expiring locks, and the cutoff for warning records
			// read from the file.
			long currentTime=calendar.getTime().getTime();
			d = new Date();
			long starttime = 0L;
			// Without notice_info no sender is built, but in database mode the end time is still
			// advanced and the lock released below.
			if (map != null && map.containsKey("notice_info")) {
				List<Map> noticeInfo = (List<Map>) map.get("notice_info");
				Map<Object, DeeNoticeType> dntm = new HashMap<>();
				//获取类型
				List<String> warning_info_list = new ArrayList<>();
				List<String> error_info_list = new ArrayList<>();
				Map<String,Object> interfaceKey =new HashMap<>();
				for (Map m : noticeInfo) {
					//如果开关为关闭跳过
					if(((int)m.get("notice_enable"))==0){
						continue;
					}
					String notice_data_source = (String) m.get("notice_data_source");
					// Both checks use contains, so a single entry can register its notice_type for
					// errors and for warnings.
					if (notice_data_source.contains("error_info")){
						error_info_list.add((String) m.get("notice_type"));
					}
					if (notice_data_source.contains("warning_info")){
						warning_info_list.add((String) m.get("notice_type"));
					}
					// formatData is a JSON list of interfaces with child services. A non-empty
					// filter set limits that notice type to the listed interface+service pairs,
					// and a type without a set receives every record.
					List<Map<String, Object>> formatDataS = (List<Map<String, Object>>) com.alibaba.fastjson.JSONArray.parse(m.get("formatData").toString());
					HashSet<String> filterLogData = filterLogData(formatDataS);
					if (!filterLogData.isEmpty()){
						interfaceKey.put(m.get("notice_type").toString(),filterLogData);
					}

					//三方类路径对应的实例化
					DeeNoticeType dnt = (DeeNoticeType) ReflectUtil.classForName((String) m.get("notice_type_implclass"))
							.newInstance();
					dnt.init((List) m.get("notice_parameters"));
					// Senders are keyed by notice_type. A later enabled entry with the same type
					// replaces the earlier sender.
					dntm.put(m.get("notice_type"), dnt);
				}
				if (exist){
					// This deletes lock rows older than currentTime minus 10000 ms, which is
					// eleven minutes ten seconds before now, so a holder that never unlocked stops
					// blocking the others.
					JdbcUtils.update(gsdsm.getDataSource(),lock_delete,new Object[] {"notice",currentTime-10000L},false);//清理过期锁
					//获取当前锁
					if(JdbcUtils.query(gsdsm.getDataSource(), lock_select,new Object[] {hostname}).size()==0) {// 得到锁做正常操作
						JdbcUtils.update(gsdsm.getDataSource(),lock_insert,new Object[] {"notice",hostname,d.getTime()},false);
					}
					List<Map<String, Object>> lockList = JdbcUtils.query(gsdsm.getDataSource(), lock_holder_select,new Object[] {"notice"});
					// When the first holder row is another process, this process withdraws its own
					// row and returns without sending and without moving the end time.
					if (!lockList.isEmpty() && !hostname.equals(String.valueOf(lockList.get(0).get("holder_name")))) {
						JdbcUtils.update(gsdsm.getDataSource(),unlock_delete,new Object[] {hostname},false);//锁被其他节点持有
						return;
					}
					List<Map<String, Object>> timeList = JdbcUtils.query(gsdsm.getDataSource(),starttime_select,new Object[] {"notice"});
					// On the first run the window starts at currentTime, so it spans the last
					// eleven minutes. Later runs resume from the stored endtime.
					if(timeList.size()==0){
						JdbcUtils.update(gsdsm.getDataSource(),starttime_insert,new Object[] {"notice",currentTime},false);
						starttime=currentTime;
					}else {
						starttime=Long.valueOf(timeList.get(0).get("endtime").toString());
					}
				}
				if (!error_info_list.isEmpty()) {
					if (exist){
						errorSent(dntm, error_info_list, dbFindDumpRuntimeException(starttime),interfaceKey);
					}else {
						// The retry queue and the sent-id set are copied and then cleared.
						// Failures and sends in this run can then refill the fields without mixing
						// with the copies.
						List<String> dbNameList = new ArrayList();
						List<Map<String, Object>> copyError_info = new ArrayList<>();
						if (!error_info.isEmpty()) {
							copyError_info.addAll(error_info);
							error_info.clear();
						}
						Set<String> copySuccessErrorInfo = new HashSet<>();
						if (!successErrorInfo.isEmpty()){
							copySuccessErrorInfo.addAll(successErrorInfo);
							successErrorInfo.clear();
						};
						List<Map<String, Object>> readFileData = readFileData();
						errorFileSent(dntm, error_info_list, copySuccessErrorInfo, readFileData,dbNameList,interfaceKey);
						if (!copyError_info.isEmpty()) {
							copySuccessErrorInfo.addAll(dbNameList);
							errorFileSent(dntm, error_info_list,copySuccessErrorInfo, copyError_info,dbNameList,interfaceKey);
						}
						// Trace ids sent this run are kept so that the next run's retry pass skips
						// them.
						successErrorInfo.addAll(dbNameList);
					}
				}
				if (!warning_info_list.isEmpty()) {
					Map<String, List<Map>> findDumpWarningInfo = null;
					if (exist){
						findDumpWarningInfo = dbFindDumpWarningInfo(starttime);
						// Database mode passes no skip set and no id list, and it filters on
						// insert_time (timeFlag false).
						sendWarningInfo(findDumpWarningInfo, warning_info_list, currentTime, dntm, null, null, false, false,interfaceKey);
					}else {
						List<String> fileNameList = new ArrayList<>();
						Map<String, List<Map>> copyErrorWarning_info = new HashMap<>();
						if (!errorWarning_info.isEmpty()) {
							copyErrorWarning_info.putAll(errorWarning_info);
							errorWarning_info.clear();
						}
						Set<String> copySuccessWarningInfo = new HashSet<>();
						if(!successWarningInfo.isEmpty()){
							copySuccessWarningInfo.addAll(successWarningInfo);
							successWarningInfo.clear();
						};
						//获取fileFindDumpWarningInfo文件中的数据
						findDumpWarningInfo = fileFindDumpWarningInfo(currentTime);
						// File mode uses starttime_original and records the sent ids in
						// fileNameList. The retry pass below runs with the ids from this pass
						// added to its skip set.
						sendWarningInfo(findDumpWarningInfo, warning_info_list, currentTime, dntm, copySuccessWarningInfo, fileNameList, false, true,interfaceKey);
						if (!copyErrorWarning_info.isEmpty()) {
							copySuccessWarningInfo.addAll(fileNameList);
							sendWarningInfo(copyErrorWarning_info, warning_info_list, currentTime, dntm, copySuccessWarningInfo, fileNameList, true, true,interfaceKey);
						}
						successWarningInfo.addAll(fileNameList);
					}
				}
			}
			if (exist) {
				// The new endtime is d, so the next run's window starts where this one ended. The
				// lock row is then removed.
				JdbcUtils.update(gsdsm.getDataSource(),starttime_update,new Object[] {d.getTime(),"notice"},false);//更新截止时间
				JdbcUtils.update(gsdsm.getDataSource(),unlock_delete,new Object[] {hostname},false);//解锁
			}
		} catch (Exception e) {
			// In database mode an exception here skips the unlock, and the row stays until a later
			// run's expiry delete removes it.
			logger.error("消息通知发送失败!", e);
		}
	}

	/**
	 * 运行异常详细日志 错误邮件发送
	 * @param dntm
	 * @param error_info_list
	 * @param readData
	 */
	private void errorFileSent(Map<Object, DeeNoticeType> dntm, List<String> error_info_list,Set<String> copySuccessErrorInfo,List<Map<String, Object>> readData, List<String> fileNameList,Map<String,Object> interfaceKey) {
		// listID collects ids skipped as already sent. They are put back into successErrorInfo at
		// the end because run cleared that set before this call.
		List<String> listID=new ArrayList<>();
		// One map is reused for every file and cleared after each, so keys from one log never leak
		// into the next.
		Map<String,Object> tt=new HashMap<>();
		for (Map<String, Object> log : readData) {
			String interfaceName = log.get("interfaceName").toString();
			String serviceName = log.get("serviceName").toString();
			// Each log file holds one serialized map, which is read with the interface and service
			// names. Any failure to open, read or send queues the whole log entry in error_info
			// for the next run.
			try (FileInputStream fileInputStream = new FileInputStream((File) log.get("log"))) {
				try (DeeObjectInputStream objectInputStream = new DeeObjectInputStream(interfaceName,serviceName,fileInputStream)) {
						tt.putAll((Map<String, Object>)objectInputStream.readObject());
						// bokedee_log_trace_id is the dedupe key for both the skip check and the
						// sent list.
						if(copySuccessErrorInfo.contains(tt.get("bokedee_log_trace_id").toString())){
							listID.add(tt.get("bokedee_log_trace_id").toString());
							continue;
						}
						for (String notice_type : error_info_list) {
							// The filter key is interfaceName+serviceName, the same concatenation
							// that filterLogData builds.
							if(!interfaceKey.isEmpty()){
								if(interfaceKey.get(notice_type)!=null) {
									if (!((HashSet<String>) interfaceKey.get(notice_type)).contains(interfaceName + serviceName)) {
										continue;
									}
								}
							}
								// The template reads msg, so errorMsg is copied into it together
								// with the names taken from the folder path.
								tt.put("msg", tt.get("errorMsg").toString());
								tt.put("interfacename",interfaceName);
								tt.put("servicename",serviceName);
								freeMarkerEngine.setModel("errorinfo", tt);
								String parseString = freeMarkerEngine.parseString(findAllFTL("ErrorinfoTimes.ftl"));
								dntm.get(notice_type).sendNotice(parseString);
							// An id is added once for each notice type that sent it. Duplicates
							// collapse once the ids reach the sets.
							fileNameList.add(tt.get("bokedee_log_trace_id").toString());
						}
				} 
			}catch (Exception e) {
				logger.error("运行异常详细日志发送邮件失败等待下次重发", e);
				addToErrorList(error_info, log);
			}

			tt.clear();
		}
		successErrorInfo.addAll(listID);
	}

	/**
	 * 运行异常详细日志 错误邮件发送
	 * @param dntm
	 * @param error_info_list
	 * @param readData
	 */
	private void errorSent(Map<Object, DeeNoticeType> dntm, List<String> error_info_list,List<Map<String, Object>> readData,Map<String,Object> interfaceKey ) {
		// Database rows are only logged on failure and are not queued. A retry depends on the rows
		// still falling inside a later window.
		for (Map<String, Object> query_map : readData) {
			for (String notice_type : error_info_list) {
				try {
					if(!interfaceKey.isEmpty()){
						if(interfaceKey.get(notice_type)!=null){
							if(!((HashSet<String>) interfaceKey.get(notice_type)).contains(query_map.get("interfaceName").toString() + query_map.get("serviceName").toString())){
								continue;
							}
						}
					}
					// errormsg is stored as bytes and is decoded as UTF-8 into msg for the
					// template.
					query_map.put("msg", new String((byte[]) query_map.get("errormsg"), "UTF-8"));
					freeMarkerEngine.setModel("errorinfo", query_map);
					String parseString = freeMarkerEngine.parseString(findAllFTL("ErrorinfoTimes.ftl"));
					dntm.get(notice_type).sendNotice(parseString);
				} catch (Exception e) {
					logger.error("运行异常详细日志发送邮件失败等待下次重发", e);
				}
			}
		}
	}

	/**
	 * 预警信息发送发送邮件逻辑抽取方法
	 * @param findDumpWarningInfo
	 * @param warning_info_list
	 * @param currentTime
	 * @param dntm
	 * @param copySuccessWarningInfo
	 * @param flag
	 * @param timeFlag					true = starttime_original ； false = insert_time
	 */
	private void sendWarningInfo(Map<String, List<Map>> findDumpWarningInfo, List<String> warning_info_list
			, Long currentTime, Map<Object, DeeNoticeType> dntm, Set<String> copySuccessWarningInfo,List<String> fileNameList, Boolean flag, Boolean timeFlag,Map<String,Object> interfaceKey) {
		// listID keeps skipped ids so that they stay in successWarningInfo after run cleared it.
		List<String> listID=new ArrayList<>();
			Long starttime;
			// Each map key is a warning type and also picks the template, for example
			// OverSettingSize selects OverSettingSize.ftl.
			for (Map.Entry<String, List<Map>> map : findDumpWarningInfo.entrySet()) {
				for (Map os : map.getValue()) {
					// The skip check only runs when a set is passed, which happens in file mode.
					// Database mode sends every row.
					if (copySuccessWarningInfo != null && copySuccessWarningInfo.contains(os.get("id").toString())){
						listID.add(os.get("id").toString());
						continue;
					}
					try{
						// timeFlag chooses the timestamp field: starttime_original for file
						// records, insert_time for database rows.
						if (timeFlag){
							starttime=Long.valueOf(os.get("starttime_original").toString());
						}else {
							starttime=Long.valueOf(os.get("insert_time").toString());
						}
						if (!(starttime < currentTime && starttime > currentTime && !flag)) {
							for (String notice_type : warning_info_list) {
								if(!interfaceKey.isEmpty()){
									if(interfaceKey.get(notice_type)!=null){
										if(!((HashSet<String>) interfaceKey.get(notice_type)).contains(os.get("interfacename").toString() + os.get("servicename").toString())){
											continue;
										}
									}
								}
									freeMarkerEngine.setModel("warningMsg", os); //预警详细
									// Only OverSettingSize templates get a data model. It is
									// parsed from UTF-8 JSON bytes, or taken as it is when it is
									// already a list.
									if(map.getKey().equals("OverSettingSize")){
									   List<Map> parseArrayData = os.get("data") instanceof byte[] ? JSONArray.parseArray(new String((byte[]) os.get("data"), "UTF-8"), Map.class) : (List<Map>) os.get("data");
									   freeMarkerEngine.setModel("data",parseArrayData);
									}
									String parseString = freeMarkerEngine.parseString(findAllFTL(map.getKey() + ".ftl"));
									dntm.get(notice_type).sendNotice(parseString);
									// fileNameList is null in database mode, so sent ids are
									// recorded only for file records.
									if (fileNameList != null) {
										fileNameList.add(os.get("id").toString());
									}
							}
						}
					}catch (Exception e) {
						logger.error("预警信息发送邮件失败等待下次重发", e);
						// Failed records are queued per warning type, so each type has its own
						// capped queue.
						if (errorWarning_info.get(map.getKey()) == null) {
							errorWarning_info.put(map.getKey(), new LinkedList<>());
						}
						addToErrorList(errorWarning_info.get(map.getKey()), os);
					}
				}
			}
		successWarningInfo.addAll(listID);
	}

	/**
	 * Builds the interfaceName+serviceName keys from checked services under checked interfaces;
	 * for example interface A with checked service S gives "AS", and unchecked interfaces add
	 * nothing.
	 */
	private HashSet<String> filterLogData(List<Map<String,Object>> interfaceList){
		HashSet<String> interfaceKey = new HashSet<>();
		for (Map<String, Object> interfaceMap : interfaceList) {
			List<Map> serviceList = (List<Map>) interfaceMap.get("children");
			if((boolean)interfaceMap.get("checked")) {
				for (Map<String, Object> service : serviceList) {
					if ((boolean) service.get("checked")) {
						interfaceKey.add(interfaceMap.get("interfaceName").toString() + service.get("serviceName").toString());
					}
				}
			}
		}
		return interfaceKey;
	}


	/**
	 * Returns runtime exception rows whose insert_time lies in [starttime, d], both ends
	 * inclusive; on a query failure it logs and returns null.
	 */
	private List<Map<String, Object>> dbFindDumpRuntimeException(long starttime) {
		List<Map<String, Object>> query_mapList=null;
		try {
			Long end = d.getTime();
			StringBuffer conditions = new StringBuffer(" where ");
			conditions.append("insert_time>=? and insert_time<=? ");
			String mysql = "select * from bokedee_runtimeexceptionlog" + conditions;
			query_mapList = JdbcUtils.query(gsdsm.getDataSource(), mysql, new Object[]{starttime, end});
	    } catch (Exception e) {
			logger.error("查询运行异常详细日志失败!", e);
		}
		return query_mapList;
	}

	/**
	 * Walks LOG_RUNTIMELOG_PATH/interface/service/yyyyMMdd/log files and returns entries with the
	 * file and its names; a missing root gives an empty list.
	 */
	private List<Map<String, Object>> readFileData() {
		List<Map<String, Object>> list = new ArrayList();
		String interfaceLogPath = DeployConstant.LOG_RUNTIMELOG_PATH;
		File runtimeLogFile = new File(interfaceLogPath);
		if (!runtimeLogFile.exists()){
			return list;
		}
		File[] interfaceFiles = runtimeLogFile.listFiles();
		for (File interfaceFile : interfaceFiles ) {
			// 如果是文件夹，第二层循环
			if (interfaceFile.isDirectory()) {
				File[] serviceFiles = interfaceFile.listFiles();
				for (File serviceFile : serviceFiles) {
					// 如果还是文件夹，第三层
					if (serviceFile.isDirectory()) {
						String interfaceName = interfaceFile.getName();
						String serviceName = serviceFile.getName();
						File[] dateFiles = serviceFile.listFiles();
						for (File dateFile : dateFiles) {
							// 判断文件是否为当天或时间窗口起点所在日
							if (dateFile.getName().equals(df.format(d)) || dateFile.getName().equals(df.format(calendar.getTime()))) {
								File[] logs = dateFile.listFiles();
								for (File log : logs) {

									// start and end are HHmmss numbers, e.g. 101500 and 102600 for
									// an eleven minute window; the file is matched on its
									// modification time in milliseconds so a window crossing
									// midnight still matches.
									int start=Integer.valueOf(hs.format(calendar.getTime()));
									int end=Integer.valueOf(hs.format(d));
									Long lastModified = log.lastModified();
									int file_date = Integer.valueOf(hs.format(new Date(lastModified)));
									// Both bounds are inclusive: a file modified exactly at the
									// window start or at d is included.
									if ((lastModified>=calendar.getTime().getTime()) && (lastModified<=d.getTime())){
										Map<String, Object> map = new HashMap<>();
										map.put("log", log);
										map.put("interfaceName", interfaceName);
										map.put("serviceName", serviceName);
										list.add(map);
									}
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
	 * Reads the warning record file as a JSON map from warning type to records. It keeps records
	 * whose starttime_original is at least currentTime and returns an empty map when the file is
	 * missing.
	 */
	private  Map<String,List<Map>> fileFindDumpWarningInfo(Long currentTime){
		File file = new File(DeployConstant.WARNINGINFO_RECORD_PATH);
		Map fm=new HashMap<>();
		if (file.exists()) {
			//读取文件内容
			String fileStr = FileReadUtil.readContent(file);
			// A missing or empty record file yields an empty map, so no record is sent from it.
			if(!"".equals(fileStr)){
				fm = JSONUtil.fromJsonToMap(FileReadUtil.readContent(file));
				//简短预警信息,只需要预警的StartTime
				for (Object o : fm.keySet()) {
					List<Map> collect = ((List<Map>) fm.get(o)).stream().filter(x -> {
						return Long.valueOf(x.get("starttime_original").toString()) >= currentTime;
					}).collect(Collectors.toList());
					// Each list is replaced by its filtered copy wrapped in WarningInfoSynList.
					fm.put((String)o,new WarningInfoSynList(collect));
				}
			}
		}
		return fm;
	}

	/**
	 * Groups the warning rows in [starttime, d] under the three fixed types. Rows of any other
	 * type are dropped, and when any row exists all three keys are present, even with empty lists.
	 * A failure is logged and returns what was built so far.
	 */
	private Map<String, List<Map>> dbFindDumpWarningInfo(long starttime) {
		String[] warningTypes = new String[]{"OverSettingSize","ExceedingTimes","TimeOutOfSetting"};
		Map<String,List<Map>> dbWarningInfo = new HashMap<>();
		try {
			Long end = d.getTime();
			StringBuffer conditions = new StringBuffer(" where ");
			conditions.append("insert_time>=? and insert_time<=? ");
			List<Map<String, Object>> mapList = JdbcUtils.query(gsdsm.getDataSource(), query+conditions, new Object[]{starttime,end});
			if(mapList!=null && mapList.size()>0){
				for(String warningType:warningTypes){
					WarningInfoSynList warningInfoSynList = new WarningInfoSynList(new ArrayList<>());
					for(Map<String, Object> stringObjectMap : mapList){
						if(warningType.equals(stringObjectMap.get("warningtypes"))){
							warningInfoSynList.add(stringObjectMap);
						}
					}
					((Map) dbWarningInfo).put(warningType,warningInfoSynList);
				}
			}
		} catch (Exception e) {
			logger.error("查询预警信息获取失败",e);
		}
		return dbWarningInfo;
	}

	// 读取
	private String findAllFTL(String name) throws IOException {

		String dataTemplate = null;
		// The template name is resolved relative to this class's package, and the file is read
		// again on each send.
		try (InputStream is = NoticeTaskJob.class.getResourceAsStream(name)) {
			dataTemplate = TextFileUtil.readAsText(is, "UTF-8");
		}
		return dataTemplate;
	}

	// 每个需要记录的预警项，分别放1000个预警。避免所有映射公用一个队列。
	private Map<String, LinkedList<Map>> errorWarning_info = new HashMap<>();

	/**
	 * Warning ids sent in file mode. The next run checks them to skip records that were already
	 * sent, then rebuilds the set.
	 */
	private Set<String> successWarningInfo = new HashSet<>();

	/**
	 * Trace ids of runtime errors sent in file mode; they are used the same way as
	 * successWarningInfo.
	 */
	private Set<String> successErrorInfo = new HashSet<>();

	/**
	 * Drops the oldest entry only when the size exceeds 1000 before the offer, so a queue holds at
	 * most 1001: size 1000 becomes 1001, and size 1001 polls to 1000 and then offers back to 1001.
	 */
	private void addToErrorList(Queue queue, Object e) {
		if (queue.size() > 1000) {
			queue.poll();
		}
		queue.offer(e);
	}

}
