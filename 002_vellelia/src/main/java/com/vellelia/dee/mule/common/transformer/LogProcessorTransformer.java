/*
 * Records a snapshot of each Mule message that passes through and returns the message unchanged.
 * The snapshot holds the time, a transformer label, the payload type and content, and the inbound,
 * invocation, outbound and session properties. transformMessage builds the same data three ways: a
 * text buffer, a map for JSON, and a map for JDBC in which large values become byte streams. The
 * storage mode chooses the output: text or json appends to a per-message file under the configured
 * path, service name and day, while jdbc creates the log table when needed and inserts one row
 * using the configurable SQL. A session property carries a message id, so later logging steps for
 * the same message reuse one id and one file.
 */
package com.vellelia.dee.mule.common.transformer;

import com.vellelia.dee.mule.jdbc.JdbcDataAccess;
import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.mule.util.json.JSONUtil;
import com.vellelia.himalaya.util.TextFileUtil;
import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.PropertyScope;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;
import org.mule.util.FileUtils;

/**
 * 将程序的执行信息写入到文件或数据库中.记录的信息包括,传输类名,记录时间,载体类型,载体内容,入站属性,调用属性,出站属性,会话属性.
 * 默认的存储路径为${dee.mule.config-root}/../logs/服务名称/当前日期/bkUniqueId.txt
 * 默认的编码为 UTF-8
 */
public class LogProcessorTransformer extends AbstractMessageTransformer {
	
	protected transient Log logger = LogFactory.getLog(getClass());
	
	/**
	 * 当前转换器执行的方法名称,仅需要做 可读性,并不是具体的方法
	 */
	private String transformerName;
	
	/**服务名称*/
	private String serviceName = "#[context:serviceName]";
	/**文件存储路径*/
	private String filePath = "${dee.mule.config-root}/../logs";
	/**日志拼接段*/
	private static final String spliteChar="===================BokeDee===================";//自定义拆分
	/**
	 * 模式异常,false 正常模式,true 异常模式
	 */
	private boolean errorLog=false;
	
	/**记录日志的数据库*/
	private JdbcDataAccess jdbcDataAccess;
	/**是否存在日志记录表*/
	private static boolean  existLogTableName = false;
	/**自定义插入语句*/
	private String sql = "insert into bokedee_processor_log_info (ID,transformerName,serviceName,bkUniqueId,Process_DateTime,Payload_Type,Payload_Content,Inbound_Property,Invocation_Property,Outbound_Property,Session_Property,isnormal,businessField1,businessField2,businessField3,businessField4,businessField5,businessField6,BUSINESSCONTENT) values(#[map-payload:id],#[map-payload:Transformer_Name],#[map-payload:serviceName],#[map-payload:bkUniqueId],#[map-payload:Process_DateTime],#[map-payload:Payload_Type],#[map-payload:Payload_Content],#[map-payload:Inbound_Property],#[map-payload:Invocation_Property],#[map-payload:Outbound_Property],#[map-payload:Session_Property],#[map-payload:isnormal],#[header:inbound:bokedee_business_field1?],#[header:inbound:bokedee_business_field2?],#[header:inbound:bokedee_business_field3?],#[header:inbound:bokedee_business_field4?],#[header:inbound:bokedee_business_field5?],#[header:inbound:bokedee_business_field6?],#[header:inbound:bokedee_business_content?])";
	/**默认日志存储方式(text/json/jdbc)*/
	private String defaultLogSaveType="json";
	/** 默认的唯一消息鉴别key*/
	private static final String BOKEDEE_MULE_UNIQUE_ID="bokedee_mule_unique_id";
	
	
	/**
	 * Checks the mode and the data source before anything is built, so a bad configuration fails
	 * without writing a partial record. Whatever the mode, the same message instance is returned.
	 */
	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		// Declared outside the try so the finally block can close it; only the text and json
		// branch opens it.
		OutputStream fos = null;
		try {
			// The fallback to UTF-8 applies both to the file bytes and to the byte streams built
			// for JDBC parameters.
			String encoding = this.getEncoding();
			if (encoding == null) {
				encoding = "UTF-8";
			}
			//检查当前的真实运行情况是否合理
			if(!defaultLogSaveType.equalsIgnoreCase("text") && !defaultLogSaveType.equalsIgnoreCase("json") && !defaultLogSaveType.equalsIgnoreCase("jdbc")){
				throw new Exception("不支持记录日志方式["+defaultLogSaveType+"]目前只支持text,json两种方式");
			}
			if(defaultLogSaveType.equalsIgnoreCase("jdbc") && jdbcDataAccess==null){
				throw new Exception("记录日志方式为["+defaultLogSaveType+"]的时候，必须设置 jdbcDataAccess");
			}
			// The first logging step in a session stores the message's own unique id here. A later
			// step in the same session reads that id back instead of its own, so both records go
			// to the same file, named after the first id.
			String bkUniqueId = (String) message.getSessionProperty(LogProcessorTransformer.BOKEDEE_MULE_UNIQUE_ID);
			if (bkUniqueId == null) {
				bkUniqueId = message.getUniqueId();
				message.setSessionProperty(LogProcessorTransformer.BOKEDEE_MULE_UNIQUE_ID, bkUniqueId);
			}
			String sserviceName = this.serviceName;
			// The default value is a Mule expression evaluated against the message; any value not
			// starting with "#[" is used literally as the folder name and logged name.
			if (serviceName.startsWith("#[")) {
				MuleMessage msg = new DefaultMuleMessage(message, muleContext);
				sserviceName = (String) muleContext.getExpressionManager().evaluate(serviceName, msg);
			}
			//当前时间,根据该时间记录时间
			Date date = new Date();
			// Formatters are created on every call, so no shared formatter state crosses threads.
			// The first gives the eight-digit day folder name and the second a millisecond
			// timestamp for the record.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String dateString = sdf.format(date);
			String dateSa = sdf1.format(date);
			//logMap 用于 json 文件, logJdbcMap 用于保存到数据库
			Map  logMap = new HashMap();
			Map logJdbcMap = new HashMap();
			
			//最终插入到数据库的ID
			IIdentifierGenerator ig = new UUIDHexGenerator();
			// A fresh id is made on every call, so each record has its own primary key even when
			// bkUniqueId repeats across steps.
			String id = ig.generate().toString();
			//服务名称
			logMap.put("serviceName", sserviceName);
			//消息唯一标识
			logMap.put("bkUniqueId", bkUniqueId);
			//主键ID,最终插入到数据库
			logMap.put("id", id);
			logJdbcMap.put("serviceName", sserviceName);
			//消息唯一标识
			logJdbcMap.put("bkUniqueId", bkUniqueId);
			//主键ID,最终插入到数据库
			logJdbcMap.put("id", id);
			StringBuffer writeString = new StringBuffer();
			writeString.append("Process_DateTime=" + dateSa + "\n");
			//记录时间
			logMap.put("Process_DateTime", dateSa);
			// JDBC gets a Timestamp for a date column, while the JSON map keeps the formatted
			// string.
			logJdbcMap.put("Process_DateTime", new Timestamp(date.getTime()));
			//当前转换器名称
			writeString.append("Transformer_Name=" + this.transformerName + "\n");
			logMap.put("Transformer_Name", this.transformerName);
			logJdbcMap.put("Transformer_Name", this.transformerName);
			//载体
			String payloadType = message.getPayload().getClass().getName();
			//载体类型
			writeString.append("Payload_Type=" + payloadType + "\n");
			logMap.put("Payload_Type", payloadType);
			logJdbcMap.put("Payload_Type", payloadType);
			//处理载体的内容
			String payloadString = null;
			// For an empty payload the content is null in both maps and the literal text "null"
			// appears in text mode.
			if (message.getPayload() instanceof NullPayload) {
				writeString.append("Payload_Content=null \n");
				logMap.put("Payload_Content", null);
				logJdbcMap.put("Payload_Content", null);
			} else { // list 和 map 转换为 json, 含流的 map 除外
				// Lists and maps are written as JSON, except a map that has an InputStream or
				// OutputStream value, which falls back to toString. Only the map's top-level
				// values are checked, and lists are not scanned.
				if(message.getPayload() instanceof List || message.getPayload() instanceof Map){
					boolean hasStream = false;
					if(message.getPayload() instanceof Map){
						Map payloadMap=(Map) message.getPayload();
						for(Iterator keyIterator=payloadMap.keySet().iterator();keyIterator.hasNext();){
							Object key = keyIterator.next();
							Object value = payloadMap.get(key);
							if(value instanceof InputStream || value instanceof OutputStream){
								hasStream=true;
								break;
							}
						}
					}
					if(hasStream){
						payloadString = message.getPayload().toString();
					}else{
						payloadString = JSONUtil.toJson(message.getPayload());
					}
				}else{
					payloadString = message.getPayload().toString();
				}
				writeString.append("Payload_Content=" + payloadString + "\n");
				logMap.put("Payload_Content", payloadString);
				// The content is bound as a byte stream in the chosen encoding, whereas text and
				// JSON output use the string.
				logJdbcMap.put("Payload_Content", new ByteArrayInputStream(payloadString.getBytes(encoding)));
			}
			//载体结束
			
			//入站属性
			Set<String> inboundPropName = message.getPropertyNames(PropertyScope.INBOUND);
			Map inboundPropMap = new HashMap();
			if (inboundPropName != null) {
				Iterator<String> it = inboundPropName.iterator();
				while (it.hasNext()) {
					String propName = it.next();
					Object value =message.getInboundProperty(propName);
					inboundPropMap.put(propName, value);
				}
			}
			writeString.append("Inbound_Property=" + JSONUtil.toJson(inboundPropMap) + "\n");
			logMap.put("Inbound_Property", inboundPropMap);
			// The database receives the map's toString form, such as {key=value}, not the JSON
			// used in the file.
			logJdbcMap.put("Inbound_Property", new ByteArrayInputStream(inboundPropMap.toString().getBytes(encoding)));
			//入站属性结束
			
			//调用属性
			Set<String> invocationPropName = message.getPropertyNames(PropertyScope.INVOCATION);
			Map invocationPropMap = new HashMap();
			if (invocationPropName != null) {
				Iterator<String> it = invocationPropName.iterator();
				while (it.hasNext()) {
					String propName = it.next();
					Object value = message.getInvocationProperty(propName);
					invocationPropMap.put(propName, value);
				}
			}
			writeString.append("Invocation_Property=" + JSONUtil.toJson(invocationPropMap) + "\n");
			logMap.put("Invocation_Property", invocationPropMap);
			logJdbcMap.put("Invocation_Property", new ByteArrayInputStream(invocationPropMap.toString().getBytes(encoding)));
			//调用属性结束
			
			//出站属性
			Set<String> outboundPropName = message.getPropertyNames(PropertyScope.OUTBOUND);
			Map outboundPropMap = new HashMap();
			if (outboundPropName != null) {
				Iterator<String> it = outboundPropName.iterator();
				while (it.hasNext()) {
					String propName = it.next();
					Object value = message.getOutboundProperty(propName);
					outboundPropMap.put(propName, value);
				}
			}
			writeString.append("Outbound_Property=" + JSONUtil.toJson(outboundPropMap) + "\n");
			logMap.put("Outbound_Property", outboundPropMap);
			logJdbcMap.put("Outbound_Property", new ByteArrayInputStream(outboundPropMap.toString().getBytes(encoding)));
			//出站属性结束
			
			//会话属性
			Set<String> sessionPropName = message.getPropertyNames(PropertyScope.SESSION);
			Map sessionPropMap = new HashMap();
			if (sessionPropName != null) {
				Iterator<String> it = sessionPropName.iterator();
				while (it.hasNext()) {
					String propName = it.next();
					Object value = message.getSessionProperty(propName);
					sessionPropMap.put(propName, value);
				}
			}
			// The extra newline ends the property block before the separator line is appended.
			writeString.append("Session_Property=" + JSONUtil.toJson(sessionPropMap) + "\n\n");
			logMap.put("Session_Property", sessionPropMap);
			logJdbcMap.put("Session_Property", new ByteArrayInputStream(sessionPropMap.toString().getBytes(encoding)));
			//会话属性结束
			if(this.errorLog){
				logMap.put("isnormal", 0);
				logJdbcMap.put("isnormal",0);
			}else{
				logMap.put("isnormal", 1);
				logJdbcMap.put("isnormal",1);
			}
			if(defaultLogSaveType.equalsIgnoreCase("jdbc")){
				//校验表是否存在，如果不存在创建新的表
				if(!existLogTableName){
					if(jdbcDataAccess.isExistTableName("BOKEDEE_PROCESSOR_LOG_INFO")){
						existLogTableName=true;
					}else{
						InputStream is=null;
						// The vendor is matched on three spellings of the name; for other
						// databases only a warning is logged, and the insert below is still
						// attempted.
						if(jdbcDataAccess.getProductName().indexOf("oracle")>-1 || jdbcDataAccess.getProductName().indexOf("Oracle")>-1 || jdbcDataAccess.getProductName().indexOf("ORACLE")>-1){
							is = LogProcessorTransformer.class.getResourceAsStream("bokedee_log_info_oracle.script");
						}else if(jdbcDataAccess.getProductName().indexOf("Microsoft")>-1 || jdbcDataAccess.getProductName().indexOf("microsoft")>-1 ||jdbcDataAccess.getProductName().indexOf("MICROSOFT")>-1){
							is = LogProcessorTransformer.class.getResourceAsStream("bokedee_log_info_sqlserver.script");
						}
						if(is!=null){
							String textSql = TextFileUtil.readAsText(is);
							// The whole script runs as one statement with no parameters.
							jdbcDataAccess.saveOrUpdate(textSql, new Object[]{});
						}else{
							logger.warn("当前代码不支持["+jdbcDataAccess.getProductName()+"]数据库类型");
						}
					}
				}
				// parseStatement fills paramNames with the placeholders from sql. getParams then
				// resolves them against a message whose payload is logJdbcMap, built from the
				// original message so its inbound headers can fill the business fields.
				List paramNames = new ArrayList<String>();
				
				String	psql=JdbcUtils.parseStatement(sql, paramNames);
				Object[] paramValues = JdbcUtils.getParams(paramNames, new DefaultMuleMessage(logJdbcMap, message, muleContext), psql, muleContext);

				jdbcDataAccess.saveOrUpdate(psql, paramValues);
			}else{//存储方式为text或者json
				if(defaultLogSaveType.equalsIgnoreCase("json")){//存储方式为json
					//重新进行拼接处理
					writeString = new StringBuffer();
					// In json mode the text buffer is discarded; the record becomes one JSON
					// object of logMap followed by the separator and a blank line.
					writeString.append(JSONUtil.toJson(logMap)+"\n"+this.spliteChar+"\n"+"\n");
				}else if(defaultLogSaveType.equalsIgnoreCase("text")){
					writeString.append(this.spliteChar+"\n"+"\n");
				}
				
				// The path is filePath/service/day/bkUniqueId.txt. Opening in append mode lets
				// repeated steps for one message add records to the same file.
				File file = FileUtils.createFile(this.filePath + "/" + sserviceName + "/" + dateString + "/" + bkUniqueId + ".txt");
				fos = new FileOutputStream(file,true);
				fos.write(writeString.toString().getBytes(encoding));
				fos.close();
			}
		} catch (Throwable e) {
			// Every failure, including the configuration checks above, surfaces as a
			// TransformerException, so the message is not returned.
			throw new TransformerException(MessageFactory.createStaticMessage("Error to write the log information"),e);
		} finally {
			if (fos != null) {
				try {
					// A failure to close is only logged, so a record that was already written
					// still lets the message continue.
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					logger.error(e.getMessage(), e);
				}
			}
		}
		return message;
	}

	public String getTransformerName() {
		return transformerName;
	}

	public void setTransformerName(String transformerName) {
		this.transformerName = transformerName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getDefaultLogSaveType() {
		return defaultLogSaveType;
	}

	/**
	 * The value is compared case-insensitively against text, json and jdbc; anything else fails on
	 * the next transform.
	 */
	public void setDefaultLogSaveType(String defaultLogSaveType) {
		this.defaultLogSaveType = defaultLogSaveType;
	}

	public JdbcDataAccess getDataAccess() {
		return jdbcDataAccess;
	}

	/**
	 * This setter and setJdbcDataAccess set the same field, so either property name configures the
	 * database.
	 */
	public void setDataAccess(JdbcDataAccess dataAccess) {
		this.jdbcDataAccess = dataAccess;
	}

	public String getSql() {
		return sql;
	}

	/**
	 * A replacement statement can only use map-payload keys that transformMessage puts into the
	 * JDBC map, plus inbound headers.
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public JdbcDataAccess getJdbcDataAccess() {
		return jdbcDataAccess;
	}

	public void setJdbcDataAccess(JdbcDataAccess jdbcDataAccess) {
		this.jdbcDataAccess = jdbcDataAccess;
	}

	public boolean isErrorLog() {
		return errorLog;
	}

	/**
	 * When true, the records are marked with isnormal 0.
	 */
	public void setErrorLog(boolean isExcLog) {
		this.errorLog = isExcLog;
	}

}
