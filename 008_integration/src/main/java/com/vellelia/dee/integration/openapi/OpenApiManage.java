/*
 * Serves external API calls against the integration engine: starting and stopping interfaces,
 * listing interfaces with their services, paging runtime and error logs, retrying a failed service
 * run from a stored trace id, reading per-service extension remarks, and checking signed requests.
 * Interface lifecycle goes through the integration context manager, interface and service metadata
 * come from deploy data access, and error-log rows come from the global store data source through
 * hand-built SQL. Both log queries add an interface description to each row, taken from
 * interfaceDescription. checkRequest hashes the configured secret, the body and the secret again
 * with MD5, and compares the uppercase hex result with the caller's sign.
 */
package com.vellelia.dee.integration.openapi;

import com.vellelia.dee.integration.classloader.DeeClassLoader;
import com.vellelia.dee.integration.classloader.DeeClassLoaderHelper;
import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.integration.monitor.manage.GlobalStoreDataSourceManage;
import com.vellelia.dee.integration.timingtask.taskjob.StoreRuntimeExceptionLogTaskjob;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.dee.integration.util.ServiceRetryUtils;
import com.vellelia.dee.integration.util.WebServiceUtils;
import com.vellelia.dee.integration.web.interfaceStatusLog.InterfaceRunStatus;
import com.vellelia.dee.integration.web.interfaceStatusLog.LogOperate;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.util.FileNameDateFileFilter;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.LogManageComparator;
import com.vellelia.dee.web.util.StringUtils;
import com.vellelia.dee.web.util.WorkConfigFileRead;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class OpenApiManage {
	/**
	 * Written to only by databaseType, to warn about an unrecognised database product.
	 */
	protected Log logger = LogFactory.getLog(this.getClass());
	@Autowired
	IntegrationContextManage icm;
	@Autowired
	IDeployDataAccess deployDataAccess;
	@Autowired
	InterfaceRunStatus interfaceRunStatus;
	@Autowired
	GlobalStoreDataSourceManage gsdsm;
	/**
	 * errorLog calls run() on this job before counting rows, so the query sees whatever the job
	 * has stored by then.
	 */
	@Autowired
	StoreRuntimeExceptionLogTaskjob srelTaskjob;
	/**
	 * A second reference to the integration context manager; this one is passed to
	 * ServiceRetryUtils.serviceRetry, while icm handles start, stop and context loading.
	 */
	@Autowired
	IntegrationContextManage Icm;
	/**
	 * 变更接口状态 start|stop
	 * @param interfacesAll
	 * @throws Exception
	 */
	public List<Map<String ,Object>> changeInterfaceStatus(List<Map<String ,Object>> interfacesAll) throws Exception {
		// Each request map is updated in place with a "msg" entry, and the same list is returned,
		// so callers read results from their own input; a missing action falls to the failure
		// branch.
		for(Map<String ,Object> map:interfacesAll){
			String action = (String) map.get("action");
			String interfaceName = (String) map.get("interfaceName");
			if ("start".equals(action)) {
				if(this.icm.start(interfaceName)){
					map.put("msg", "成功");
				}else{
					map.put("msg", "失败");
				}
			} else if ("stop".equals(action)) {
				// stop only calls icm.stop when the interface has a loaded context that is
				// running; an absent or already stopped context is reported as success, so
				// stopping twice gives "成功" both times.
				if(icm.getFolderContextMap().containsKey(interfaceName)){
					// The cast assumes every value in the folder context map is a
					// FileSystemXmlApplicationContext; any other type throws ClassCastException.
					if(((FileSystemXmlApplicationContext) icm.getFolderContextMap().get(interfaceName)).isRunning()){
						if(this.icm.stop(interfaceName)){
							map.put("msg", "成功");
						}else{
							map.put("msg", "失败");
						}
					}else{
						map.put("msg", "成功");
					}
				}else{
					map.put("msg", "成功");
				}


			} else {
				map.put("msg", "失败[不正常的action]");
			}
		}
		return interfacesAll;
	}

	public List<Map<String, Object>> interfaceRunManagerStoreJson() throws Exception {
		// Runs the context manager's load step before reading statuses, so the status list is
		// built after it.
		this.icm.loadNewIntegrationContext();
		List<Map<String, Object>> ls = new ArrayList<Map<String, Object>>();
		//获取所有的接口
		List<Map<String, Object>> list = interfaceRunStatus.interfaceRunStatusInfo(deployDataAccess);
		for(Map<String, Object> map : list){
			//过滤生产接口
			if(map.containsKey("runMode")&&map.get("runMode").equals("生产(W)")){
				continue;
			}
			Map<String, Object> m = new HashMap<String, Object>();
			//设置接口名称
			m.put("interfaceName", map.get("text"));
			//设置接口ID
			m.put("interfaceId", map.get("id"));
			//设置接口描述
			m.put("description", map.get("description"));
			//设置内部接口状态
			if(map.get("mode").equals("stop")){
				// The reported status is the opposite of the mode: mode "stop" gives status
				// "start" and mode "start" gives "stop"; any other mode leaves status unset, and a
				// null mode throws NullPointerException.
				m.put("status", "start");
			}else if(map.get("mode").equals("start")){
				m.put("status", "stop");
			}
			ls.add(m);
		}
		return ls;
	}

	public List<Map<String, Object>> interfaceRunManagerServiceJson(List<Map<String, Object>> interfaceLisId) throws Exception {
		// Each input map must carry an interfaceId, as produced by interfaceRunManagerStoreJson;
		// the service list is attached to the same map.
		for(Map<String, Object> map : interfaceLisId){
			ArrayList<Map<String, Object>> serviceList = new ArrayList<Map<String, Object>>();
			//获取服务列表
			ArrayList<Map<String, Object>> findAllServiceList =(ArrayList<Map<String, Object>>) deployDataAccess.findAllServiceList(map.get("interfaceId").toString());
			//服务列表为空时报错
			if(findAllServiceList.size()>0){
				// Only the service's text and id are copied, renamed to serviceName and serviceId.
				for(Map<String, Object> service :findAllServiceList){
					Map<String, Object> m =new HashMap<String, Object>();
					m.put("serviceName",service.get("text"));
					m.put("serviceId",service.get("id"));
					serviceList.add(m);
				}
				map.put("serviceList",serviceList);
			}else{
				// Throwing here aborts the whole batch, but maps handled earlier in the loop
				// already hold their serviceList.
				throw new RuntimeException("接口查询失败请检查接口服务[--->  "+map.get("interfaceName")+"  <---]是否正确!");
			}
		}
		return interfaceLisId;
	}

	/**
	 *
	 * @param map
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> runtimeLog(Map map) throws Exception{
		// Builds the filter map for LogOperate.getPageMapData, fetches one page of at most 500
		// rows, and reshapes each row for the response.
		Map<String,Object> resultMap = new HashMap<>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			//数据库存储
			HashMap<String,Object> mapData = new HashMap<String,Object>();

			String interfaceName = (String) map.get("interfaceName") ;
			String serviceName  = (String) map.get("serviceName");
			// serviceName is applied as a filter only when interfaceName is also given; a service
			// name on its own is ignored.
			if(!StringUtils.isEmpty(interfaceName)) {
				mapData.put("interfaceName",interfaceName);//接口名称

				if(!StringUtils.isEmpty(serviceName)) {
					mapData.put("serviceName",serviceName);//服务名称
				}
			}
			String startDate = (String) map.get("startDate");//開始時間
			if(StringUtils.isEmpty(startDate)){
				throw new RuntimeException("开始日期不存在请检查");
			}
			// Dates are parsed as yyyy-MM-dd in the default time zone, so start is local midnight
			// of the start day.
			Date date1 = sdf.parse(startDate);
			long start = date1.getTime();
			mapData.put("start",start);//開始時間



			String endDate = (String) map.get("endDate");//結束時間
			if(StringUtils.isEmpty(endDate)){
				throw new RuntimeException("结束日期不存在请检查");
			}
			Date date2 = sdf.parse(endDate);
			// Adding 86,400,000 ms moves end to midnight after the end day, so the whole end day
			// is covered.
			long end = date2.getTime()+24*60*60*1000;
			mapData.put("end",end);//結束時間

			// pageNum must be an Integer; a null value throws NullPointerException on unboxing.
			int pageNo = (Integer) map.get("pageNum");//頁碼
			int pageSize= 500;//每頁最大條數

			mapData.put("pageNo", pageNo);
			mapData.put("pageSize", pageSize);
			// Status, elapsed-time range and ordering are fixed values handed to LogOperate; the
			// caller cannot set them.
			mapData.put("status", -1);//運行狀態
			mapData.put("useTimeStampMin", 0);//開始耗時
			mapData.put("useTimeStampMax", 999999999);//結束耗時
			mapData.put("orderByStartTime", 0);//排序方式

			//自定義的關鍵値
			Map content = (Map) map.get("keyCondition");

			// keyCondition must be present, since a null map throws here; empty or missing keys
			// add no filter.
			String key0 = (String)content.get("key0");
			String key1 = (String)content.get("key1");
			String key2 = (String)content.get("key2");
			String key3 = (String)content.get("key3");
			String key4 = (String)content.get("key4");

			if(!StringUtils.isEmpty(key0)) {
				mapData.put("key0",key0);	//關鍵値0
			}
			if(!StringUtils.isEmpty(key1)) {
				mapData.put("key1",key1);	//關鍵值1
			}
			if(!StringUtils.isEmpty(key2)) {
				mapData.put("key2",key2);	//關鍵值2
			}
			if(!StringUtils.isEmpty(key3)) {
				mapData.put("key3",key3);	//關鍵值3
			}
			if(!StringUtils.isEmpty(key4)) {
				mapData.put("key4",key4);	//關鍵值4
			}

			List<Map<String,Object>> result = new ArrayList<>();
			//获取所有记录
			Map pageMapData = LogOperate.getPageMapData(deployDataAccess,mapData);
			//取出总条数
			int totalCount = (int) pageMapData.get("totalCount");
			//取出list
			List<Map<String,Object>> list = (List<Map<String, Object>>) pageMapData.get("list");
			// The default locale pattern is used, so a numeric row number such as 1234 becomes
			// text like "1,234" with no decimal part.
			DecimalFormat format = new DecimalFormat();
			format.setDecimalSeparatorAlwaysShown(false);
			Map interfaceDescription = interfaceDescription();
			boolean fig = true;
			// Rows are changed in place: rn is dropped and traceid is renamed to the trace-id key
			// that serviceRetry reads back.
			for (Map row : list) {
				row.remove("rn");
				row.put("rownum",format.format(row.get("rownum")));
				row.put("bokedee_log_trace_id",row.get("traceid"));
				row.remove("traceid");
				row.put("description",interfaceDescription.get(row.get("interfacename")));//描述
				result.add(row);
			}
			// total is the number of rows on this page, not totalCount.
			resultMap.put("total",list.size());
			resultMap.put("pageNum", pageNo);
			// Ceiling division for the page count: 1001 rows give (1001+499)/500 = 3 pages, and
			// 1000 rows give 2.
			resultMap.put("totalNo", (totalCount+pageSize-1)/pageSize);
			resultMap.put("dataList",result);
			return resultMap;
	}

	/**
	 * 错误日志查询
	 * @param errorMap
	 * @return
	 * @throws Exception
	 */
	public Map errorLog(Map errorMap) throws Exception {
		// Error logs are read only from the database store; when no store data source exists the
		// call is refused.
		if(!gsdsm.isExist()){  //文件对接方式，不支持该功能
			throw new RuntimeException("不支持文件方式查询");
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Map queryMap = new HashMap();
		String interfaceName = (String) errorMap.get("interfaceName");
		String serviceName = (String) errorMap.get("serviceName");
		String startDateString = (String) errorMap.get("startDate");
		String endDateString = (String) errorMap.get("endDate");

		// 31 days in ms is 2,678,400,000, which exceeds int range; multiplying as Long keeps the
		// value exact.
		Long intevalTime = new Long(60*60*24*31)*new Long(1000);
		Date startDate = sdf.parse(startDateString);
		Date endDate = sdf.parse(endDateString);



		// Both dates are midnights, so a span of exactly 31 days passes and 32 days is rejected.
		if((endDate.getTime()-startDate.getTime())>intevalTime){
			throw new RuntimeException("开始日期与结束日期的间隔不能超过一个月");		}


		// pageNum must be an Integer in the request map; another numeric type throws
		// ClassCastException.
		int pageNo =(int) errorMap.get("pageNum");
		int pageSize = 500;

		Map content = (Map) errorMap.get("keyCondition");

		List<Map> list= new ArrayList<Map>();
		// file_date is matched as yyyyMMdd text, and both bounds are inclusive.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String start = df.format(startDate);//開始時間
		String end = df.format(endDate);//結束時間

		Date nowDate = new Date();
			//从数据库获取,最新的
			srelTaskjob.run();
		// ls holds bind values in the same order as the ? placeholders appended to conditions; the
		// count query and the page query both reuse the pair, so they must stay aligned.
		List ls = new ArrayList();
		StringBuffer conditions = new StringBuffer(" where ");
		//拼接代码
		if(!StringUtils.isEmpty(interfaceName)) {
			conditions.append("interfaceName=? and ");
			ls.add(interfaceName);
		}
		if(!StringUtils.isEmpty(serviceName)) {
			conditions.append("serviceName=? and ");
			ls.add(serviceName);
		}
		// The date range is always appended last, so every optional clause before it can safely
		// end in "and ".
		conditions.append("file_date>=? and file_date<=?");
		ls.add(start);
		ls.add(end);
		// A missing keyCondition throws here. Each key is stripped of braces and trimmed by
		// filterString, then wrapped in % for a substring LIKE match, so key0 "{abc} " becomes
		// "%abc%".
		if(!content.isEmpty()){
			// A null key becomes "", which is then skipped by the emptiness checks.
			String key0 = this.filterString(content.get("key0")==null?"":(String)content.get("key0"));
			String key1 = this.filterString(content.get("key1")==null?"":(String)content.get("key1"));
			String key2 = this.filterString(content.get("key2")==null?"":(String)content.get("key2"));
			String key3 = this.filterString(content.get("key3")==null?"":(String)content.get("key3"));
			String key4 = this.filterString(content.get("key4")==null?"":(String)content.get("key4"));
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
		// The row count uses the same WHERE clause as the page query; totalCount is read from its
		// "sum" column.
		String countSql = "select count(*) sum from bokedee_runtimeexceptionlog "+conditions;
		List<Map<String,Object>> result = JdbcUtils.query(gsdsm.getDataSource(),countSql,ls.toArray());
		int totalCount = Integer.parseInt(result.get(0).get("sum").toString());
		// databaseType closes the connection it is given, so a fresh connection is taken here just
		// for the check. Only codes 1 to 3 build a query; with 0, selectSql stays empty.
		int databaseType = this.databaseType(gsdsm.getDataSource().getConnection());

		String selectSql = "";
		// row_number numbers the filtered rows by file_date descending, and the outer filter keeps
		// rn in (pageSize*(pageNo-1), pageSize*pageNo], so pageNo 2 returns rows 501 to 1000.
		if(databaseType==1){//sql
			String orderby = "over(order by a.file_date desc)";
			selectSql = "select * from (select row_number() "+orderby+" " +
					"rn, a.bokedee_log_trace_id,a.errormsg,a.origin_payload,a.interfacename,a.servicename,a.file_date,a.file_time,a.filename,a.key0,a.key1,a.key2,a.key3,a.key4," +
					"a.retryperson,a.retrysuccess,a.retryfrequency,a.retryresult,a.retrytime,a.insert_time from bokedee_runtimeexceptionlog a "+conditions+") " +
					"ab where ab.rn>"+pageSize*(pageNo-1)+" and ab.rn <="+pageSize*pageNo+"";
		}else if(databaseType==2){//oracle
			// rownum is assigned before an outer predicate can use it, so the upper bound is
			// applied inside over the ordered subquery and the lower bound outside on the aliased
			// rn.
			String orderby =" order by a.file_date desc ";
			selectSql = "select * from (select rownum rn,ab.* from (select " +
					"a.bokedee_log_trace_id,a.errormsg,a.origin_payload,a.interfacename,a.servicename,a.file_date,a.file_time,a.filename,a.key0,a.key1,a.key2,a.key3,a.key4," +
					"a.retryperson,a.retrysuccess,a.retryfrequency,a.retryresult,a.retrytime,a.insert_time from bokedee_runtimeexceptionlog a "+conditions+orderby+")" +
					" ab  where rownum <="+pageSize*pageNo+") where rn>"+pageSize*(pageNo-1)+"";
		}else if(databaseType==3){//mysql
			String orderby = "";
			orderby =" order by a.file_date desc ";
			// The user variable @rownum, reset to 0 by the joined (SELECT @rownum := 0) subquery,
			// numbers the ordered rows; the outer layers filter that number as rn for the page
			// range.
			selectSql = "select t.* from (select rownum rn,ab.* from (select @rownum := @rownum +1 AS rownum," +
					"a.bokedee_log_trace_id,a.errormsg,a.origin_payload,a.interfacename,a.servicename,a.file_date,a.file_time,a.filename,a.key0,a.key1,a.key2,a.key3,a.key4," +
					"a.retryperson,a.retrysuccess,a.retryfrequency,a.retryresult,a.retrytime,a.insert_time from " +
					"(SELECT @rownum := 0) r, bokedee_runtimeexceptionlog a "+conditions+orderby+")" +
					" ab  where rownum <="+pageSize*pageNo+") t where t.rn>"+pageSize*(pageNo-1)+"";
		}

		List<Map<String,Object>> mapList = JdbcUtils.query(gsdsm.getDataSource(),selectSql, ls.toArray());
		Map interfaceDescription = interfaceDescription();
		for(Map<String,Object> map : mapList) {
			Map<String,Object> dataMap = new HashMap<>();
			dataMap.put("date", map.get("file_date"));
			dataMap.put("time", map.get("file_time"));
			dataMap.put("serviceName", map.get("servicename"));
			dataMap.put("interfaceName", map.get("interfacename"));
			dataMap.put("description", interfaceDescription.get(map.get("interfacename")));
			dataMap.put("bokedee_log_trace_id", map.get("bokedee_log_trace_id"));
			// errormsg is read as a byte array and decoded as UTF-8; unlike retryresult below, it
			// has no null check.
			String errormsg = new String((byte[]) map.get("errormsg"), "UTF-8");
			dataMap.put("errormsg", errormsg);

			dataMap.put("retryPerson", map.get("retryperson"));
			dataMap.put("retryFrequency", map.get("retryfrequency"));
			dataMap.put("retrySuccess", map.get("retrysuccess"));
			dataMap.put("key0", map.get("key0"));
			dataMap.put("key1", map.get("key1"));
			dataMap.put("key2", map.get("key2"));
			dataMap.put("key3", map.get("key3"));
			dataMap.put("key4", map.get("key4"));
			if (map.get("retryresult") == null) {
				dataMap.put("retryResult", "");
			} else {
				String retryresult = new String((byte[]) map.get("retryresult"), "UTF-8");
				dataMap.put("retryResult", retryresult);
			}
			dataMap.put("retryTime", map.get("retrytime"));
			list.add(dataMap);
		}

		//根据日期降序
		Collections.sort(list, new LogManageComparator());
		// As in runtimeLog, total counts only this page, while totalNo is derived from the full
		// count.
		queryMap.put("total", list.size());
		queryMap.put("pageNo", pageNo);
		queryMap.put("totalNo", (totalCount+pageSize-1)/pageSize);
		queryMap.put("dataList", list);
		return queryMap;
	}

	/**
	 * 根据追踪日志重试
	 * @param traceID
	 * @return
	 * @throws Exception
	 */
	public Map serviceRetry(Map traceID) throws Exception {
		// Loads the stored failure by trace id, resolves the service's inbound message processor,
		// fills in transport settings, and hands everything to ServiceRetryUtils; only retryResult
		// is returned.
		Map msg = new HashMap();
		//根据traceid获取这个数据里所需要的各种参数
		//服务名
		//描述
		//错误信息
		//origin_payload
		Map map = queryServiceRetryDate(traceID.get("bokedee_log_trace_id").toString());
		// A record already marked retrySuccess 1 is not run again, and the caller gets "已重试".
		if (map.get("retrySuccess") != null && ((Integer) map.get("retrySuccess")) == 1) {
			msg.put("retryResult", "已重试");
			return msg;
		}
		// The engine's class loader is made current and set as the thread context loader before
		// the service is run; the thread keeps it after this method returns.
		DeeClassLoader dc = DeeClassLoaderHelper.getClassLoader();
		dc.setCurrentClassLoader();
		Thread.currentThread().setContextClassLoader(dc);

		// "text" holds the service name, as set by queryServiceRetryDate.
		String serviceName = (String) map.get("text");
		String interfaceName = map.get("interfaceName").toString();
		Map serviceInfo = deployDataAccess.findServiceMapByInterAndServiceName(interfaceName, serviceName);
		String serviceId = (String) serviceInfo.get("id");//serviceId
		map.put("serviceId", serviceId);
		String interfaceId = (String) serviceInfo.get("parentId");//parentId

		// The first entry of the "normal" processor list is used as the inbound processor; an
		// empty list throws IndexOutOfBoundsException.
		Map inboundMap = (Map) deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "normal").get(0);
		String id = (String) inboundMap.get("id");
		map.put("id", id);
		// A processor with any pollingFrequency value is treated as polling.
		map.put("isPolling", inboundMap.get("pollingFrequency") == null ? false : true);
		map.put("interfaceName", interfaceName);
		map.put("smallType", inboundMap.get("smallType"));
		map.put("transformerName", inboundMap.get("text"));
		map.put("retryPerson", "openApiController");
		// Http and VM inbounds need request_channel; TCP needs the port plus the delimiter from
		// the referenced connector's JSON, which must be a numeric string for Integer.valueOf.
		if (("Http").equals(map.get("smallType")) || ("VM").equals(map.get("smallType"))) {
			map.put("request_channel", inboundMap.get("request_channel"));
		} else if (("TCP").equals(map.get("smallType"))) {
            //tcp_c_map 连接器Map
            Map tcp_c_map = JSONUtil.fromJsonToMap((String)deployDataAccess.findPublicDeployMapWithoutConvertBDParameter("Connector.json", (String)inboundMap.get("connector_ref")).get("data"));
            map.put("port", inboundMap.get("port"));
            map.put("delimiter", Integer.valueOf((String)tcp_c_map.get((Object)"delimiter")));
        }
		// The retry result is turned into text and parsed back from JSON into a HashMap.
		Map returnObject = (Map) JSONUtil.fromJson((String) ServiceRetryUtils.serviceRetry(map,Icm, gsdsm.isExist(),
				gsdsm.getDataSource()).toString(), HashMap.class);
		// retrySuccess must be present in the returned JSON, because toString() is called on it.
		if("1".equals(returnObject.get("retrySuccess").toString())) {
			msg.put("retryResult", returnObject.get("retryResult"));
		}else
			msg.put("retryResult", returnObject.get("retryResult"));
		return msg;
	}

	/**
	 * 根据traceID 查询 服务重试所需要数据
	 * @param bokedee_log_trace_id
	 * @return
	 * @throws Exception
	 */
	private  Map queryServiceRetryDate(String bokedee_log_trace_id) throws Exception {
		// Only the first row matching the trace id is used; the byte-array columns are decoded
		// into strings or objects for the retry.
		Map<String,Object> dataMap = new HashMap<>();
		//查询
		List<Map<String, Object>> mapList = JdbcUtils.query(gsdsm.getDataSource(),
				"select * from bokedee_runtimeexceptionlog  where bokedee_log_trace_id=?",new Object[]{bokedee_log_trace_id});
		if (mapList.size()>0){
			Map<String, Object> map = mapList.get(0);
			String interfaceName=(String)map.get("interfaceName");
			String serviceName=(String)map.get("serviceName");
			dataMap.put("text", serviceName);//服务名称
			dataMap.put("interfaceName", interfaceName);
			dataMap.put("date", map.get("file_date"));
			dataMap.put("time", map.get("file_time"));
			dataMap.put("fileName", map.get("filename"));
			dataMap.put("bokedee_log_trace_id", map.get("bokedee_log_trace_id"));
			String errormsg = new String((byte[]) map.get("errormsg"), "UTF-8");
			dataMap.put("errormsg", errormsg);
			// The stored payload bytes are turned back into an object by
			// WebServiceUtils.fromByteArray, which is also given the interface and service names.
			dataMap.put("origin_payload",WebServiceUtils.fromByteArray(interfaceName, serviceName,(byte[]) map.get("origin_payload")));
			dataMap.put("retryPerson", map.get("retryperson"));
			dataMap.put("retryFrequency", map.get("retryfrequency"));
			dataMap.put("retrySuccess", map.get("retrysuccess"));
			dataMap.put("key0", map.get("key0"));
			dataMap.put("key1", map.get("key1"));
			dataMap.put("key2", map.get("key2"));
			dataMap.put("key3", map.get("key3"));
			dataMap.put("key4", map.get("key4"));
			if (map.get("retryresult")==null){
				dataMap.put("retryResult", "");
			}else {
				String retryresult = new String((byte[]) map.get("retryresult"), "UTF-8");
				dataMap.put("retryResult", retryresult);
			}
			dataMap.put("retryTime", map.get("retrytime"));
			return dataMap;
		}else{
			// An unknown trace id throws instead of returning an empty map.
			throw new RuntimeException("查询结果为空请检查-bokedee_log_trace_id 是否正确");
		}

	}


	public void checkRequest(String sign,String body,String app_key) throws Exception {
		// The sign and app_key null checks run before the open-API switch is checked.
		StringBuilder sb = new StringBuilder();
		Map dsMap = this.deployDataAccess.getSystemConfigMap();
		if(sign==null){
			throw new RuntimeException("签名不存在");
		}
		if(app_key==null){
			throw new RuntimeException("appkey不存在");
		}
		// The open API counts as enabled only when isopenapi is the string "1"; a missing
		// openapi_appkey or openapi_secret then throws NullPointerException.
		if(dsMap!=null&&dsMap.containsKey("isopenapi")&&"1".equals(dsMap.get("isopenapi"))){
			if(!app_key.equals(dsMap.get("openapi_appkey").toString())){
				throw new RuntimeException("appkey不正确");
			}
			// The expected sign is MD5 over the UTF-8 bytes of secret + body + secret, as 32
			// uppercase hex characters; with secret "s" and body "b" the hashed text is "sbs". The
			// comparison is case-sensitive.
			sb.append(dsMap.get("openapi_secret").toString());
			sb.append(body);
			sb.append(dsMap.get("openapi_secret").toString());
			String p_sign = byte2hex(encryptMD5(sb.toString()));
			if(!p_sign.equals(sign)){
				throw new RuntimeException("签名不正确");
			}
		}else{
			throw new RuntimeException("未启用openApi");
		}
	}

	/**
	 * 查询接口名，服务名对应的扩展信息值
	 * @param map
	 * @return
	 * @throws Exception
	 */
	public Map interfaceKeyName(Map map) throws Exception {
		// Reads the service's MessageProcessor JSON from the interface's folder under the work dir
		// and merges the extends_remarks JSON of every processor in its "normal" list.
		String InterfaceName = null;
		String ServiceName = null;
		if(map.containsKey("interfaceName")&&map.containsKey("serviceName")){
			InterfaceName = map.get("interfaceName").toString();
			ServiceName = map.get("serviceName").toString();
			WorkConfigFileRead workConfigFolderRead = new WorkConfigFileRead(DeeDeployWork.getInstance().getWorkDir());
			File interFolder = workConfigFolderRead.readInterfaceFolder(InterfaceName);
			// The file name follows the pattern <serviceName>_MessageProcessor.json inside the
			// interface folder.
			String mpPath = interFolder.getPath()+ "/" + ServiceName + "_" + "MessageProcessor.json";
			// The canonical-path check refuses a serviceName such as "../other" whose path
			// resolves outside the interface folder.
			if(!isInsideFolder(interFolder, new File(mpPath))){
				throw new RuntimeException("请检查接口名服务名是否正确");
			}
			File mpFile = workConfigFolderRead.readFileByPath(mpPath);
			if(mpFile == null){
				throw new RuntimeException("请检查接口名服务名是否正确");
			}
			Map fileMap = JSONUtil.fromJsonToMap(FileReadUtil.readContent(mpFile));
			// A file without a "normal" list throws NullPointerException in the loop below.
			List<Map> lm = (List<Map>) fileMap.get("normal");
			//取扩展信息
			Map<String,Object> km=new HashMap<String,Object>();
			for(int i = 0;i<lm.size();i++){
				Map m = lm.get(i);
				if(m.containsKey("extends_remarks")){
					// putAll lets a later processor's remark replace an earlier one with the same
					// key.
					km.putAll(JSONUtil.fromJsonToMap(m.get("extends_remarks").toString()));
				}
			}
			return km;
		}else{
			throw new RuntimeException("接口名服务名必填");
		}
	}
	/**
	 * True only when the file's canonical path lies under the folder's canonical path; "." and
	 * ".." are resolved before the comparison.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator stops "/a/b" from matching a sibling such as "/a/bc/x".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	//加签计算
	public static String byte2hex(byte[] bytes) {
		// Produces two uppercase hex digits per byte, so the output is twice the input length.
		StringBuilder sign = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF makes the byte unsigned: -1 becomes "ff", and 10 becomes "a",
			// which gets a leading "0" below, giving "0A".
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) {
				sign.append("0");
			}
			sign.append(hex.toUpperCase());
		}
		return sign.toString();
	}

	/**
	 * Concatenates name then value for each key in sorted order, so {b=2, a=1} gives "a1b2"; a
	 * null or empty map gives "".
	 */
	private static String getParamStrFromMap(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if ((params == null) || (params.isEmpty())){
			return sb.toString();
		}
		String[] keys = (String[])params.keySet().toArray(new String[0]);
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++) {
			String name = keys[i];
			sb.append(name);
			sb.append((String)params.get(name));
		}
		return sb.toString();
	}

	public static byte[] encryptMD5(String data) throws IOException {
		// The text is hashed as UTF-8 bytes, which must match the bytes the client used when
		// signing.
		return encryptMD5(data.getBytes("UTF-8"));
	}

	public static byte[] encryptMD5(byte[] data) throws IOException {
		byte[] bytes = null;
		try {
			// The checked GeneralSecurityException from getInstance is rethrown as IOException, so
			// callers handle just one exception type.
			MessageDigest md = MessageDigest.getInstance(KEY_MD5);
			bytes = md.digest(data);
		}catch (GeneralSecurityException gse) {
			throw new IOException(gse.toString());
		}
		return bytes;
	}
	/*
	   * 去掉字符串中的{}并去除首尾空白.
	   * @param str
	   */
	private String filterString(String str){
		// Every { and } is removed before trimming, so " {abc} " becomes "abc"; the pattern is
		// compiled again on each call.
		String regEx="[{}]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	/*
	 * 从文件中获取接口服务的日志信息
	 * 为各个日志目录结构而生
	 */
	private List findLogFromFile(String interfaceName,String serviceName,Date startDate,Date endDate,String logType,String interfaceLogPath)
	{
		// Builds one entry per file found in the date-named subfolders of interfaceLogPath, for
		// the given date range.
		List list = new ArrayList();

		WorkConfigFileRead wcf = new WorkConfigFileRead(DeeDeployWork.getInstance().getWorkDir());
		File interfaceLoadConfigLogFile = wcf.readFileByPath(interfaceLogPath);
		if (interfaceLoadConfigLogFile != null) {
			// The upper bound is endDate + 86,400,000 - 1 ms, the last millisecond of the end day,
			// so folders for the end day are included.
			FileFilter ff = new FileNameDateFileFilter(startDate.getTime(), endDate.getTime() + 86400000L - 1L);
			File[] dateFiles = interfaceLoadConfigLogFile.listFiles(ff);
			for (File dateFile : dateFiles) {
				File[] logContentFiles = dateFile.listFiles();
				for (File logContentFile : logContentFiles) {
					Map map = new HashMap();
					 map.put("text", serviceName);
					 SimpleDateFormat sdfl = new SimpleDateFormat("HHmmss");
					 map.put("date", dateFile.getName());
					 // time comes from the file's last-modified instant as HHmmss, and date is the
					 // folder name as it stands.
					 map.put("time", sdfl.format(new Date(logContentFile.lastModified())));
					 map.put("fileName", logContentFile.getName());
					 map.put("interfaceName",interfaceName);

					list.add(map);
				}
			}
		}
		return list;
	}

/**
 * 数据库类型 1：sqlserver
 * 			 2：oracle
 * 			 3：mysql 
 * @param conn
 * @return
 */
private int databaseType(Connection conn){
    	  // Returns 0 for a product name that matches none of the three spellings checked per
    	  // vendor, and logs a warning.
    	  int b= 0;
	        
	        try{  
	        	
	        String ProductName = conn.getMetaData().getDatabaseProductName();
	        //数据库简称
	        conn.setAutoCommit(false);  
	        if(ProductName.indexOf("Microsoft")>-1||ProductName.indexOf("MICROSOFT")>-1
	        		||ProductName.indexOf("microsoft")>-1)
	        { 
	        	b= 1;  //sqlserver
	        	return b;
	        }
	       else if(ProductName.indexOf("ORACLE")>-1||ProductName.indexOf("oracle")>-1||
	    		   ProductName.indexOf("Oracle")>-1)
	        {
	        	b=2;  //oracle
	        	return b;
	        }
	        else if(ProductName.indexOf("MYSQL")>-1||ProductName.indexOf("MySQL")>-1||
	        		ProductName.indexOf("mysql")>-1)
	        {
	        	b=3;  //mysql
	        	return b;
	        }
	        else
	        {
	        	logger.warn("目前不支持数据库类型为["+ProductName+"]的数据库");
	        	return b;
	        }
	        }catch(Exception e){
	        	throw new RuntimeException(e);
	        }finally{
	        	// The finally block closes the connection on every path, including the early
	        	// returns, so callers must not reuse it.
	        	if(conn != null){
	        		try {
						conn.close();
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
	        	}
	        }
}
    /**关键值查询传入的默认接口描述
*/
private Map interfaceDescription() {
	// Maps interface name to description; production-mode interfaces are left out, so log rows for
	// them get a null description, and a repeated name keeps the last description.
	List<Map<String, Object>> list = interfaceRunStatus.interfaceRunStatusInfo(deployDataAccess);
   	Map<String,Object> m = new HashMap<String,Object>();
   	for(Map<String, Object> map : list){
		//过滤生产接口
		if(map.containsKey("runMode")&&map.get("runMode").equals("生产(W)")){
			continue;
		}
		//设置接口名称描述
		m.put((String)map.get("text"), map.get("description"));
	}
	return m;
}

	/**
	 * Algorithm name passed to MessageDigest.getInstance in encryptMD5.
	 */
	final static String KEY_MD5 = "MD5";
}
