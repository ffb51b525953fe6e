/*
 * Serves one web endpoint that branches on the actionType parameter to list, count, read, search
 * and delete interface logs and timing-task logs. Runtime exception logs come from a database
 * table when the global store data source exists, and otherwise from a directory tree laid out as
 * interface/service/date/file; that one flag picks the source in every branch. Runtime and debug
 * log lists longer than one page are split into pages and serialized to a cache file named by a
 * generated id, and later pages are read back by that id. Free-text searches over runtime logs go
 * through a search index whose entries for today are rebuilt when the range reaches today. Paths
 * built from request data are compared with canonical base directories before a file is read or
 * deleted.
 */
package com.vellelia.dee.integration.web.controller;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.dee.integration.extobject.DeeObjectInputStream;
import com.vellelia.dee.integration.monitor.manage.GlobalStoreDataSourceManage;
import com.vellelia.dee.integration.timingtask.taskjob.StoreRuntimeExceptionLogTaskjob;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.dee.integration.util.WebServiceUtils;
import com.vellelia.dee.integration.web.interfaceStatusLog.IndexlogOperator;
import com.vellelia.dee.lucene.LuceneUtils;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.interfaceStatusLog.FileLogOperator;
import com.vellelia.dee.web.util.FileNameDateFileFilter;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.LogManageComparator;
import com.vellelia.dee.web.util.StringUtils;
import com.vellelia.dee.web.util.WorkConfigFileRead;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no per-request state; the three injected collaborators supply interface and service
 * lookups, the database source and the runtime-log task.
 */
@RestController
public class InterfaceLogManagerController {

	protected transient Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Maps between interface and service ids and their display names ("text") and back, for both
	 * storage modes.
	 */
	@Autowired
	private IDeployDataAccess deployDataAccess;
	
	/**
	 * Its isExist() result chooses database mode over file mode, and its data source feeds every
	 * JdbcUtils call here.
	 */
	@Autowired
	private GlobalStoreDataSourceManage gsdsm;
	
	/**
	 * run() is called synchronously before each database read of runtime exception rows.
	 */
	@Autowired
	private StoreRuntimeExceptionLogTaskjob srelTaskjob;
	
	/**
	 * Accepts GET and POST and answers plain text, in most branches a JSON string; a missing or
	 * unknown actionType yields null.
	 */
	@RequestMapping(path = "interfaceLogManagerController.do", produces = "text/plain;charset=UTF-8", method = {
			RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String actionType = request.getParameter("actionType");
		String days = request.getParameter("days");
		// Read once per request, so every branch below sees the same storage mode.
		boolean exist = gsdsm.isExist();
		// A missing day count or "0" becomes one day; a non-numeric value throws
		// NumberFormatException later, in Integer.valueOf.
		if (null == days || days.equals("0")) {
			days = "1";
		}
		// Counts runtime errors per interface, service and date over the last "days" days, adding
		// interface and service ids for the UI.
		if ("findIdxErrLog".equals(actionType)) {
			String runtimeErrLogPath = DeployConstant.LOG_RUNTIMELOG_PATH;
			File runtimeErrFile = new File(runtimeErrLogPath);
			File[] interRuntimeErrFiles = runtimeErrFile.listFiles();
			List errlist = new ArrayList();
			if (exist) {
				srelTaskjob.run();
				// The window start is now minus days × 86400 seconds in milliseconds; days=3 gives
				// 259,200,000 ms back, then both ends are formatted as yyyyMMdd dates.
				Long sdtartDate=System.currentTimeMillis() - (24*60 * 60)*Integer.valueOf(days) * new Long(1000);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
				String start = simpleDateFormat.format(new Date(sdtartDate));
				String end = simpleDateFormat.format(new Date(System.currentTimeMillis()));
				// Fetches the distinct interface names first, so the grouped count below is
				// limited to names present in the table.
				List<Map<String, Object>> list = JdbcUtils.query(gsdsm.getDataSource(), distinctSql, new Object[] {});
				// With no rows the IN list would be empty, so the empty result list is returned as
				// is.
				if(list!=null&&list.size()>0) {
					StringBuffer sb = new StringBuffer();
					for (Map<String, Object> dslist : list) {
						// Each name is quoted and prefixed by a comma; for A and B this yields
						// ",'A','B'", and the delete below drops the leading comma.
						sb.append(",").append("'"+dslist.get("interfacename")+"'");
					} 
					sb.delete(0, 1);
					StringBuffer conditions = new StringBuffer(" where ");
					// The yyyyMMdd strings are bound as parameters and compared inclusively, so
					// the grouping yields one count per service, interface and day.
					conditions.append("interfacename in("+sb+") and file_date>=? and file_date<=? group by SERVICENAME,INTERFACENAME,file_date");
					List<Map<String, Object>> listmap = JdbcUtils.query(gsdsm.getDataSource(), querySql+conditions, new Object[] {start,end});
					for (Map<String, Object> lm : listmap) {
						Map map = new HashMap();
						map.put("interfaceName", lm.get("interfaceName"));
						map.put("serviceName", lm.get("serviceName"));
						map.put("date", lm.get("file_date"));
						// The count is wrapped in red HTML markup because the UI renders the value
						// directly.
						map.put("errors", "<font style=\"color:red\">" + lm.get("total").toString() + "</font>");
						// 获取接口的id
						Map interMap = deployDataAccess.findIntercaceByName(null, lm.get("interfaceName").toString());
						if (null != interMap) {
							map.put("interfaceId", interMap.get("id"));
						}
						Map serviceMap = deployDataAccess.findServiceMapByInterAndServiceName(lm.get("interfaceName").toString(),
								lm.get("serviceName").toString());
						if (null != serviceMap) {
							map.put("serviceId", serviceMap.get("id"));
						}
						errlist.add(map);
					}
				}
				return JSONUtil.toJson(errlist);
			}else {
				// File mode walks three directory levels, interface, service and date, skipping
				// plain files and .svn folders at each level.
				for (File interRuntimeErrfile : interRuntimeErrFiles) {
					if (!interRuntimeErrfile.isDirectory() || ".svn".equalsIgnoreCase(interRuntimeErrfile.getName()))
						continue;
					File[] serviceRuntimeErrFiles = interRuntimeErrfile.listFiles();
					for (File serviceRuntimeErrFile : serviceRuntimeErrFiles) {
						if (!serviceRuntimeErrFile.isDirectory() ||
								".svn".equalsIgnoreCase(serviceRuntimeErrFile.getName()))
							continue;
						// The same cutoff as the database path; the date directories are filtered
						// by FileNameDateFileFilter between it and the current time.
						Long startDate = System.currentTimeMillis() - (24*60 * 60)*Integer.valueOf(days) * new Long(1000);
						FileFilter ff = new FileNameDateFileFilter(startDate, System.currentTimeMillis());
						File[] dateRuntimeErrFiles = serviceRuntimeErrFile.listFiles(ff);
						for (File dateRuntimeErrFile : dateRuntimeErrFiles) {
							if (!dateRuntimeErrFile.isDirectory() ||
									".svn".equalsIgnoreCase(dateRuntimeErrFile.getName()))
								continue;
							File[] logContentFile = dateRuntimeErrFile.listFiles();

							Map map = new HashMap();
							map.put("interfaceName", interRuntimeErrfile.getName());
							map.put("serviceName", serviceRuntimeErrFile.getName());
							map.put("date", dateRuntimeErrFile.getName());
							// In file mode the error count is the number of files in that date
							// directory.
							map.put("errors", "<font style=\"color:red\">" + logContentFile.length + "</font>");
							// 获取接口的id
							Map interMap = deployDataAccess.findIntercaceByName(null, interRuntimeErrfile.getName());
							if (null != interMap) {
								map.put("interfaceId", interMap.get("id"));
							}
							Map serviceMap = deployDataAccess.findServiceMapByInterAndServiceName(interRuntimeErrfile.getName(),
									serviceRuntimeErrFile.getName());
							if (null != serviceMap) {
								map.put("serviceId", serviceMap.get("id"));
							}
							errlist.add(map);
						}
					}
				}
				return JSONUtil.toJson(errlist);
			}
		} else if ("findLog".equalsIgnoreCase(actionType)) {
			try {
				String interfaceId = request.getParameter("interfaceId");
				// 获取serviceid
				String serviceId = request.getParameter("serviceId");

				// File mode needs at least one of interface id or service id to build a directory
				// path; the exception is caught below and returned as an errorMsg JSON.
				if (!exist) {
					if (StringUtils.isEmpty(interfaceId) && StringUtils.isEmpty(serviceId)) {
						throw new Exception("文件存储模式接口名与服务名不能为空");
					}
				}
				// 获取startDate
				String startDateString = request.getParameter("startDate");

				// 获取endDate
				String endDateString = request.getParameter("endDate");
				// 获取logType
				String logType = request.getParameter("logType");
				String uuid = request.getParameter("uuid");
				String content = request.getParameter("content");
				String pageNum = request.getParameter("pageNum");
				// Both dates arrive as MM/dd/yyyy and parse to midnight of that day.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

				// 2,678,400 seconds is 31 days: 01/01 to 02/01 passes, while 01/01 to 02/02 (32
				// days) is rejected.
				Long intevalTime = new Long(2678400) * new Long(1000);
				Date startDate = sdf.parse(startDateString);
				Date endDate = sdf.parse(endDateString);
				if(endDate.getTime()-startDate.getTime()>intevalTime) {
					throw new Exception("开始日期与结束日期的间隔不能超过一个月");
				}
				
				// A non-empty uuid without search text is a request for a further page of an
				// earlier result, served from the cache file.
				if(!"".equals(uuid) && (content==null||"".equals(content.trim()))) {
					return JSONUtil.toJson(logCacheRead(pageNum, uuid, logType));
				}
				
				String interfaceName = null;
				String serviceName = null;
				Map interMap = null;
				String interfaceLogPath = null;
				SimpleDateFormat df = null;
				List<Map> list = new ArrayList<Map>();
				// Synchronisation logs sit under one base directory without per-interface folders.
				if ("synchroniseLog".equalsIgnoreCase(logType)) {
					interfaceLogPath = DeployConstant.LOG_SYNLOG_PATH;
				} else {
					// The interface name is resolved from its id through the map's "text" key;
					// later steps use names, not ids.
					if (!StringUtils.isEmpty(interfaceId)) {
						interMap = deployDataAccess.findIntercaceById(interfaceId);
						interfaceName = (String) interMap.get("text");
					}
					if ("startLog".equalsIgnoreCase(logType)) {
						interfaceLogPath = DeployConstant.LOG_STARTLOG_PATH + "/" + interfaceName;
					} else if ("debugLog".equalsIgnoreCase(logType)) {
						serviceName = (String) deployDataAccess.findServiceMap(interfaceName, serviceId).get("text");
						interfaceLogPath = DeployConstant.LOG_DEBUGLOG_PATH + "/" + interfaceName + "/" + serviceName;
					} else if ("runtimeLog".equalsIgnoreCase(logType) && !StringUtils.isEmpty(serviceId)) {
						serviceName = (String) deployDataAccess.findServiceMap(interfaceName, serviceId).get("text");
						interfaceLogPath = DeployConstant.LOG_RUNTIMELOG_PATH + "/" + interfaceName + "/" + serviceName;
					}
				}
				// Database rows and index entries store dates as yyyyMMdd strings, so the range is
				// reformatted to match.
				df = new SimpleDateFormat("yyyyMMdd");
				String start = df.format(startDate);
				String end = df.format(endDate);
				Date today = new Date();
				// Database mode for runtime logs: builds a filtered query, pages at 100 rows and
				// returns it without touching the file tree or the index.
				if (exist && "runtimeLog".equalsIgnoreCase(logType)) {
						srelTaskjob.run();
						List ls =new ArrayList();
						// Each optional equality filter appends its placeholder and its value to
						// the parameter list in the same order; with both names set the clause
						// reads interfaceName=? and serviceName=? and file_date>=? and
						// file_date<=?.
						StringBuffer conditions = new StringBuffer(" where ");
						if(!StringUtils.isEmpty(interfaceName)) {
							conditions.append("interfaceName=? and ");
							ls.add(interfaceName);
						}
						if(!StringUtils.isEmpty(serviceName)) {
							conditions.append("serviceName=? and ");
							ls.add(serviceName);
						}
						conditions.append("file_date>=? and file_date<=?");
						ls.add(start);
						ls.add(end);
						
						// Search text is a JSON object with up to five keys key0 to key4; each
						// value loses its braces and spaces, and a non-empty value adds a LIKE
						// filter wrapped in %, so "abc" matches any column value containing abc.
						if(!StringUtils.isEmpty(request.getParameter("content"))) {
							Map contentKey = (Map) JSONObject.parse(request.getParameter("content"));
							
							String key0=filterString(contentKey.get("key0")==null?"":(String) contentKey.get("key0"));
							String key1=filterString(contentKey.get("key1")==null?"":(String) contentKey.get("key1"));
							String key2=filterString(contentKey.get("key2")==null?"":(String) contentKey.get("key2"));
							String key3=filterString(contentKey.get("key3")==null?"":(String) contentKey.get("key3"));
							String key4=filterString(contentKey.get("key4")==null?"":(String) contentKey.get("key4"));
							
							if(!StringUtils.isEmpty(key0)) {
								conditions.append(" and key0 like ?");
								ls.add("%"+key0+"%");
							}
							if(!StringUtils.isEmpty(key1)) {
								conditions.append(" and key1 like ?");
								ls.add("%"+key1+"%");
							}
							if(!StringUtils.isEmpty(key2)) {
								conditions.append(" and key2 like ?");
								ls.add("%"+key2+"%");
							}
							if(!StringUtils.isEmpty(key3)) {
								conditions.append(" and key3 like ?");
								ls.add("%"+key3+"%");
							}
							if(!StringUtils.isEmpty(key4)) {
								conditions.append(" and key4 like ?");
								ls.add("%"+key4+"%");
							}
						}
						
						String mysql = "select * from bokedee_runtimeexceptionlog" + conditions;
						
						List<Map<String, Object>> mapList = JdbcUtils.query(gsdsm.getDataSource(), mysql, ls.toArray());
						Map queryMap = new HashMap();
						for (Map map : mapList) {
							Map<String, Object> dataMap = new HashMap<String, Object>();

							if ("debugLog".equalsIgnoreCase(logType) || "runtimeLog".equalsIgnoreCase(logType)) {
								dataMap.put("text", map.get("serviceName"));
								dataMap.put("interfaceName", interfaceName);
							} else {
								dataMap.put("text", interfaceName);
							}
							dataMap.put("date", map.get("file_date"));

							dataMap.put("time", map.get("file_time"));
							dataMap.put("fileName", map.get("filename"));
							dataMap.put("interfaceName", map.get("interfacename"));
							dataMap.put("bokedee_log_trace_id", map.get("bokedee_log_trace_id"));
							// 取出 错误信息
							String errormsg = new  String((byte[]) map.get("errormsg"),"UTF-8");
							dataMap.put("errorMsg", errormsg);

							dataMap.put("retryPerson", map.get("retryperson"));
							dataMap.put("retryFrequency", map.get("retryfrequency"));
							dataMap.put("retrySuccess", map.get("retrysuccess"));
							dataMap.put("key0", map.get("key0"));
							dataMap.put("key1", map.get("key1"));
							dataMap.put("key2", map.get("key2"));
							dataMap.put("key3", map.get("key3"));
							dataMap.put("key4", map.get("key4"));
							
							// 将执行结果有数据库取出
							if (null == map.get("retryresult")) {
								dataMap.put("retryResult", "");
							} else {
								String retryresult = new String((byte[]) map.get("retryresult"),"UTF-8");
								dataMap.put("retryResult", retryresult);
							}

							dataMap.put("retryTime", map.get("retrytime"));
							list.add(dataMap);
						}
						// Sorted before counting and paging, so page one holds the first 100 rows
						// in LogManageComparator order.
						Collections.sort(list, new LogManageComparator());
						queryMap.put("total", list.size());
						// Over 100 rows only the first 100 are sent; the full list is cached in
						// pages of 100 under a new uuid only when no uuid came in. For 250 rows
						// the cache holds pages of 100, 100 and 50 and total is 250.
						if(list.size()>100) {
							List<Map> collect = list.stream().limit(100).collect(Collectors.toList());
							if("".equals(uuid)) {
															 uuid = logCache(list,100,DeployConstant.LOG_RUNTIMELOGCACHE_PATH);
														}
							queryMap.put("logData", collect);
							queryMap.put("uuid", uuid);
						}else {
							queryMap.put("logData", list);
							queryMap.put("uuid", "");
						}
						
						return JSONUtil.toJson(queryMap);
			
					
							} else {
				// File mode, or a log type other than runtime in database mode: entries come from
				// the dated directories.
				list = findLogFromFile(interfaceName,serviceName,startDate,endDate,logType,interfaceLogPath);
				
				// Without search text the list is sorted and paged, runtime logs at 100 per page
				// and debug logs at 50; other types come back as a plain list.
				if (null==content||"".equals(content.trim())) {
					Collections.sort(list, new LogManageComparator());
					if("runtimeLog".equals(logType)) {
						Map map = new HashMap();
						map.put("total", list.size());
						if(list.size()>100) {
							List<Map> collect = null;
							if("".equals(uuid)) {
								collect = list.stream().limit(100).collect(Collectors.toList());
																uuid = logCache(list,100,DeployConstant.LOG_RUNTIMELOGCACHE_PATH);
															}
							// Each shown runtime entry is enriched with the retry fields stored in
							// its log file.
							map.put("logData", getRetryInfo(collect));
							map.put("uuid", uuid);
						}else {
							map.put("logData", getRetryInfo(list));
							map.put("uuid", "");
						}
						return JSONUtil.toJson(map);
					}else if("debugLog".equals(logType)) {
						Map map = new HashMap();
						map.put("total", list.size());
						if(list.size()>50) {
							List<Map> collect = null;
							if("".equals(uuid)) {
								collect = list.stream().limit(50).collect(Collectors.toList());
															uuid = logCache(list,50,DeployConstant.LOG_DEBUGLOGCACHE_PATH);
														} 
							map.put("logData", collect);
							map.put("uuid", uuid);
						}else {
							map.put("logData", list);
							map.put("uuid", "");
						}
						return JSONUtil.toJson(map);
					}
					return JSONUtil.toJson(list);
				}
				// A keyword search over an empty file list returns an empty page with total 0 and
				// skips the index.
				if(list.size()==0) {
					Map map = new HashMap();
					map.put("logData", list);
					map.put("uuid", uuid);
					map.put("total", 0);
					return JSONUtil.toJson(map);
				}
				
					String indexPath = DeployConstant.RUNTIME_LOG_LUCENE_INDEX_PATH;
					
					String todayStr = df.format(today);
					//如果检索范围包含当天日期，则删除并更新当天索引
					if(today.getTime()<=(endDate.getTime()+86400*1000-1)){
							LuceneUtils luceneUtils = new LuceneUtils(indexPath);
							luceneUtils.beginWriter();
							try{
									// Today's index entries are removed because today's files may
									// still be growing; they are re-added below from the current
									// file list. The writer is closed even if the delete fails.
									luceneUtils.delDoc(new String[] {"date"}, new String[] {todayStr});
							}finally{
									luceneUtils.closeWriter();
							}
					}
					
					// Only entries dated today are re-indexed; each file is deserialized to take
					// its original payload as the text to index.
					List<Map> filterDate = list.stream().filter(data -> todayStr.equals(data.get("date"))).collect(Collectors.toList());
					for (Map map : filterDate) {
						// Runtime log files live at base/interface/service/date/fileName, where
						// the entry's "text" holds the service name.
						String logPath = DeployConstant.LOG_RUNTIMELOG_PATH + "/" + interfaceName + "/" + map.get("text")
								+ "/" + map.get("date") + "/" + map.get("fileName");
						try (DeeObjectInputStream ois = new DeeObjectInputStream(interfaceName,(String) map.get("text"),
								new FileInputStream(logPath))) {
							Map readObject = (Map) ois.readObject();
							map.put("payloadStr", readObject.get("origin_payload").toString());
						}
					}
					if(filterDate.size()!=0) {
					addTodayIndex(filterDate);
					}
					// The search is served by the index, not the file list; the file list only
					// decides whether anything exists and what to re-index.
					Map indeData = findIndexForContent(interfaceName,serviceName,start,end,content,pageNum,uuid);
					return JSONUtil.toJson(indeData);
				}
			} catch (Exception e) {
				Map errormsg = new HashMap();
				errormsg.put("errorMsg", e.getMessage());
				logger.error(e.getMessage(), e);
				return JSONUtil.toJson(errormsg);
			}
		} else if ("findDebugLogDetail".equals(actionType)) {
			// The text parameter is a JSON object carrying fileName, interfaceName, text (service
			// name) and date of one debug log.
			Map map = JSONUtil.fromJsonToMap(request.getParameter("text"));

			List list = FileLogOperator.getDebugLogTransformMsg(map.get("fileName").toString(),
					map.get("interfaceName").toString(), map.get("text").toString(), map.get("date").toString());

			return JSONUtil.toJson(list);
		} else if ("findLogContent".equals(actionType)) {
			Map map = JSONUtil.fromJsonToMap(request.getParameter("text"));
			String logType = request.getParameter("logType");
			String logPath = null;
			if ("startLog".equalsIgnoreCase(logType)) {
				logPath = DeployConstant.LOG_STARTLOG_PATH + "/" +
						map.get("text") + "/" + map.get("date") + "/" + map.get("fileName");
			} else if ("synchroniseLog".equalsIgnoreCase(logType)) {
				logPath = DeployConstant.LOG_SYNLOG_PATH + "/" +
						map.get("date") + "/" + map.get("fileName");
			} else if ("debugLog".equalsIgnoreCase(logType)) {
				logPath = DeployConstant.LOG_DEBUGLOG_PATH + "/";
			}else if ("runtimeLog".equalsIgnoreCase(logType)) {
				// In database mode the payload is looked up by trace id and the first row returned
				// at once; with no row the code falls through to the file path.
				if(exist) {
					String mysql = "select origin_payload from bokedee_runtimeexceptionlog where bokedee_log_trace_id =?";
					 List<Map<String, Object>> ls =JdbcUtils.query(gsdsm.getDataSource(), mysql, new Object[]{map.get("bokedee_log_trace_id")});
					 for (Map<String, Object> dataMap : ls) {
						 return WebServiceUtils.fromByteArray((String) map.get("interfaceName"), (String) map.get("text"), (byte[]) dataMap.get("origin_payload")).toString();
					}
				}
				// For runtime logs the interface name comes from a separate request parameter, not
				// from the JSON object.
				logPath = DeployConstant.LOG_RUNTIMELOG_PATH + "/"
						+request.getParameter("interfaceName") + "/" + map.get("text") + "/"
						+ map.get("date") + "/" + map.get("fileName");
				// The canonical-path check refuses paths that leave the runtime log directory, for
				// example through "..", by returning null.
				if (!isInLogPath(new File(logPath), logType)) {
					return null;
				}
				Map runtimeLogMap =null;
				// The stream is built with interface and service names; the file holds a Map whose
				// origin_payload is returned as text.
				try (DeeObjectInputStream ois = new DeeObjectInputStream(request.getParameter("interfaceName"),(String) map.get("text"),
						new FileInputStream(logPath)))	{
					runtimeLogMap = (Map) ois.readObject();
				}
				return runtimeLogMap.get("origin_payload").toString();
			}
			if (!isInLogPath(new File(logPath), logType)) {
				return null;
			}
			// Start and synchronisation logs are stored as plain UTF-8 text.
			return FileUtils.readFileToString(new File(logPath), "UTF-8");
		} else if ("findtimingLogs".equals(actionType)) {
			try {
				List list = new ArrayList();
				Map map = JSONUtil.fromJsonToMap(request.getParameter("data"));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				WorkConfigFileRead wcf = new WorkConfigFileRead(DeeDeployWork.getInstance().getWorkDir());

				// startdate is parsed by the deprecated Date(String) constructor and turned into a
				// yyyyMMdd folder name; any failure in this action returns null.
				String logPath = DeployConstant.LOG_TIMINGTASK_PATH + "/" + map.get("timingTask") + "/" +
						map.get("TaskName") + "/" + sdf.format(new Date(map.get("startdate").toString()));
				File file = wcf.readFileByPath(logPath);
				if (null != file) {
					File[] files = file.listFiles();
					for (File f : files) {
						Map mapTxt = new HashMap();
						// The directory path is sent back as timingTaskId so that findtimingLog
						// and deleteTimingTaskLog can address each file by it.
						mapTxt.put("timingTaskId", logPath);
						mapTxt.put("taskName", f.getName());
						list.add(mapTxt);
					}
				}
				return JSONUtil.toJson(list);
			} catch (Exception e) {
				return null;
			}
		} else if ("deleteTimingTaskLog".equals(actionType)) {
			// Takes a JSON array of paths and stops at the first path outside the timing-task log
			// directory or the first failed delete, returning "fail"; deletions already done are
			// kept.
			String logPaths = request.getParameter("logPath");
			List<String> list = (List<String>) JSONUtil.fromJson(logPaths, List.class);
			for (String logPath : list) {
				File logFile = new File(logPath);
				if (!isInTimingTaskLogPath(logFile)) {
					return "fail";
				}
				if(!(FileUtils.deleteTree(logFile))){
					return "fail";
				}
			}
			return "success";
		} else if ("findtimingLog".equals(actionType)) {
			// data is a file path, checked against the timing-task log directory before reading.
			String logPath = request.getParameter("data");
			try {
				File logFile = new File(logPath);
				if (!isInTimingTaskLogPath(logFile)) {
					return null;
				}
				// 定时任务日志打印JSON字符串
				String content = FileUtils.readFileToString(logFile, "UTF-8");
				
				// 用特殊分割符【===================BokeDee===================】分割每条日志
				String[] source = content.split("===================BokeDee===================");

				// 定时任务返回到UI的数据 List<Map>
				List list = new ArrayList();

				Map m = null;
				// The file holds JSON records separated by a fixed marker string; blank chunks
				// between markers are skipped and each other chunk becomes one map.
				for (String str : source) {
					// 去掉日志空行
					if (str.trim().length() != 0) {
						// 内层json字符串转为map
						m = JSONUtil.fromJsonToMap(str);
						// 封装到list结果集中
						list.add(m);
					}
				}
				return JSONUtil.toJson(list);
			} catch (Exception e) {
				return null;
			}
		} else if ("deleteLog".equals(actionType)) {
			// text is a JSON array of the entries to delete, in the same shape as the listing
			// returned.
			List<Map> datas = (List<Map>) JSONUtil.fromJson(request.getParameter("text"), List.class);
			String logType = request.getParameter("logType");
			// Database mode deletes one row per trace id; an error stops the loop and returns null
			// after logging, with rows already deleted gone.
			if (exist&&"runtimeLog".equalsIgnoreCase(logType)) {
				try {
					for (Map map : datas) {
						String deleteSql = "delete  from bokedee_runtimeexceptionlog where bokedee_log_trace_id = ?";
						JdbcUtils.update(gsdsm.getDataSource(), deleteSql,
								new Object[] { map.get("bokedee_log_trace_id").toString() }, false);
					}
					return "success";
				} catch (Exception e) {
					logger.error("删除运行异常日志失败!" + e);
					return null;
				}
			} else {
				// File mode builds each entry's path by log type, checks it lies under that type's
				// base directory and deletes it; the first failure returns "fail".
				for (Map map : datas) {
					String interfaceName = request.getParameter("interfaceName");
					String logPath = null;
					if ("startLog".equalsIgnoreCase(logType)) {
						logPath = DeployConstant.LOG_STARTLOG_PATH + "/" +
								map.get("text") + "/" + map.get("date") + "/" + map.get("fileName");
					} else if ("synchroniseLog".equalsIgnoreCase(logType)) {
						logPath = DeployConstant.LOG_SYNLOG_PATH + "/" +
								map.get("date") + "/" + map.get("fileName");
					} else if ("debugLog".equalsIgnoreCase(logType)) {
						logPath = DeployConstant.LOG_DEBUGLOG_PATH + "/" +
								interfaceName + "/" + map.get("text") + "/" + map.get("date") + "/" + map.get("fileName");
					} else if ("runtimeLog".equalsIgnoreCase(logType)) {
						logPath = DeployConstant.LOG_RUNTIMELOG_PATH +
								"/" + interfaceName + "/" + map.get("text") + "/"
								+ map.get("date") + "/" + map.get("fileName");
					}
					if (!isInLogPath(new File(logPath), logType)) {
						return "fail";
					}
					if(!(FileUtils.deleteTree(new File(logPath)))){
						return "fail";
					}
				}
				// Only runtime logs are indexed, so other types finish here.
				if(!"runtimeLog".equals(logType)){
					return "success";
				}
				String indexPath = DeployConstant.RUNTIME_LOG_LUCENE_INDEX_PATH;
				LuceneUtils logOperateLuceneUtils = new LuceneUtils(indexPath);
				try{
				logOperateLuceneUtils.beginWriter();
				for (Map data : datas) {
						String fileName = (String) data.get("fileName");
						// Index entries are removed by file name so searches stop returning
						// deleted files; the writer is closed in the finally block.
						logOperateLuceneUtils.delDoc(new String[]{"fileName"}, new String[] {fileName});
					}
					return "success";
				}finally{
					logOperateLuceneUtils.closeWriter();
				}
		}
			} else if("keywordJudge".equals(actionType)) {
				// Tells the UI whether keyword search is on: "1" in database mode, "0" in file
				// mode.
				String flag="0";
				if(exist) {
					flag="1";
				}
			return flag;
			}
		return null;
	}

	/**
	 * Serves a cached page: picks the runtime or debug cache directory, reads the list of pages
	 * written by logCache, sums their sizes for total and returns page pageNum, which is 1-based,
	 * so pageNum 2 reads index 1; pageNum must lie within the page count.
	 */
	private Map logCacheRead(String pageNum, String uuid, String logType) throws Exception {
		List<List> list=null;
		int total=0;
		String cacheLogPath = "runtimeLog".equals(logType)?DeployConstant.LOG_RUNTIMELOGCACHE_PATH:DeployConstant.LOG_DEBUGLOGCACHE_PATH;
		Map map = new HashMap();
		File file = new File(cacheLogPath+"/"+uuid);
		if(file.exists()) {
			try(ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))){
				list = (List<List>) ois.readObject();
			} catch (IOException e) {
				logger.error("LogCache读取异常!");
			}
		}
		for (List evList : list) {
			total+=evList.size();
		}
		map.put("logData", getRetryInfo(list.get(Integer.valueOf(pageNum)-1)));
		map.put("total", total);
		map.put("uuid", uuid);
		return map;
	}

	/**
	 * Splits a sorted list into pages and serializes them to a file named by a fresh uuid. Each
	 * page is copied into a new ArrayList because a subList view cannot be serialized. For 250
	 * rows and pageSize 100 the ranges are 0 to 100, 100 to 200 and 200 to 250. A write error is
	 * logged and the uuid is still returned.
	 */
	private String logCache(List<Map> log, int pageSize,String cacheLogPath) throws Exception {
		UUIDHexGenerator idg = new UUIDHexGenerator();
		String uuid = idg.generate().toString();
		List list = new ArrayList();
		int size = log.size();
		for(int i=0; i<size; i=i+pageSize) {
			int toIndex = i + pageSize>size?size:i + pageSize;
			List subList = new ArrayList();
			subList.addAll(log.subList(i, toIndex));
			list.add(subList);
		}
		File file = new File(cacheLogPath+"/"+uuid);
		FileUtils.createFile(file);
		try(ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));){
			oos.writeObject(list);
		}catch (IOException e) {
			logger.error("LogCache读取异常!");
		}
		return uuid;
	}

	/**
	 * Searches the runtime log index by service name, interface name and date range, with optional
	 * text on the payload field, sorts the hits and returns the 100-row page numbered pageNum.
	 * Text without a space is sent as a wildcard term, text with spaces as a tokenized query. A
	 * pageNum past the last page leaves logData unset, and errors are logged and leave the map
	 * with only uuid and possibly total.
	 */
	private Map findIndexForContent(String interfaceName,String serviceName,String start,String end,String content,String pageNum,String uuid) throws IOException {
		String indexPath = DeployConstant.RUNTIME_LOG_LUCENE_INDEX_PATH;
		List<Map> data=null;
		Map map = new HashMap();
		map.put("uuid", uuid);
		LuceneUtils read = new LuceneUtils(indexPath);
		try{
			read.beginReader();
			
			String [] wildcardIndexTitle = null;
			String [] wildcardIndexInfo = null;//支持精确查询
		    String [] indexSplitTitle = null;
		    String [] indexSplitInfo = null;//支持分词查询
		    if(content!=null&&!"".equals(content.trim())){
				if(!content.trim().contains(" ")){
					wildcardIndexTitle = new String[]{"payloadStr"};
		    		wildcardIndexInfo = new String[]{content.trim()};
		    	}else{
		    		indexSplitTitle = new String[]{"payloadStr"};
		    		indexSplitInfo= new String[]{content.trim()};
		    	}
		    }
		    String [] directInfoTitle = {"text", "date", "time", "fileName", "interfaceName"};
		    
		    
		    String [] termIndexTitle = {"text","interfaceName"};
		    String [] termIndexInfo = {serviceName,interfaceName};

		    
		    data = read.mixSearch(termIndexTitle,termIndexInfo,wildcardIndexTitle,wildcardIndexInfo,indexSplitTitle,indexSplitInfo,
		    				"date",start,end,directInfoTitle,5000);
		    
			// total counts all hits before paging; the loop steps through 100-row pages and
			// numbers them from 1, so pageNum 3 covers hits 200 to 299.
			map.put("total", data.size());
			Collections.sort(data, new LogManageComparator());
			int count=1;
			for(int i=0; i<data.size(); i=i+100) {
				int toIndex = i + 100>data.size()?data.size():i + 100;
				
				if(Integer.valueOf(pageNum)==count) {
						map.put("logData", getRetryInfo(data.subList(i, toIndex)));
					}count++;
			}
		}catch(Exception e){
			logger.error("获取日志异常!["+e.getCause()+"]");
		}finally{
			if (read != null) {
				read.closeReader();
			}
		}
		
		return map;
	}

	/**
	 * Adds index entries for the given runtime log rows. A failure is logged and the count stays
	 * 0, and the writer is closed in every case.
	 */
	private void addTodayIndex(List<Map> list) throws IOException {
		int addIndexSize=0;
		String indexPath = DeployConstant.RUNTIME_LOG_LUCENE_INDEX_PATH;
		LuceneUtils add = new LuceneUtils(indexPath);
		try{
			add.beginWriter();
			
			addIndexSize= IndexlogOperator.addIndexFromRuntimeLog(add,list);
		}catch(Exception e){
			logger.error("索引添加异常!");
		}finally{
			add.closeWriter();
		}
		logger.info("成功添加["+addIndexSize+"]条索引");
	}

	/**
	 * Lists log files under the given directory whose date folders fall in the range, one map per
	 * file with display name, date, time, status and the File itself. Returns an empty list when
	 * the directory cannot be resolved from the work directory.
	 */
	private List findLogFromFile(String interfaceName, String serviceName, Date startDate, Date endDate, String logType,
			String interfaceLogPath) {
		List list = new ArrayList();
		WorkConfigFileRead wcf = new WorkConfigFileRead(DeeDeployWork.getInstance().getWorkDir());
		File interfaceLoadConfigLogFile = wcf.readFileByPath(interfaceLogPath);
		
		
		if (null != interfaceLoadConfigLogFile) {
			// The end bound is moved to the last millisecond of the end day so that files from
			// that whole day are included.
			FileFilter ff = new FileNameDateFileFilter(startDate.getTime(),
					endDate.getTime() + 24 * 60 * 60 * 1000 - 1);
			File[] dateFiles = interfaceLoadConfigLogFile.listFiles(ff);
			for (File dateFile : dateFiles) {
				File[] logContentFiles = dateFile.listFiles();
				for (File logContentFile : logContentFiles) {
					Map map = new HashMap();
					// Debug and runtime entries show the service name, other types show the
					// interface name.
					if ("debugLog".equalsIgnoreCase(logType) || "runtimeLog".equalsIgnoreCase(logType)) {
						map.put("text", serviceName);
					} else {
						map.put("text", interfaceName);
					}
					SimpleDateFormat sdfl = new SimpleDateFormat("HHmmss");
					
							map.put("date", dateFile.getName());
					
							// Time is the file's last-modified time as HHmmss, not a value stored
							// in the file.
							map.put("time", sdfl.format(new Date(logContentFile.lastModified())));
							map.put("fileName", logContentFile.getName());
							// A name ending in _0.txt is a success (0); any other name, such as
							// x_1.txt, is counted as a failure (1).
							if(logContentFile.getName().endsWith("_0.txt")) {
								map.put("logStatus", 0);//成功
							}else {
								map.put("logStatus", 1);//失败
							}
							map.put("interfaceName", interfaceName);
							map.put("log", logContentFile);
							list.add(map);
				}
			}
		}
		return list;
	}

	/**
	 * Deserializes each entry's runtime log file and merges all of its fields except
	 * origin_payload into the entry, replacing keys with the same name. The payload is removed to
	 * keep the listing small. An unreadable file is logged and leaves that entry unchanged.
	 */
	private List getRetryInfo(List<Map> lm) {
		for (Map m : lm) {
			String interfaceName = (String) m.get("interfaceName");
			String logPath = DeployConstant.LOG_RUNTIMELOG_PATH + "/"+ interfaceName +"/" + m.get("text") + "/"
					+ m.get("date") + "/" + m.get("fileName");
			try (DeeObjectInputStream ois = new DeeObjectInputStream(interfaceName,(String) m.get("text"),
					new FileInputStream(logPath))) {
				Map om = (Map) ois.readObject();
				om.remove("origin_payload");
				m.putAll(om);
			} catch (Exception e) {
				logger.error(logPath+ "payload反序列化异常!",e);
			}
		}
		return lm;
	}

	/**
	 * Completed by the where clause built in findIdxErrLog, which adds the interface, date and
	 * group by parts.
	 */
	private String querySql="SELECT SERVICENAME,INTERFACENAME,FILE_DATE,COUNT(INTERFACENAME) AS TOTAL FROM BOKEDEE_RUNTIMEEXCEPTIONLOG";
	private String distinctSql="SELECT DISTINCT INTERFACENAME FROM BOKEDEE_RUNTIMEEXCEPTIONLOG";
	
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
	 * appended to the base keeps a sibling folder whose name only starts with the base name from
	 * matching, and the base directory itself does not match.
	 */
	private boolean isInTimingTaskLogPath(File file) throws IOException {
		String base = new File(DeployConstant.LOG_TIMINGTASK_PATH).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Selects the base directory by log type; any type not named, including null, is checked
	 * against the runtime log directory.
	 */
	private boolean isInLogPath(File file, String logType) throws IOException {
		String basePath = "startLog".equalsIgnoreCase(logType) ? DeployConstant.LOG_STARTLOG_PATH
				: "synchroniseLog".equalsIgnoreCase(logType) ? DeployConstant.LOG_SYNLOG_PATH
				: "debugLog".equalsIgnoreCase(logType) ? DeployConstant.LOG_DEBUGLOG_PATH
				: DeployConstant.LOG_RUNTIMELOG_PATH;
		String base = new File(basePath).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Removes every { and } character and trims the rest, so " {abc} " becomes "abc".
	 */
	private String filterString(String str) {
		 String regEx = "[{}]";
		 Pattern p   =   Pattern.compile(regEx);
		 Matcher m   =   p.matcher(str);
		 return m.replaceAll("").trim();
	}
}
