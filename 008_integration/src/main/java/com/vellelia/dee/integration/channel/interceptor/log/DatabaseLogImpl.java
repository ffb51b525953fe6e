/*
 * Stores and queries interface run logs in a relational database: one summary row in
 * BOKEDEE_INTERFACE_STATUSLOG per run, plus one BOKEDEE_INTERFACE_DETLOG row per logged step, all
 * sharing one generated ID. writeLog inserts through the injected dataSource. The read, detail and
 * delete methods instead use a pooled BasicDataSource that getDS builds from the configured log
 * data source and rebuilds when its settings change. databaseType reads the product name from a
 * connection, closes that connection, and returns a code that picks the SQL dialect for paging,
 * date formatting, DELETE syntax and the table-creation script.
 */
package com.vellelia.dee.integration.channel.interceptor.log;

import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.dee.integration.transformer.util.PropertiesObjectUtils;
import com.vellelia.dee.integration.util.SpringContextUtil;
import com.vellelia.dee.integration.web.interfaceStatusLog.LogOperate;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.StringUtils;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.TextFileUtil;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.support.SqlLobValue;

public class DatabaseLogImpl implements NodeLog {
	
	private Log logger = LogFactory.getLog(JdbcUtils.class);
	
	
	/**
	 * The 15 placeholders line up one-to-one with the Object[15] array that writeLog fills, so the
	 * column order here and the array indexes must change together.
	 */
	private String statuslogsql = "insert into BOKEDEE_INTERFACE_STATUSLOG(ID,STARTTIMESTAMP,endTimeStamp,useTimeStamp,INTERFACENAME,SERVICENAME,STATUS,INTERFACEID,SERVICEID,key0,key1,key2,key3,key4,traceid) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	private String detaillogsql = " insert into BOKEDEE_INTERFACE_DETLOG(ID,TRANSFORMER_NAME,PROCESS_DATETIME,PAYLOAD_TYPE, ISNORMAL,PAYLOAD_CONTENT,INBOUND_PROPERTY) values (?,?,?,?,?,?,?)";
	
	/**
	 * Used by readLog when an addTime is supplied: it returns every summary row that finished
	 * after that instant, with no paging or count.
	 */
	private String getNeedAddLogSql = "SELECT * FROM BOKEDEE_INTERFACE_STATUSLOG WHERE endTimeStamp > ?";
	
	/**
	 * Set through setDataSource and used only by writeLog; the other methods go through getDS and
	 * the ds pool instead.
	 */
	private DataSource dataSource;
	
	/**
	 * Pool that getDS creates lazily and shares across calls; dsv holds the
	 * id+url+username+password string it was built from.
	 */
	private BasicDataSource ds;
	
	 /**
	  * A single generated ID becomes the summary row's ID and the foreign ID of every detail row
	  * in the same run, which is how readDetailLog finds the steps later.
	  */
	 private UUIDHexGenerator uuidGenerator = new UUIDHexGenerator();
	 
	 private String dsv = null;

	/**
	 * 写入数据
	 */
	@Override
	public void writeLog(List<Map<String, Object>> logObject){
		// The first entry supplies the run's names, IDs and start time, and the last entry
		// supplies the end time. Any Throwable is only logged, so a logging failure never reaches
		// the caller.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			//创建主表数据
			String id = uuidGenerator.generate().toString();
			Map<String, Object> startM = logObject.get(0);
			Object[] o = new Object[15];
			o[0] = id;
			o[1] = sdf.parse((String) startM.get("Process_DateTime")).getTime();
			o[2] = sdf.parse((String) logObject.get(logObject.size() - 1).get("Process_DateTime")).getTime();
			// Duration in milliseconds, e.g. start 10:00:00.000 and end 10:00:01.250 give 1250.
			o[3] = (long) o[2] - (long) o[1];
			o[4] = startM.get("interfaceName");
			o[5] = startM.get("serviceName");
			o[6] = this.isNormal(logObject);
			o[7] = logObject.get(0).get("interfaceId");
			o[8] = logObject.get(0).get("serviceId");
			Map map = this.handleExtendsKey(logObject);
			o[9] = map.get("key0");
			o[10] = map.get("key1");
			o[11] = map.get("key2");
			o[12] = map.get("key3");
			o[13] = map.get("key4");
			// The trace ID comes from the current properties object under bokedee_log_trace_id and
			// is converted with toString, so it must be present there.
			o[14] = PropertiesObjectUtils.getCurrentPropertiesObject().getPropertie("bokedee_log_trace_id").toString();
		    // The summary row is inserted before the loop, and each detail row then reuses its ID.
		    JdbcUtils.update(this.dataSource,statuslogsql, o, false);
		    for(Map<String, Object> m : logObject) {
		    	Object[] o1 = new Object[7];
	    		o1[0] = id;
	    		o1[1] = m.get("Transformer_Name");
	    		// Unlike the summary row, which stores epoch milliseconds, the detail row binds a
	    		// java.util.Date for PROCESS_DATETIME.
	    		o1[2] = sdf.parse((String) m.get("Process_DateTime"));
	    		o1[3] = m.get("Payload_Type");
	    		o1[4] = m.get("isnormal");
	    		// Payload and inbound properties are stored as UTF-8 BLOBs. A null payload is
	    		// written as an empty byte array.
	    		o1[5] = new SqlParameterValue(Types.BLOB, new SqlLobValue(m.get("Payload_Content") != null ? m.get("Payload_Content").toString().getBytes("UTF-8") : "".getBytes()));
	    		o1[6] = new SqlParameterValue(Types.BLOB, new SqlLobValue(JSONUtil.toJson(m.get("Inbound_Property")).getBytes("UTF-8")));
		    	JdbcUtils.update(this.dataSource,detaillogsql, o1, false);
		    }
		} catch (Throwable e) {
			logger.error("Log writer to Database Error!",e);
		}	
	}
	
	/**
	 * 读取日志
	 */
	@Override
	public Map readLog(Map<String, Object> paramObject) throws Exception {
		// Returns a map with "list" (rows whose start and end times are formatted as strings) and,
		// on the paged path, "totalCount".
		Map map = new HashMap();
		List list = new ArrayList();
		List<Map<String, Object>> result = null;
		// Each optional filter appends "column=? and " so that the fixed time-range clause that
		// follows always completes the expression. Values go into list in the same order as their
		// placeholders.
		StringBuffer conditions = new StringBuffer(" where ");
		if(paramObject.get("addTime") == null)
		{
		    IDeployDataAccess deployDataAccess = (IDeployDataAccess) paramObject.get("deployDataAccess");
			if(paramObject.containsKey("interfaceName"))
			{
	    		if (!StringUtils.isEmpty(paramObject.get("interfaceName").toString())) {
	    			conditions.append("a.interfaceName=? and ");
	    			list.add(paramObject.get("interfaceName").toString());
	    		}
	    		if(paramObject.containsKey("serviceName") && !StringUtils.isEmpty(paramObject.get("serviceName").toString())){
	    			conditions.append("a.serviceName=? and ");
	    			list.add(paramObject.get("serviceName").toString());
	    		}
			}
    		// These casts unbox directly, so start, end, pageNo, pageSize, status and
    		// orderByStartTime must be present with exactly these wrapper types.
    		long start = (long) paramObject.get("start");
    		long end = (long) paramObject.get("end");
    		int pageNo = (int) paramObject.get("pageNo");
    		int pageSize = (int) paramObject.get("pageSize");
    		int status = (int) paramObject.get("status");
    		Integer useTimeStampMin = (Integer) paramObject.get("useTimeStampMin");
    		Integer useTimeStampMax = (Integer) paramObject.get("useTimeStampMax");
    		int orderByStartTime=(int) paramObject.get("orderByStartTime");
    		String key0 = (String) paramObject.get("key0");
    		String key1 = (String) paramObject.get("key1");
    		String key2 = (String) paramObject.get("key2");
    		String key3 = (String) paramObject.get("key3");
    		String key4 = (String) paramObject.get("key4");
    		// A status of -1 means no status filter.
    		if(status != -1)
    		{
    			conditions.append(" a.STATUS=? and ");
    			list.add(status);
    		}
    		conditions.append(" a.STARTTIMESTAMP>=? and a.STARTTIMESTAMP<? and a.USETIMESTAMP>=? and a.USETIMESTAMP<=?");
    		// 扩展键的参数排在时间参数之后绑定
    		List keyParams = new ArrayList();
    		// Extension-key filters are substring matches: key0 "abc" binds as "%abc%".
    		if(key0 != null)
    		{
    			conditions.append(" and key0 like ?");
    			keyParams.add("%"+key0+"%");
    		}
    		if(key1 != null)
    		{
    			conditions.append(" and key1 like ?");
    			keyParams.add("%"+key1+"%");
    		}
    		if(key2 != null)
    		{
    			conditions.append(" and key2 like ?");
    			keyParams.add("%"+key2+"%");
    		}
    		if(key3 != null)
    		{
    			conditions.append(" and key3 like ?");
    			keyParams.add("%"+key3+"%");
    		}
    		if(key4 != null)
    		{
    			conditions.append(" and key4 like ?");
    			keyParams.add("%"+key4+"%");
    		}
    		// The binding order must follow the placeholder order in conditions: name filters,
    		// status, the four time/duration bounds, then the key patterns appended after the
    		// range clause.
    		list.add(start);
    		list.add(end);
    		list.add(useTimeStampMin);
    		list.add(useTimeStampMax);
    		list.addAll(keyParams);
    		String countSql = "select count(1) sum from BOKEDEE_INTERFACE_STATUSLOG a " + conditions;
    		try {
    			DataSource ds = this.getDS(deployDataAccess);
    			if(ds == null){
    				throw new RuntimeException("未正确设置记录日志数据源");
    			}
	    		// databaseType closes the connection it receives, so this only detects the dialect
	    		// and does not hold a connection open.
	    		int databaseType = this.databaseType(ds.getConnection());
	    		result = JdbcUtils.query(ds,countSql, list.toArray());
	    		int totalCount = Integer.parseInt(result.get(0).get("sum").toString());
	    		map.put("totalCount", totalCount);
	    		// With no matching rows, the method returns before building the dialect-specific
	    		// paged query.
	    		if(totalCount == 0){
	    			map.put("list", new ArrayList());
	    			return map;
	    		}
	    		String selectSql = "";
	    		// Code 1 pages with ROW_NUMBER() OVER. The window is ascending unless
	    		// orderByStartTime is 0. For pageNo 3 and pageSize 20 it keeps rn 41 to 60.
	    		if(databaseType == 1){
    				String orderby = "over(order by a.STARTTIMESTAMP asc)";
    				if(orderByStartTime == 0){
    					orderby = "over(order by a.STARTTIMESTAMP desc)";
    				}
    				selectSql = "select * from (select row_number() "+orderby+" rn, a.ID,a.STARTTIMESTAMP,a.ENDTIMESTAMP,a.USETIMESTAMP,a.INTERFACENAME,a.SERVICENAME,a.STATUS,a.key0,a.key1,a.key2,a.key3,a.key4,a.traceid from BOKEDEE_INTERFACE_STATUSLOG a "+conditions+
	    			") ab where ab.rn>"+pageSize*(pageNo-1)+" and ab.rn <="+pageSize*pageNo;
	    		}else if(databaseType == 2){
	    				String orderby = "";
	    				if(orderByStartTime == 1){
	    					orderby = " order by a.STARTTIMESTAMP asc  ";
	    				}else if(orderByStartTime == 0)
	    					orderby = " order by a.STARTTIMESTAMP desc ";
	    		        selectSql = "select * from (select rownum rn,ab.* from (select a.ID,a.STARTTIMESTAMP,a.ENDTIMESTAMP,a.INTERFACENAME,a.SERVICENAME,a.USETIMESTAMP,a.STATUS,a.key0,a.key1,a.key2,a.key3,a.key4,a.traceid from BOKEDEE_INTERFACE_STATUSLOG a "+
	    		        conditions+orderby+") ab  where rownum <="+pageSize*pageNo+") where rn>"+pageSize*(pageNo-1);
	    		}else if(databaseType == 3){
    				String orderby = "";
    				if(orderByStartTime == 1){
    					orderby = " order by a.STARTTIMESTAMP asc  ";
    				}else if(orderByStartTime == 0)
    					orderby = " order by a.STARTTIMESTAMP desc ";
    		        selectSql = "select t.* from (select rownum rn,ab.* from (select @rownum := @rownum +1 AS rownum,a.ID,a.STARTTIMESTAMP,a.ENDTIMESTAMP,a.INTERFACENAME,a.SERVICENAME,a.USETIMESTAMP,a.STATUS,a.key0,a.key1,a.key2,a.key3,a.key4,a.traceid from (SELECT @rownum := 0) r, BOKEDEE_INTERFACE_STATUSLOG a "+
    		        conditions+orderby+") ab  where rownum <="+pageSize*pageNo+") t where t.rn>"+pageSize*(pageNo-1);
	    		}
	    		// The paged query reuses the same conditions text, so the same bound parameter
	    		// list fits both queries.
	    		result = JdbcUtils.query(ds,selectSql, list.toArray());
    		} catch (Exception e) {
    			logger.error(e.getMessage(),e);
    			throw e;
    		}
		}else{
			// Incremental path: it skips all filters and paging and returns every run that ended
			// after addTime.
			Object[] o = new Object[1];
			o[0] = paramObject.get("addTime");
		    IDeployDataAccess deployDataAccess = (IDeployDataAccess) paramObject.get("deployDataAccess");
			DataSource ds = this.getDS(deployDataAccess);
			if(ds == null){
				throw new RuntimeException("未正确设置记录日志数据源");
			}
			result = JdbcUtils.query(ds,getNeedAddLogSql, o);
		}
		map.put("list", result);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// The numeric timestamp columns may come back as BigDecimal or as Long depending on the
		// driver. Both are turned into "yyyy-MM-dd HH:mm:ss.SSS" strings in place.
		for (Map s : result) {
			if(s.get("STARTTIMESTAMP") instanceof BigDecimal)
			{
				s.put("STARTTIMESTAMP", f.format(new Date(((BigDecimal)s.get("STARTTIMESTAMP")).longValue())));
				s.put("endTimeStamp", f.format(new Date(((BigDecimal)s.get("endTimeStamp")).longValue())));
			}else{
				s.put("STARTTIMESTAMP", f.format(new Date(((Long)s.get("STARTTIMESTAMP")).longValue())));
				s.put("endTimeStamp", f.format(new Date(((Long)s.get("endTimeStamp")).longValue())));
			}
		}
		return map;
	}

	/**
	 * 根据id读取详细日志
	 */
	@Override
	public List readDetailLog(Map<String, Object> paramObject) throws Exception {
	    // Returns the detail rows of one run, ordered by processing time, with BLOB columns
	    // decoded to text.
	    IDeployDataAccess deployDataAccess = (IDeployDataAccess) paramObject.get("deployDataAccess");
		String id = (String) paramObject.get("id");
		List<Map<String,Object>> lm = null;
		try {
		    List list = new ArrayList();
		    list.add(id);
			DataSource ds = this.getDS(deployDataAccess);
			if(ds == null){
				throw new RuntimeException("未正确设置记录日志数据源");
			}
    		int databaseType = this.databaseType(ds.getConnection());
    		String selectSql = "";
    		// Each dialect formats PROCESS_DATETIME to second precision in SQL. An unrecognised
    		// database returns the raw column instead.
    		if(databaseType == 1){
    			selectSql = "select  a.TRANSFORMER_NAME,CONVERT(varchar,a.PROCESS_DATETIME,120)as PROCESS_DATETIME,a.PAYLOAD_TYPE,a.ISNORMAL,a.PAYLOAD_CONTENT,a.INBOUND_PROPERTY,a.SESSION_PROPERTY,a.OUTBOUND_PROPERTY,a.INVOCATION_PROPERTY from BOKEDEE_INTERFACE_DETLOG a where id=? order by a.PROCESS_DATETIME";
    		}else if(databaseType == 2){
            	selectSql = "select  a.TRANSFORMER_NAME,to_char(a.PROCESS_DATETIME,'yyyy-mm-dd hh24:mi:ss') PROCESS_DATETIME,a.PAYLOAD_TYPE,a.ISNORMAL,a.PAYLOAD_CONTENT,a.INBOUND_PROPERTY,a.SESSION_PROPERTY,a.OUTBOUND_PROPERTY,a.INVOCATION_PROPERTY from BOKEDEE_INTERFACE_DETLOG a where id=? order by a.PROCESS_DATETIME";
    		}else if(databaseType == 3){
            	selectSql = "select  a.TRANSFORMER_NAME,date_format(a.PROCESS_DATETIME,'%Y-%m-%d %H:%i:%s') PROCESS_DATETIME,a.PAYLOAD_TYPE,a.ISNORMAL,a.PAYLOAD_CONTENT,a.INBOUND_PROPERTY,a.SESSION_PROPERTY,a.OUTBOUND_PROPERTY,a.INVOCATION_PROPERTY from BOKEDEE_INTERFACE_DETLOG a where id=? order by a.PROCESS_DATETIME";
    		}else{
            	selectSql = "select  a.TRANSFORMER_NAME,a.PROCESS_DATETIME,a.PAYLOAD_TYPE,a.ISNORMAL,a.PAYLOAD_CONTENT,a.INBOUND_PROPERTY,a.SESSION_PROPERTY,a.OUTBOUND_PROPERTY,a.INVOCATION_PROPERTY from BOKEDEE_INTERFACE_DETLOG a where id=? order by a.PROCESS_DATETIME";
    		}
		    lm = JdbcUtils.query(ds,selectSql, list.toArray());
		    
		    for (Map obj : lm) {
		    	// Inbound properties are decoded from their UTF-8 BLOB. The session, outbound and
		    	// invocation columns are replaced with the fixed text "{}".
		    	obj.put("inbound_property", new String((byte[]) obj.get("inbound_property"), "UTF-8"));
		    	obj.put("SESSION_PROPERTY", "{}");
		    	obj.put("outbound_property", "{}");
		    	obj.put("INVOCATION_PROPERTY", "{}");
		    	String payload_content = new String((byte[]) obj.get("payload_content"),"UTF-8");
		    	String Payload_Type = (String) obj.get("Payload_Type");
				// A Payload_Type of the literal text "null" blanks the payload. Otherwise the type
				// name is loaded with Class.forName, which throws for unknown classes; that
				// exception is logged and rethrown below.
				if ("null".equals(Payload_Type)) {
					payload_content = "";
				} else if (Map.class.isAssignableFrom(Class.forName(Payload_Type))) {
					payload_content = com.vellelia.dee.web.util.format.JavaFormatJson.formatJson(payload_content);
				} else if (List.class.isAssignableFrom(Class.forName(Payload_Type))) {
					payload_content = com.vellelia.dee.web.util.format.JavaFormatJson.formatJson(payload_content);
				} else if (Object[].class.isAssignableFrom(Class.forName(Payload_Type))) {
					payload_content = com.vellelia.dee.web.util.format.JavaFormatJson.formatJson(payload_content);
				}
				obj.put("payload_content", payload_content);
			}
		    
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}
		return lm;
	}

	/**
	 * 清除日志
	 */
	@Override
	public long deleteLog(Map<String, Object> paramObject) {
	    IDeployDataAccess deployDataAccess = (IDeployDataAccess) paramObject.get("deployDataAccess");
		String interfaceName = (String) paramObject.get("interfaceName");
		String serviceName = (String) paramObject.get("serviceName");
		Long start = (Long) paramObject.get("start");
		Long end = (Long) paramObject.get("end");
		// As in readLog, status -1 disables the status filter. start and end are boxed Long here
		// and are bound as given.
		int status = (int) paramObject.get("status");
		Integer useTimeStampMin = (Integer) paramObject.get("useTimeStampMin");
		Integer useTimeStampMax = (Integer) paramObject.get("useTimeStampMax");
		int totalCount = 0;
		List result = null;
		StringBuffer conditions = new StringBuffer(" where ");
		List list = new ArrayList();
		if(status != -1)
		{
			conditions.append(" a.STATUS=? and ");
			list.add(status);
		}
		if (!StringUtils.isEmpty(interfaceName)) {
			conditions.append(" a.interfaceName=? and ");
			list.add(interfaceName);
		}
		if(!StringUtils.isEmpty(serviceName)){
			conditions.append(" a.serviceName=? and");
			list.add(serviceName);
		}
		// The same parameter list is bound to the count query and to both delete statements, since
		// all three embed this conditions text unchanged.
		conditions.append(" a.STARTTIMESTAMP>=? and a.STARTTIMESTAMP<? and a.USETIMESTAMP>=? and a.USETIMESTAMP<=?");
		list.add(start);
		list.add(end);
		list.add(useTimeStampMin);
		list.add(useTimeStampMax);
		String countSql = "select count(*) sum from BOKEDEE_INTERFACE_STATUSLOG a "+ conditions;
		try {
			DataSource ds = this.getDS(deployDataAccess);
			if(ds == null){
				throw new RuntimeException("未正确设置记录日志数据源");
			}
			int databaseType = this.databaseType(ds.getConnection());
			result = JdbcUtils.query(ds,countSql, list.toArray());
			totalCount = Integer.parseInt(((Map)result.get(0)).get("sum").toString());
			if(totalCount > 0)
			{
				String deleteSql = "";
				String deleteSql2 = "";
				// SQL Server and MySQL take the "delete alias from table alias" form. Other codes,
				// including Oracle, use "delete from table alias".
				if(databaseType == 1 || databaseType == 3){
					deleteSql = "delete b from BOKEDEE_INTERFACE_DETLOG b "+
								" where b.id in(select id from BOKEDEE_INTERFACE_STATUSLOG a "+conditions+")";
					deleteSql2 = "delete a from BOKEDEE_INTERFACE_STATUSLOG a "+conditions;
				}else{
					deleteSql = "delete from BOKEDEE_INTERFACE_DETLOG b where b.id in(select id from BOKEDEE_INTERFACE_STATUSLOG a "+conditions+")";
					deleteSql2 = "delete from BOKEDEE_INTERFACE_STATUSLOG a "+conditions;
				}
			    // Detail rows are removed first, because their subquery selects IDs from the
			    // summary table. Deleting the summary rows first would leave that subquery with
			    // nothing to match.
			    JdbcUtils.update(ds,deleteSql, list.toArray(), false);
			    JdbcUtils.update(ds,deleteSql2, list.toArray(), false);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new RuntimeException(e);
		}
		return totalCount;	
	}
	
	/**
	 * 获取创表命令行
	 */
	@Override
	public String getCommandLine() throws Exception {
	    // Returns the table-creation script for the configured log database, null when no log data
	    // source ID is configured, or a message for an unsupported type.
	    IDeployDataAccess dda =(IDeployDataAccess) SpringContextUtil.getApplicationContext().getBean(IDeployDataAccess.class);
		String id = "";
	    Map dsMap = dda.getSystemConfigMap();
	    if(dsMap != null && dsMap.containsKey("log2DatasouceId")) {
			id = (String) dsMap.get("log2DatasouceId");
		}
		if(id != null &&!"".equals(id)){
			Map map = dda.findAllPublicDeployMap("DataSource.json",id);
			// Opens a plain JDBC connection from the stored url, username and password;
			// databaseType closes it once it has read the product name.
			Connection conn = DriverManager.getConnection(
					(String) map.get("url"), (String) map.get("username"), (String) map.get("password"));
			int databaseType = this.databaseType(conn);
			String sqlFileName;
			if (databaseType == 1) {
				sqlFileName = "sqlserver.sql";
			} else if (databaseType == 2) {
				sqlFileName = "oracle.sql";
			} else if (databaseType == 3) {
				sqlFileName = "mysql.sql";
			} else {
				return "不支持的数据库类型";
			}
			// 读取creatSql
			try (InputStream is = LogOperate.class.getResourceAsStream(sqlFileName)) {
				String createTableSql = TextFileUtil.readAsText(is);
				return createTableSql;
			}
		}
		return null;
	}
	
	/**
	 * 获取记录日志的数据源，配置变化时重建
	 */
	private DataSource getDS(IDeployDataAccess deployDataAccess){
		String id = "";
		Map dsMap = deployDataAccess.getSystemConfigMap();
		if(dsMap != null && dsMap.containsKey("log2DatasouceId")) {
			id = (String) dsMap.get("log2DatasouceId");
		}
		if(id != null &&!"".equals(id)){
			Map map = null;
			try {
				map = deployDataAccess.findAllPublicDeployMap("DataSource.json",id);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// A fingerprint is computed only when a pool already exists. A change in id, url,
			// username or password makes it differ from dsv and forces a new pool.
			String ndsv = null;
			if(ds!=null){
				ndsv=id+map.get("url")+map.get("username")+map.get("password");
			}
			if(this.ds==null||(ndsv!=null && !ndsv.equals(dsv))){
				// Double-checked under a class-wide lock, so concurrent callers that see a missing
				// or stale pool build only one replacement.
				synchronized(DatabaseLogImpl.class){
					if(this.ds==null||(ndsv!=null && !ndsv.equals(dsv))){
						ds = new BasicDataSource();
						ds.setUrl((String) map.get("url"));
						ds.setUsername((String) map.get("username"));
						ds.setPassword((String) map.get("password"));
						// maxWait, initialSize and maxActive are expected as numeric strings and
						// are parsed here. A missing value makes the parse throw.
						ds.setMaxWaitMillis(Long.parseLong((String) map.get("maxWait")));
						ds.setInitialSize(Integer.parseInt((String) map.get("initialSize")));
						ds.setMaxTotal(Integer.parseInt((String) map.get("maxActive")));
						dsv=id+map.get("url")+map.get("username")+map.get("password");
					}
				}
			}
			return ds;
		}
		return null;
	}
	
	/**
	 * 判断数据库type
	 * 1：sqlserver
	 * 2：oracle
	 * 3：mysql
	 */
	private int databaseType(Connection conn)
	{
		// Stays 0 when the product name matches none of the spellings checked below; each caller
		// then falls back to its default branch.
		int b =  0;
		try{
			String ProductName = conn.getMetaData().getDatabaseProductName();
			// Autocommit is switched off on a connection that is closed in the finally block, so
			// every caller must pass a connection it no longer needs.
			conn.setAutoCommit(false);
			// Each vendor is matched by substring against three fixed spellings. For example,
			// "Microsoft SQL Server" gives 1 and "MySQL" gives 3.
			if(ProductName.indexOf("Microsoft")>-1||ProductName.indexOf("MICROSOFT")>-1||ProductName.indexOf("microsoft")>-1){
				b =  1;
			}else if(ProductName.indexOf("ORACLE")>-1||ProductName.indexOf("oracle")>-1||ProductName.indexOf("Oracle")>-1){
				b =  2;
			}else if(ProductName.indexOf("MYSQL")>-1||ProductName.indexOf("MySQL")>-1||ProductName.indexOf("mysql")>-1){
				b =  3;
			}else{
				logger.warn("目前不支持数据库类型为["+ProductName+"]的数据库");
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }

		}
		return b;
	}

	/**
	 * set数据源
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
