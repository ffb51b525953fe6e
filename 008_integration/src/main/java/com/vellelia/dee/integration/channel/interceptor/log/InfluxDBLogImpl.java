/*
 * Stores and queries integration run logs in InfluxDB. writeLog turns one run's ordered list of
 * step maps into one BOKEDEE_INTERFACE_STATUSLOG point plus one BOKEDEE_INTERFACE_DETLOG point per
 * step, all tagged with the same fresh ID so the two measurements can be joined. readLog lists
 * status rows, readDetailLog fetches the steps for one ID, and deleteLog reuses readLog's filters
 * to remove whole runs. Writes go through the injected factory's client, while reads and deletes
 * use a client cached per connection string, whose fourth ';'-separated part is used as the
 * database name.
 */
package com.vellelia.dee.integration.channel.interceptor.log;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.dee.integration.channel.interceptor.log.clientfactory.InfluxDBClientFactory;
import com.vellelia.dee.integration.transformer.util.PropertiesObjectUtils;
import com.vellelia.dee.web.util.StringUtils;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.influxdb.InfluxDB;
import org.influxdb.dto.BoundParameterQuery;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;

public class InfluxDBLogImpl implements NodeLog {

	private Log logger = LogFactory.getLog(InfluxDBLogImpl.class);
	
	/**
	 * Injected through the setter; writeLog takes its write client from here, so it must be set
	 * before any write.
	 */
	private InfluxDBClientFactory influxDBClientFactory;
	
	/**
	 * Cached read/delete client, paired with url below; getInfluxDBClient replaces both together
	 * when a different connection string arrives.
	 */
	private InfluxDB client;
	
	private String url;
	
	private UUIDHexGenerator uuidGenerator = new UUIDHexGenerator();

	/**
	 * Step order matters: the first entry gives the run's start time and names, and the last gives
	 * its end time. An empty list makes get(0) throw, which the Throwable catch logs, so nothing
	 * is written.
	 */
	public void writeLog(List<Map<String, Object>> logObject) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			Map<String,Object> startM = logObject.get(0);
			String id = uuidGenerator.generate().toString();
			long STARTTIMESTAMP = sdf.parse((String)startM.get("Process_DateTime")).getTime();
			long endTimeStamp = sdf.parse((String)logObject.get(logObject.size()-1).get("Process_DateTime")).getTime();
			// Elapsed milliseconds between first and last step, e.g. steps at 10:00:00.000 and
			// 10:00:01.250 give 1250.
			long useTimeStamp = endTimeStamp - STARTTIMESTAMP;
			//状态表数据
			HashMap<String,Object> fields = new HashMap<>();
			fields.put("STARTTIMESTAMP", STARTTIMESTAMP);
			fields.put("ENDTIMESTAMP", endTimeStamp);
			fields.put("USETIMESTAMP", useTimeStamp);
			fields.put("TRANSFERDATASIZE", "");
			fields.put("STATUS", isNormal(logObject));
			fields.put("INTERFACEID", logObject.get(0).get("interfaceId"));
			fields.put("SERVICEID", logObject.get(0).get("serviceId"));
			fields.put("INTERFACEDESC", "");
			fields.put("SERVICEDESC", "");
			fields.put("INTERFACENAME", startM.get("interfaceName"));
			fields.put("SERVICENAME", startM.get("serviceName"));
			Map map = handleExtendsKey(logObject);
			fields.put("FLAG", "");
			fields.put("key0", (map.get("key0")==null)?"":compareStr(map.get("key0")));
			fields.put("key1", (map.get("key1")==null)?"":compareStr(map.get("key1")));
			fields.put("key2", (map.get("key2")==null)?"":compareStr(map.get("key2")));
			fields.put("key3", (map.get("key3")==null)?"":compareStr(map.get("key3")));
			fields.put("key4", (map.get("key4")==null)?"":compareStr(map.get("key4")));
			fields.put("traceid", PropertiesObjectUtils.getCurrentPropertiesObject().getPropertie("bokedee_log_trace_id").toString());
			// The status point is written before any detail point; if building it throws, the
			// catch below skips every detail point too.
			getInfluxDBClientFactory().getInfluxDBCleint().write(
					Point.measurement("BOKEDEE_INTERFACE_STATUSLOG")
					.tag("ID",id)
					.fields(fields).build()
					);
			//明细表数据
			for(Map<String,Object> m : logObject){
				HashMap<String,Object> fieldsdtl = new HashMap<>();
				fieldsdtl.put("TRANSFORMER_NAME", m.get("Transformer_Name"));
				fieldsdtl.put("PROCESS_DATETIME", (String)m.get("Process_DateTime"));
				fieldsdtl.put("PAYLOAD_TYPE", m.get("Payload_Type"));
				fieldsdtl.put("ISNORMAL", m.get("isnormal"));
				// Payload and inbound properties are stored as JSON text; readDetailLog parses
				// PAYLOAD_CONTENT back into an object.
				fieldsdtl.put("PAYLOAD_CONTENT", JSONObject.toJSONString(m.get("Payload_Content")));
				fieldsdtl.put("INBOUND_PROPERTY", JSONObject.toJSONString(m.get("Inbound_Property")));
				getInfluxDBClientFactory().getInfluxDBCleint().write(
						Point.measurement("BOKEDEE_INTERFACE_DETLOG")
						.tag("ID", id)
						.fields(fieldsdtl).build()
						);
			}
		} catch (Throwable e) {
			logger.error("Log writer to Database Error!", e);
		}
	}
	
	/**
	 * With "addTime" present it returns status rows whose ENDTIMESTAMP is later than that value;
	 * otherwise it builds a filtered, ordered and paged query from the other parameters. Either
	 * way the rows come back under "list" with lower-cased column names.
	 */
	public Map readLog(Map<String, Object> paramObject) throws Exception {
		String url = (String)paramObject.get("connectParams");
		InfluxDB influxDBClient = getInfluxDBClient(url);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Map m = new HashMap<>();
		List arrayList = new ArrayList<>();
		try {
			if(paramObject.get("addTime") != null){
				Query query = new Query(
						"SELECT time,ID,STARTTIMESTAMP,ENDTIMESTAMP,USETIMESTAMP,INTERFACENAME,SERVICENAME,STATUS,key0,key1,key2,key3,key4,traceid FROM BOKEDEE_INTERFACE_STATUSLOG WHERE \"ENDTIMESTAMP\" > "+ paramObject.get("addTime").toString()+""
						, url.split(";")[3]);
				QueryResult queryResult = influxDBClient.query(query);
				List<QueryResult.Result> results = queryResult.getResults();
				// Only the first statement's result is read; a missing or empty series list leaves
				// "list" empty.
				List<QueryResult.Series> seriesList = results.get(0).getSeries();
				if (seriesList == null || seriesList.isEmpty()) {
				} else {
					for (QueryResult.Series series : seriesList) {
						List<String> columns = series.getColumns();
						List<List<Object>> values = series.getValues();
						HashMap<String, Object> head = null;
						for (List<Object> value : values) {
							head = new HashMap();
							for (int i = 0; i < columns.size(); i++) {
								String s = columns.get(i);
								Object o = value.get(i);
								Date d = new Date();
								if (s.equals("STARTTIMESTAMP")) {
									// InfluxDB returns numeric fields as doubles, so the value
									// goes through Double before becoming epoch millis and then a
									// formatted time string.
									d.setTime(Double.valueOf(value.get(i).toString()).longValue());
									o = sdf.format(d);
								} else if (s.equals("ENDTIMESTAMP")) {
									d.setTime(Double.valueOf(value.get(i).toString()).longValue());
									o = sdf.format(d);
								} else if (s.equals("STATUS")) {
									o = Double.valueOf(value.get(i).toString()).longValue();
								} else if(s.equals("USETIMESTAMP")){
									o = Double.valueOf(value.get(i).toString()).longValue();
								}
								head.put(s.toLowerCase(), o);
							}
							arrayList.add(head);
						}
					}
				}
				m.put("list", arrayList);
			}else {
				String interfaceName = (String)paramObject.get("interfaceName");
				String serviceName = (String)paramObject.get("serviceName");
				long start = (Long)paramObject.get("start");
				long end = (Long)paramObject.get("end");
				int pageNo = (int)paramObject.get("pageNo");
				int pageSize = (int)paramObject.get("pageSize");
				// A status of -1 adds no STATUS condition.
				int status = (int)paramObject.get("status");
				Integer useTimeStampMin = (Integer)paramObject.get("useTimeStampMin");
				Integer useTimeStampMax = (Integer)paramObject.get("useTimeStampMax");
				int orderByStartTime = (int)paramObject.get("orderByStartTime");
				// Each key filter has braces stripped and is trimmed, then regex-escaped; a value
				// that ends up empty adds no condition.
				String key0 = escapeRegex(filterString((paramObject.get("key0")==null)?"":(String)paramObject.get("key0")));
				String key1 = escapeRegex(filterString((paramObject.get("key1")==null)?"":(String)paramObject.get("key1")));
				String key2 = escapeRegex(filterString((paramObject.get("key2")==null)?"":(String)paramObject.get("key2")));
				String key3 = escapeRegex(filterString((paramObject.get("key3")==null)?"":(String)paramObject.get("key3")));
				String key4 = escapeRegex(filterString((paramObject.get("key4")==null)?"":(String)paramObject.get("key4")));
				StringBuffer conditions = new StringBuffer(" where ");
				if(status != -1)
					conditions.append(" STATUS="+status+" and ");
				if(!StringUtils.isEmpty(interfaceName))
					conditions.append("\"INTERFACENAME\"='"+escapeString(interfaceName)+"' and ");
				if(!StringUtils.isEmpty(serviceName))
					conditions.append("\"SERVICENAME\"='"+escapeString(serviceName)+"' and ");
				// This clause is always appended, so the trailing " and " left by the optional
				// clauses above is always followed by a condition.
				conditions.append("\"STARTTIMESTAMP\">="+start+" and \"STARTTIMESTAMP\"<"+end+" and \"USETIMESTAMP\">="+useTimeStampMin+" and \"USETIMESTAMP\"<="+useTimeStampMax+"");
				if(!StringUtils.isEmpty(key0))
					conditions.append(" and key0=~/"+key0+"/");
				if(!StringUtils.isEmpty(key1))
					conditions.append(" and key1=~/"+key1+"/");
				if(!StringUtils.isEmpty(key2))
					conditions.append(" and key2=~/"+key2+"/");
				if(!StringUtils.isEmpty(key3))
					conditions.append(" and key3=~/"+key3+"/");
				if(!StringUtils.isEmpty(key4))
					conditions.append(" and key4=~/"+key4+"/");
						
				// 1 sorts ascending, 0 descending, and any other value adds no ORDER BY clause.
				if(orderByStartTime==1){
					conditions.append(" order by time asc ");
				}else if(orderByStartTime==0){
					conditions.append(" order by time desc ");
				}
				
				int ps = pageNo-1;
				// Offset of the first row on the page, e.g. pageNo 3 with pageSize 20 gives OFFSET
				// 40; pageNo 1 always gives 0.
				int pn = ps * pageSize;
				conditions.append(" LIMIT "+pageSize+" OFFSET "+pn+" ");
				String countSql = "select time,ID,STARTTIMESTAMP,ENDTIMESTAMP,USETIMESTAMP,INTERFACENAME,SERVICENAME,STATUS,key0,key1,key2,key3,key4,traceid from \"BOKEDEE_INTERFACE_STATUSLOG\" "+conditions;
				Query query = new Query(
						countSql
						, url.split(";")[3]);
				QueryResult queryResult = influxDBClient.query(query);
				List<QueryResult.Result> results = queryResult.getResults();
				List<QueryResult.Series> seriesList = results.get(0).getSeries();
				if (seriesList == null || seriesList.isEmpty()) {
				} else {
					for (QueryResult.Series series : seriesList) {
						List<String> columns = series.getColumns();
						List<List<Object>> values = series.getValues();
						// Row number within the series, starting at 1.0 and stored under both "rn"
						// and "rownum"; it restarts for each series.
						double count = 1;
						HashMap<String, Object> head = null;
						for (List<Object> value : values) {
							head = new HashMap();
							for (int i = 0; i < columns.size(); i++) {
								String s = columns.get(i);
								Object o = value.get(i);
								Date d = new Date();
								if (s.equals("STARTTIMESTAMP")) {
									d.setTime(Double.valueOf(value.get(i).toString()).longValue());
									o = sdf.format(d);
								} else if (s.equals("ENDTIMESTAMP")) {
									d.setTime(Double.valueOf(value.get(i).toString()).longValue());
									o = sdf.format(d);
								} else if (s.equals("STATUS")) {
									o = Double.valueOf(value.get(i).toString()).longValue();
								}
								head.put(s.toLowerCase(), o);
								head.put("rn", count);
								head.put("rownum", count);
							}
							arrayList.add(head);
							count += 1;
						}
					}
				}
				m.put("list", arrayList);
				// totalCount is always reported as 0 here; callers get only the page's rows.
				m.put("totalCount", 0);
			}
		} catch(Exception e){
			logger.error("Log writer to Database Error!", e);
			throw e;
		}
		return m;
	}

	public List readDetailLog(Map<String, Object> paramObject) throws Exception {
		String url = (String)paramObject.get("connectParams");
		String id = (String)paramObject.get("id");
		List arrayList = new ArrayList<>();
		try{
			InfluxDB influxDBClient = getInfluxDBClient(url);
			// The ID is escaped so it stays inside the single-quoted literal.
			String sql = "select TRANSFORMER_NAME,PROCESS_DATETIME,PAYLOAD_TYPE,ISNORMAL,PAYLOAD_CONTENT,INBOUND_PROPERTY  from BOKEDEE_INTERFACE_DETLOG where ID='"+escapeString(id)+"'";
			Query query = new Query(
					sql
					, url.split(";")[3]);
			QueryResult queryResult = influxDBClient.query(query);
			List<QueryResult.Result> results = queryResult.getResults();
			List<QueryResult.Series> series = results.get(0).getSeries();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (series == null || series.isEmpty()) {
			} else {
				for(QueryResult.Series series1 : series){
					List<String> columns = series1.getColumns();
					List<List<Object>> values = series1.getValues();
					HashMap<String, Object> dtl = null;
					for(List<Object> value : values){
						dtl = new HashMap();
						for(int i=0;i<columns.size();i++){
							String s = columns.get(i);
							Object o = value.get(i);
							if(s.equals("PROCESS_DATETIME")){
								// Parsing with a seconds-only pattern stops before the
								// milliseconds, so "…10:00:01.250" is returned as "…10:00:01".
								o = sdf.format(sdf.parse(o.toString()));
							}
							if(s.equals("ISNORMAL")){
								// ISNORMAL comes back as a double and is narrowed to int.
								o = new Double(o.toString()).intValue();
							}
							if(s.equals("PAYLOAD_CONTENT")){
								o = JSONObject.parse(o.toString()); // writeLog stores it as JSON text
							}
							dtl.put(s.toLowerCase(), o);
						}
						// These three properties are never written by writeLog, so each detail row
						// gets empty JSON object text for them.
						dtl.put("session_property", "{}");
						dtl.put("outbound_property", "{}");
						dtl.put("invocation_property", "{}");
						arrayList.add(dtl);
					}
				}
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		return arrayList;
	}
	
	/**
	 * Deletes the runs that readLog's filters name (all its pages), with their steps, and returns
	 * how many runs were deleted. InfluxQL deletes by tag only, so each run goes by its ID.
	 */
	public long deleteLog(Map<String, Object> paramObject) {
		Map<String, Object> all = new HashMap<>(paramObject);
		// Page 1 with Integer.MAX_VALUE rows gives OFFSET 0 and effectively no limit, and -1 skips
		// the ORDER BY, so readLog returns every matching run. If "addTime" is present, readLog's
		// addTime branch is used instead of these filters.
		all.put("pageNo", 1);
		all.put("pageSize", Integer.MAX_VALUE);
		all.put("orderByStartTime", -1);
		try {
			String url = (String) paramObject.get("connectParams");
			List<Map> runs = (List<Map>) readLog(all).get("list");
			for (Map run : runs) {
				// The key is "id" because readLog lower-cases column names; the ID is bound as a
				// parameter and both measurements are cleared in one request.
				getInfluxDBClient(url).query(BoundParameterQuery.QueryBuilder.newQuery("delete from BOKEDEE_INTERFACE_DETLOG"
						+ " where \"ID\"=$id;delete from BOKEDEE_INTERFACE_STATUSLOG where \"ID\"=$id").forDatabase(url.split(
								";")[3]).bind("id", run.get("id")).create());
			}
			return runs.size();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Unlike the read methods, failures are rethrown unchecked, so callers need no throws
			// clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns two InfluxDB CLI insert statements, one per measurement, with zero or empty values,
	 * joined by a newline. The status field set matches what writeLog writes; the detail line also
	 * names the three property fields that readDetailLog fills with "{}".
	 */
	public String getCommandLine() throws Exception {
		String insertStatuslog = "insert BOKEDEE_INTERFACE_STATUSLOG,ID=\"\" STARTTIMESTAMP=0i,ENDTIMESTAMP=0i,USETIMESTAMP=0i,TRANSFERDATASIZE=\"\",STATUS=0i,INTERFACEID=\"\",SERVICEID=\"\",INTERFACEDESC=\"\",SERVICEDESC=\"\",INTERFACENAME=\"\",SERVICENAME=\"\",FLAG=\"\",key0=\"\",key1=\"\",key2=\"\",key3=\"\",key4=\"\",traceid=\"\";";
		String inserteDetlog = "insert BOKEDEE_INTERFACE_DETLOG,ID=\"\" TRANSFORMER_NAME=\"\",PROCESS_DATETIME=\"\",PAYLOAD_TYPE=\"\",ISNORMAL=0i,PAYLOAD_CONTENT=\"\",INBOUND_PROPERTY=\"\",SESSION_PROPERTY=\"\",OUTBOUND_PROPERTY=\"\",INVOCATION_PROPERTY=\"\";";
		return insertStatuslog+"\n"+inserteDetlog;
	}

	public InfluxDBClientFactory getInfluxDBClientFactory() {
		return influxDBClientFactory;
	}

	public void setInfluxDBClientFactory(InfluxDBClientFactory influxDBClientFactory) {
		this.influxDBClientFactory = influxDBClientFactory;
	}

	public UUIDHexGenerator getUuidGenerator() {
		return uuidGenerator;
	}

	public void setUuidGenerator(UUIDHexGenerator uuidGenerator) {
		this.uuidGenerator = uuidGenerator;
	}
	
	/**
	 * Casts the value to String and returns it unchanged; a non-String value throws
	 * ClassCastException, which writeLog's catch absorbs.
	 */
	public String compareStr(Object obj){
		String str = (String) obj;
		if("null".equals(str)){
			str = "null";
		}
		return str;
	}
	
	/**
	 * Removes every '{' and '}' and trims the result, e.g. " {abc} " becomes "abc".
	 */
	private String filterString(String str){
		String regEx = "[\\{\\}]";//正则  
        Pattern p = Pattern.compile(regEx);     
        Matcher m = p.matcher(str);     
        // 替换{}为””  
        return m.replaceAll("").trim();  
	}

	// Escapes a value for use inside a /.../ InfluxQL regex literal
	private String escapeRegex(String str){
		StringBuilder sb = new StringBuilder(str.length());
		for(int i = 0; i < str.length(); i++){
			char c = str.charAt(i);
			// A backslash followed by another character is copied as a pair so escapes the caller
			// typed, such as "\.", are kept; only a trailing lone backslash is doubled.
			if(c == '\\'){
				if(i + 1 < str.length()){
					sb.append(c).append(str.charAt(++i));
				}else{
					sb.append("\\\\");
				}
			}else if(c == '/'){
				// Escaping '/' keeps the value from closing the /.../ literal early, e.g. "a/b"
				// becomes "a\/b".
				sb.append("\\/");
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// Escapes a value for use inside a single-quoted InfluxQL string literal
	private String escapeString(String str){
		if(str == null)
			return null;
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; "it's" becomes "it\'s".
		return str.replace("\\", "\\\\").replace("'", "\\'");
	}

	private InfluxDB getInfluxDBClient(String url) throws Exception{
		// Short-circuit order matters: this.url is still null while client is null, so the equals
		// call is reached only after a client exists. A new connection string closes the old
		// client before creating and caching the next one.
		if(client==null||!this.url.equals(url)){
			if(client != null)
				client.close();
			client = InfluxDBClientFactory.createInfluxDBClient(url);
			this.url = url;
		}
		return client;
	}
}
