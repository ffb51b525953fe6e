/*
 * One Spring endpoint handles scheduled-task management and picks its action from the actionType
 * request parameter. The actions save, list, delete, start and stop tasks, check cron expressions
 * and task-name uniqueness, fill comboboxes, and return table-creation SQL. A license check
 * counting interfaces and their services runs before any action, and a failure message becomes the
 * response body. Task definitions are turned into flat string maps and passed to
 * TimingTaskContextManage for scheduling. User tasks are stored through IDeployDataAccess, while
 * system tasks are read through ICoreDataAccess, and exceptions inside the dispatch are returned
 * as their message text.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.timingtask.TimingTaskContextManage;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.ProcessCheck;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InterfaceTimingTaskController {

	
	protected transient Log logger = LogFactory.getLog(getClass());
	@Autowired
	private BusinessDataProcess businessDataProcess;
	@Autowired
	private IDeployDataAccess deployDataAccess;
	@Autowired
	private TimingTaskContextManage timingTaskContextManage;
	@Autowired
	private ICoreDataAccess coreDataAccess;
	
	/**
	 * 请求参数中动作类型的字段名称：actionType。 定时任务Handle
	 */
	private final String ACTIONTYPE = "actionType";


	/**
	 * Accepts GET or POST and always answers with a text/plain body, JSON-encoded where the result
	 * is structured; exceptions from the license check are outside the try block and are not
	 * turned into a message.
	 */
	@RequestMapping(path="interfaceTimingTaskController.do",produces="text/plain;charset=UTF-8",method = { RequestMethod.GET, RequestMethod.POST })public ResponseEntity TimingTaskHandle(HttpServletRequest request) {
		//License校验
		List interfaces = deployDataAccess.findAllInterfaceList();
		// The interface count and the per-interface service count both come from the same
		// interface list, so the license limit is checked against what is currently deployed; any
		// answer other than "success" stops the request.
		String licErrMsg = LicInfoVerify.verify(request,interfaces.size(),deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
		if (!"success".equals(licErrMsg)) {
			return ResponseEntity.ok(licErrMsg);
		}
		// A missing or unknown actionType matches no branch, so the method falls through to the
		// final return with a null result.
		String actionType = request.getParameter(this.ACTIONTYPE);
		String result = null;
		// The timestamp is taken once per request and is used only by addTimingTask for createtime
		// or modifytime.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final IIdentifierGenerator generator = new UUIDHexGenerator();
		final String dateTime = sdf.format(new Date());		

		try {
			if ("addTimingTask".equals(actionType)) {
					result = "success";
					String str = request.getParameter("timingtaskJson");
					Map map = (Map) JSONUtil.fromJsonToMap(str);
					// The cluster value is unboxed directly, so a JSON body without a boolean
					// cluster field throws and is reported by the outer catch; cluster mode also
					// needs a configured task datasource containing the BOKEDEE_JOB_DETAILS table.
					if((Boolean) map.get("cluster")){
						Map smap = deployDataAccess.getSystemConfigMap();
						if(smap==null||!smap.containsKey("timingtaskDatasouceId")||((String)smap.get("timingtaskDatasouceId")).isEmpty()){
							return ResponseEntity.ok("选择了 [集群模式]，但是没有到 [其他信息] -> [系统信息] 里配置  [定时任务数据源]");
						}
						String timingds = (String)smap.get("timingtaskDatasouceId");
						if(!ProcessCheck.checkTableExist(deployDataAccess,timingds,"BOKEDEE_JOB_DETAILS")){
							return ResponseEntity.ok("选择了 [集群模式]，但是没有到 [其他信息] -> [系统信息] -> [定时任务数据源] 的数据源里执行建表语句 ");
						}
					}
					// An empty id marks a new task, which gets a generated hex id and a
					// createtime; an existing task keeps the createtime the client sent and gets a
					// fresh modifytime.
					if(map.get("id").equals("")){	
						map.put("id", generator.generate().toString());
						map.put("createtime", dateTime);
					}else{
						map.put("createtime", map.get("createtime"));
						map.put("modifytime", dateTime);
					}
					Map<String,String> timeTask = new LinkedHashMap<String,String>();
					// When tasktype is anything but "true", task is a list whose first element
					// carries the cron expression; when it is "true", task is a single map
					// describing an interval schedule.
					if(!("true").equals(map.get("tasktype").toString())){
						String cron = (String) ((Map)((List)map.get("task")).get(0)).get("crons");
						timeTask.put("cron", cron);
					}else{
						String starttime = (String) ((Map)map.get("task")).get("starttime");
						String endtime = (String) ((Map)map.get("task")).get("endtime");
						String intervaltime =  (String) ((Map)map.get("task")).get("intervaltime");
						String runtimes =  (String) ((Map)map.get("task")).get("runtimes");
						timeTask.put("starttime", starttime);
						timeTask.put("endtime", endtime);
						// The interval arrives in seconds and is stored in milliseconds, e.g. "30"
						// becomes "30000"; a non-numeric value throws NumberFormatException and is
						// reported by the outer catch.
						timeTask.put("intervaltime", Integer.toString(Integer.parseInt(intervaltime)*1000));
						timeTask.put("runtimes", runtimes);
						
					}
					timeTask.put("tasktype", map.get("tasktype").toString());
					boolean enable = (Boolean) map.get("enable");
					String id  = (String) map.get("id");				
					String interfaceId = (String) map.get("interfaces");
					timeTask.put("id", id);
					timeTask.put("interfaceId", interfaceId);
					timeTask.put("serviceId", (String) map.get("service"));
					String property = System.getProperty("java.io.tmpdir");
					UUID uuid = UUID.randomUUID();
					// Each save builds a new random path under the JVM temp directory, so an
					// edited task gets a different url from its previous save; the same path goes
					// into both the scheduler config and the persisted record.
					String url = property+"/"+uuid+".timetask.xml";
					timeTask.put("url", url);
					timeTask.put("jobtype", String.valueOf(map.get("jobtype")));
					timeTask.put("taskname", String.valueOf(map.get("taskname")));
					timeTask.put("cluster", String.valueOf(map.get("cluster")));
					map.put("url", url);	
					// Scheduling happens only when enable is false; with enable true the
					// definition is only persisted.
					if(!enable){
						timingTaskContextManage.buildTimeTaskConfigAndStart(timeTask);
					}
					// Persisting comes after scheduling, so an exception from the scheduler
					// prevents the record from being saved.
					deployDataAccess.saveOrUpdateTimingTask(map);
					return ResponseEntity.ok(result);
			}
			else if ("getAllTimingTask".equals(actionType)) {
				// System tasks come first and deploy tasks are appended to the same list, so the
				// list returned by the core access must be modifiable.
				List<Map> list = coreDataAccess.getSystemTimingTask();	//系统表定时任务放在CORE中
				list.addAll(deployDataAccess.findTimingTaskJson());
		    	//此处拿到所有的任务，进行任务的状态设置
		    	list = timingTaskContextManage.loadIntegrationTimingTask(list);
				return ResponseEntity.ok(JSONUtil.toJson(list));
			}
			else if ("deleteTimingTask".equals(actionType)) {		
					result = "success";
					String str = request.getParameter("id");
					deployDataAccess.deleteTiming(str);
					return ResponseEntity.ok(result);
			}
			else if ("isRightCron".equals(actionType)) {	
					String str = request.getParameter("crons");
					// "success" is returned whenever the call returns normally; if it throws, the
					// outer catch returns the exception message instead.
					deployDataAccess.isValidExpression(str);
					return ResponseEntity.ok("success");
			}
			else if ("getRecordByID".equals(actionType)) {
				String id = request.getParameter("TimingTaskId");
				// Deploy-stored tasks are looked up first, and system tasks in the core store are
				// used only when no deploy record exists.
				Map m = deployDataAccess.findOneTimingTaskJson(id);
				if(m == null){
					m = coreDataAccess.findOneTimingTaskJson(id);
				}
				return ResponseEntity.ok(JSONUtil.toJson(m));
			}
			else if ("findVMInterfaceCombobox".equals(actionType)) {
				List vminterface = new ArrayList();
				List all = deployDataAccess.findAllInterfaceList();
				int size = all.size();
				Map oneInterface = null;
				Map oneService = null;
				String interfaceName = null;
				String serviceid = null;
				List allService = null;
				List allMessageProcessor = null;

				// An interface is listed once, as soon as one of its services has a first normal
				// message processor of type vm or http; the break stops the scan of its remaining
				// services.
				for (int interfaceIndex = 0; interfaceIndex < size; interfaceIndex++) {
					oneInterface = (Map) all.get(interfaceIndex);
					interfaceName = (String) oneInterface.get("text");
					allService = deployDataAccess.findAllServiceListByInterfaceName(interfaceName);
					// 获取每一个service中是否有VM或http消息处理器，有就添加进去，并退出循环
					int Servicesize = allService.size();
					for (int serviceIndex = 0; serviceIndex < Servicesize; serviceIndex++) {
						oneService = (Map) allService.get(serviceIndex);
						serviceid = (String) oneService.get("id");
						allMessageProcessor = deployDataAccess.findMessageProcessorListByInterfaceName(all, interfaceName, serviceid, "normal");
						if (allMessageProcessor != null && allMessageProcessor.size() > 0) {
							// Only the first message processor of each service is inspected, so a
							// vm or http processor in a later position does not qualify the
							// service.
							String smallType = ((Map) allMessageProcessor.get(0))
									.get("smallType").toString();
							if (smallType.equalsIgnoreCase("vm") || smallType.equalsIgnoreCase("http") ) {
								vminterface.add(oneInterface);
								break;
							}
						}
					}

				}
				return ResponseEntity.ok(businessDataProcess.findSimpleComboboxJson(vminterface));
			}
			else if ("findVMServiceCombobox".equals(actionType)) {
				String interfaceId = request
						.getParameter("interfaceId");
				List allService = deployDataAccess.findAllServiceList(interfaceId);
				List vmservice = new ArrayList();
				Map oneService = null;
				String serviceid = null;
				int size = allService.size();
				List allMessageProcessor = null; 
				// Unlike the interface scan, this loop has no break, so every qualifying service
				// of the interface is added.
				for (int serviceIndex = 0; serviceIndex < size; serviceIndex++) {
					oneService = (Map) allService.get(serviceIndex);
					serviceid = (String) oneService.get("id");
					allMessageProcessor = deployDataAccess.findMessageProcessorList(interfaceId, serviceid, "normal");
					if(allMessageProcessor != null && allMessageProcessor.size() > 0){
						String smallType = ((Map) allMessageProcessor.get(0)).get("smallType").toString();
						if(smallType.equalsIgnoreCase("vm") || smallType.equalsIgnoreCase("http")){
							vmservice.add(oneService);
						}
					}
				}
				return ResponseEntity.ok(businessDataProcess.findSimpleComboboxJson(vmservice));
			}
			else if ("startTimingTask".equals(actionType)) {
				String timingTaskId = request.getParameter("TimingTaskId");
				Map timingjob = deployDataAccess.findOneTimingTaskJson(timingTaskId);
		    	Map<String,String> map = new LinkedHashMap<String,String>();
		    	if(timingjob == null){
		    		timingjob = coreDataAccess.findOneTimingTaskJson(timingTaskId);
		    		map.put("isSystem",String.valueOf(timingjob.get("isSystem")));
		    		String cron = (String) ((Map)((List)timingjob.get("task")).get(0)).get("crons");
					map.put("cron", cron);
		    	}else{
		    		//获取这些属性来组装任务
					String interfaceId = (String) timingjob.get("interfaces");
					String serviceId = (String) timingjob.get("service");
					String url = (String) timingjob.get("url");
					//组装配置
					map.put("interfaceId", interfaceId);
					map.put("serviceId", serviceId);
					map.put("url", url);
					map.put("tasktype", timingjob.get("tasktype").toString());
			    	
					if(!("true").equals(timingjob.get("tasktype").toString())){
						String cron = (String) ((Map)((List)timingjob.get("task")).get(0)).get("crons");
						map.put("cron", cron);
					}else{
						String starttime = (String) ((Map)timingjob.get("task")).get("starttime");
						String endtime = (String) ((Map)timingjob.get("task")).get("endtime");
						// The interval is converted from seconds to milliseconds here as well,
						// e.g. 5 becomes "5000", so tasks started later use the same unit as tasks
						// scheduled at save time.
						Integer intervaltime = Integer.parseInt((String) ((Map)timingjob.get("task")).get("intervaltime"));
						String runtimes = (String) ((Map)timingjob.get("task")).get("runtimes");
						map.put("starttime", starttime);
						map.put("endtime", endtime);
						map.put("intervaltime",Integer.toString(intervaltime*1000));
						map.put("runtimes", runtimes);
						
					}
		    	}
				map.put("jobtype", String.valueOf(timingjob.get("jobtype")));
				map.put("id", timingTaskId);
				map.put("taskname", String.valueOf(timingjob.get("taskname")));
				map.put("cluster", String.valueOf(timingjob.get("cluster")));
				// The boolean from the scheduler is mapped to "success" or "fail", and nothing is
				// persisted on this path.
				boolean start = timingTaskContextManage.buildTimeTaskConfigAndStart(map);
				return ResponseEntity.ok(start?"success":"fail");
			}
			else if ("stopTimingTask".equals(actionType)) {
				result = "success";
				String timingTaskId = request.getParameter("TimingTaskId");
				boolean stop = timingTaskContextManage.stopTimeTask(timingTaskId);
				return ResponseEntity.ok(stop?result:"error");
			}
			else if ("isOnlyOne".equals(actionType)) {
				result = "success";
				String timingTaskId = request.getParameter("id");
				String taskname = request.getParameter("taskname");
				// The name is URL-decoded as UTF-8 before comparison, and a missing taskname
				// parameter throws during decoding.
				taskname = URLDecoder.decode(taskname,"UTF-8");
		    	List<Map> list = coreDataAccess.getSystemTimingTask();
				list.addAll(deployDataAccess.findTimingTaskJson());
				for(Map m : list){
					// The name counts as a duplicate only when it belongs to a task with a
					// different id, so saving an existing task under its own name passes.
					if(taskname.equals(m.get("taskname")) && !m.get("id").toString().equals(timingTaskId)){
						return ResponseEntity.ok("error");
					}
				}
				return ResponseEntity.ok(result);
			}
			else if ("getJobTypeCombox".equals(actionType)) {
				String jobType = FileReadUtil.readFileWithCl("coreConfig/timingTask/jobType.json");
				// The classpath file is parsed into a list and serialized again, so malformed JSON
				// fails here rather than in the client.
				return ResponseEntity.ok(JSONUtil.toJson(JSONUtil.fromJson(jobType,List.class)));
			}
			else if ("getJobTypeComboxDisplayField".equals(actionType)) {
				String value = request.getParameter("value");
				String jobType = FileReadUtil.readFileWithCl("coreConfig/timingTask/jobType.json");
				List<Map> list = (List<Map>)JSONUtil.fromJson(jobType,List.class);
				for(Map m : list){
					// containsValue matches the value against every field of an entry, not a
					// specific key, and the first matching entry's displayField is returned.
					if(m.containsValue(value)){
						return ResponseEntity.ok(m.get("displayField"));
					}
				}
				return ResponseEntity.ok("不存在的类型");
			}
			else if ("findTaskLogCombobox".equals(actionType)) {
				return ResponseEntity.ok(JSONUtil.toJson(deployDataAccess.findTimingTaskCombobox()));
			}else if ("getTimingtaskSql".equals(actionType)) {
				String dsid = request.getParameter("dsid");	
				Map<String, Object> rs = new HashMap<String, Object>();
				try {
					rs.put("result", true);
					// The first array element is a status code and, on success, the second element
					// holds the SQL; failures are reported as result false with a message instead
					// of throwing.
					Object[] rss = timingTaskContextManage.getTimingtaskSql( deployDataAccess, dsid);
					if((Integer)rss[0]==1){		//查询正常
						rs.put("data", rss[1]);
					}else if((Integer)rss[0]==2){	//查询重复创建
						rs.put("result", false);
						rs.put("data", "数据库表已经存在！！！");
					}else if((Integer)rss[0]==3){	//数据库不支持
						rs.put("result", false);
						rs.put("data", "数据库类型不支持，目前只支持ORACLE、SQLSERVER、Mysql！！！");
					}else{		//未知错误
						rs.put("result", false);
						rs.put("data", "获取建表语句失败！！！");
					}
					
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					rs.put("result", false);
					rs.put("data", e.getMessage());
				}						
				return ResponseEntity.ok(JSONUtil.toJson(rs));
			}else if ("getDumpTaskSql".equals(actionType)) {
				String dsid = request.getParameter("dsid");	
				Map<String, Object> rs = new HashMap<String, Object>();
				try {
					rs.put("result", true);
					// Uses the same status-code scheme as getTimingtaskSql, but for the dump-task
					// tables.
					Object[] rss = timingTaskContextManage.getDumpTaskSql( deployDataAccess, dsid);
					if((Integer)rss[0]==1){		//查询正常
						rs.put("data", rss[1]);
					}else if((Integer)rss[0]==2){	//查询重复创建
						rs.put("result", false);
						rs.put("data", "数据库表已经存在！！！");
					}else if((Integer)rss[0]==3){	//数据库不支持
						rs.put("result", false);
						rs.put("data", "数据库类型不支持，目前只支持ORACLE、SQLSERVER、Mysql！！！");
					}else{		//未知错误
						rs.put("result", false);
						rs.put("data", "获取建表语句失败！！！");
					}
					
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					rs.put("result", false);
					rs.put("data", e.getMessage());
				}						
				return ResponseEntity.ok(JSONUtil.toJson(rs));
			}
		}
		catch (Exception e) {
			// Exceptions without a message fall back to toString, e.g. a NullPointerException with
			// no message yields its class name.
			result = e.getMessage();
			if (result == null) {
				result = e.toString();
			}
			logger.error(e.getMessage(), e);
		}
		// Reached only after a caught exception or when no branch matched, so the body is either
		// the error text or null.
		return ResponseEntity.ok(result);
	}
	
}
