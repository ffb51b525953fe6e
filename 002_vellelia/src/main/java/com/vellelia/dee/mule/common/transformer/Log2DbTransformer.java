/*
 * Mule transformer that writes processing logs for a message into database tables through ds, then
 * returns the message it was given. On the first pass for a message, it stores a log id and start
 * time as inbound properties and inserts a status row. Every pass inserts a detail row holding the
 * payload text and the inbound, invocation, outbound and session properties as JSON. When lastOne
 * is set, it also updates the status row with the end time, elapsed milliseconds and final status.
 * Any failure is logged and swallowed, and the connection is closed in finally.
 */
package com.vellelia.dee.mule.common.transformer;

import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.mule.util.json.JSONUtil;
import com.vellelia.exchange.commons.dbutils.QueryRunnerEx;
import com.vellelia.exchange.jdbc.handler.CustomerMapListHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.PropertyScope;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

public class Log2DbTransformer extends AbstractMessageTransformer {
	
	protected transient Log logger = LogFactory.getLog(getClass());

	// 接口名称
	private String interfaceName;

	/**
	 * When the value starts with "#[", it is evaluated as a Mule expression on each call rather
	 * than stored literally.
	 */
	private String serviceName = "#[context:serviceName]";

	// 接口描述
	private String interfaceDesc;
	// 接口ID
	private String interfaceId;
	// 业务描述
	private String serviceDesc;
	// 业务ID
	private String serviceId;

	/**
	 * Written into the TRANSFORMER_NAME column of each detail row this instance inserts.
	 */
	private String transformerName;

	// 是否为最后一条
	private boolean lastOne = false;
	// 是否错误日志
	private boolean errorLog = false;

	/**
	 * Must be set before the first transformMessage call; a null ds makes getConnection throw, and
	 * the catch only logs it.
	 */
	private DataSource ds;
	
	/**
	 * Inbound property that carries the log row id along the message, so later instances in the
	 * same flow reuse it and skip the status insert.
	 */
	private static final String BOKEDEE_MULE_UNIQUE_ID = "bokedee_mule_process_database_unique_id";
	
	/**
	 * Inbound property holding the first pass's start time, which the lastOne pass subtracts from
	 * the end time.
	 */
	private static final String BOKEDEE_MULE_STARTTIMESTAMP = "bokedee_mule_process_database_startTimeStamp";
	
	/**
	 * Each #[map-payload:key] is filled from the map built in transformMessage, so the map keys
	 * must match these names exactly.
	 */
	private String statuslogsql = "insert into BOKEDEE_INTERFACE_STATUSLOG(ID,STARTTIMESTAMP,INTERFACEID,SERVICEID,INTERFACEDESC,SERVICEDESC,INTERFACENAME,SERVICENAME,STATUS,TRANSFERDATASIZE) " +
			" values(#[map-payload:id],#[map-payload:startTimeStamp],#[map-payload:interfaceId],#[map-payload:serviceId],#[map-payload:interfaceDesc?],#[map-payload:serviceDesc?],#[map-payload:interfaceName],#[map-payload:serviceName],#[map-payload:status],#[map-payload:transferDataSize])";
	private String updatestatuslogsql = "update BOKEDEE_INTERFACE_STATUSLOG set ENDTIMESTAMP=#[map-payload:endTimeStamp],USETIMESTAMP=#[map-payload:useTimeStamp],STATUS=#[map-payload:status] where id=#[map-payload:id]";
	private String detaillogsql = " insert into BOKEDEE_INTERFACE_DETLOG(ID,TRANSFORMER_NAME,PROCESS_DATETIME,PAYLOAD_TYPE, ISNORMAL,PAYLOAD_CONTENT,INBOUND_PROPERTY,SESSION_PROPERTY,OUTBOUND_PROPERTY,INVOCATION_PROPERTY) " +
			" values(#[map-payload:id],#[map-payload:Transformer_Name],#[map-payload:Process_DateTime],#[map-payload:Payload_Type],#[map-payload:isnormal],#[map-payload:Payload_Content?],#[map-payload:Inbound_Property],#[map-payload:Session_Property],#[map-payload:Outbound_Property],#[map-payload:Invocation_Property])";
	/**
	 * Uses a plain JDBC "?" parameter and reads the stored status back before the final update.
	 */
	private String selectStatus = " select status from BOKEDEE_INTERFACE_STATUSLOG where id=?";

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException 
	{
		Connection con = null;
		try {
			// The encoding sets both the byte counts for transferDataSize and the bytes of every
			// stored content stream.
			String encoding = getEncoding();
			if (encoding == null) {
				encoding = "UTF-8";
			}
			QueryRunner queryRunner = new QueryRunnerEx();
			// The lastOne pass casts this handler's query result to a List of Maps.
			ResultSetHandler resultSetHandler = new CustomerMapListHandler();

			String sserviceName = serviceName;
			if (serviceName.startsWith("#[")) {
				// The expression is evaluated against a new DefaultMuleMessage built from the
				// current one.
				MuleMessage muleMessage = new DefaultMuleMessage(message, muleContext);
				sserviceName = (String) muleContext.getExpressionManager().evaluate(serviceName, muleMessage);
			}
			con = ds.getConnection();
			// One timestamp serves as the status row's start time and as this detail row's
			// Process_DateTime.
			Timestamp startTimeStamp = new Timestamp(new Date().getTime());
			String bkUniqueId = (String) message.getInboundProperty(BOKEDEE_MULE_UNIQUE_ID);
			 
			// A missing id marks the first logging pass for this message.
			if(bkUniqueId == null){
				bkUniqueId = message.getUniqueId(); 
				((DefaultMuleMessage)message).setInboundProperty(BOKEDEE_MULE_UNIQUE_ID, bkUniqueId);  
				((DefaultMuleMessage)message).setInboundProperty(BOKEDEE_MULE_STARTTIMESTAMP, startTimeStamp);  
				
				Map map = new HashMap();
				map.put("id", bkUniqueId);
				map.put("startTimeStamp", startTimeStamp);
				map.put("interfaceName", interfaceName); //请求流程名称
				map.put("serviceName", sserviceName); // 请求微流名称
				map.put("interfaceDesc", interfaceDesc); //流程描述
				map.put("interfaceId", interfaceId); //接口ID
				map.put("serviceDesc", serviceDesc); //业务描述
				map.put("serviceId", serviceId); //业务ID
				// Status 2 is the interim value; a later lastOne pass turns it into 1, or writes 0
				// when errorLog is set.
				map.put("status", 2);
				// Size rules: a NullPayload counts 0, a Map holding streams counts only the
				// available() bytes of its InputStreams, other lists, maps and arrays count their
				// JSON bytes, and an InputStream counts available(). Anything else counts its
				// toString bytes; for example, "héllo" in UTF-8 gives 6.
				if(message.getPayload() instanceof NullPayload ){
					map.put("transferDataSize", 0);
				}else{
					if (message.getPayload() instanceof List || message.getPayload() instanceof Map
							|| message.getPayload() instanceof Object[]) {
						boolean hasStream = false; // 如果payload中含有流,就不对payload进行json转换了
						int size = 0;
						if (message.getPayload() instanceof Map) {
							Map mp = (Map) message.getPayload();
							Iterator keys = mp.keySet().iterator();
							while (keys.hasNext()) {
								Object key = keys.next();
								Object value = mp.get(key);
								if (value instanceof InputStream) {
									hasStream = true;
									// available() counts only the bytes readable without blocking,
									// and no stream is read here.
									size = size + ((InputStream) value).available();
								} else if (value instanceof OutputStream) {
									hasStream = true;
								}
							}
						}
						if (hasStream) {// 有流的情况  传的size只是流部分的大小 
							map.put("transferDataSize", size);
						} else {
							String payloadString = JSONUtil.toJson(message.getPayload());
							map.put("transferDataSize", payloadString.getBytes(encoding).length);
						}
					} else if (message.getPayload() instanceof InputStream) {
						map.put("transferDataSize", ((InputStream) message.getPayload()).available());
					} else {
						map.put("transferDataSize", message.getPayload().toString().getBytes(encoding).length);
					}
				}
				
				// parseStatement fills paramNames while it rewrites the template. getParams then
				// needs that list to resolve the values from a message whose payload is the map,
				// so the two calls must run in this order.
				List paramNames = new ArrayList();
				String psql = com.vellelia.dee.mule.jdbc.JdbcUtils.parseStatement(statuslogsql, paramNames);
				Object[] paramValues = com.vellelia.dee.mule.jdbc.JdbcUtils
						.getParams(paramNames, new DefaultMuleMessage(map, message, muleContext), psql, muleContext);
				queryRunner.update(con, psql,paramValues);
			}
			
			Map logMap = new HashMap();
			logMap.put("id", bkUniqueId);
			logMap.put("Process_DateTime", startTimeStamp);
			logMap.put("Transformer_Name", transformerName);
			// A null payload still has a class here (NullPayload), so this line does not hit a
			// null.
			String payloadType = message.getPayload().getClass().getName();
			logMap.put("Payload_Type", payloadType);
			String payloadString = "";
			// A null payload is stored as an empty stream rather than as SQL NULL.
			if (message.getPayload() instanceof NullPayload) {
				logMap.put("Payload_Content", new ByteArrayInputStream(payloadString.getBytes(encoding)));
			} else {
				if (message.getPayload() instanceof List || message.getPayload() instanceof Map
						|| message.getPayload() instanceof Object[]) {

					// Stops at the first stream value; a Map holding streams is stored through
					// toString because JSON conversion is skipped for it.
					boolean hasStream = false; // 如果payload中含有流,就不对payload进行json转换了
					if (message.getPayload() instanceof Map) {
						Map mp = (Map) message.getPayload();
						Iterator keys = mp.keySet().iterator();
						while (keys.hasNext()) {
							Object key = keys.next();
							Object value = mp.get(key);
							if (value instanceof InputStream) {
								hasStream = true;
								break;
							} else if (value instanceof OutputStream) {
								hasStream = true;
								break;
							}
						}
					}
					if (hasStream) {
						payloadString = message.getPayload().toString();
					} else {
						payloadString = JSONUtil.toJson(message.getPayload());
					}
				} else {
					payloadString = message.getPayload().toString();
				}
				logMap.put("Payload_Content", new ByteArrayInputStream(payloadString.getBytes(encoding)));
			}

			// Each of the four scopes is copied name by name into a map and stored as JSON bytes;
			// a null name set leaves its map empty.
			Set<String> inboundPropName = message.getPropertyNames(PropertyScope.INBOUND);
			Map inboundPropMap = new HashMap();
			if (inboundPropName != null) {
				for (Iterator<String> it = inboundPropName.iterator(); it.hasNext();) {
					String propName = it.next();
					Object value = message.getInboundProperty(propName);
					inboundPropMap.put(propName, value);
				}
			}
			logMap.put("Inbound_Property",
					new ByteArrayInputStream(JSONUtil.toJson(inboundPropMap).getBytes(encoding)));

			Set<String> invocationPropName = message.getPropertyNames(PropertyScope.INVOCATION);
			Map invocationPropMap = new HashMap();
			if (invocationPropName != null) {
				for (Iterator<String> it = invocationPropName.iterator(); it.hasNext();) {
					String propName = it.next();
					Object value = message.getInvocationProperty(propName);
					invocationPropMap.put(propName, value);
				}
			}
			logMap.put("Invocation_Property",
					new ByteArrayInputStream(JSONUtil.toJson(invocationPropMap).getBytes(encoding)));

			Set<String> outboundPropName = message.getPropertyNames(PropertyScope.OUTBOUND);
			Map outboundPropMap = new HashMap();
			if (outboundPropName != null) {
				for (Iterator<String> it = outboundPropName.iterator(); it.hasNext();) {
					String propName = it.next();
					Object value = message.getOutboundProperty(propName);
					outboundPropMap.put(propName, value);
				}
			}
			logMap.put("Outbound_Property",
					new ByteArrayInputStream(JSONUtil.toJson(outboundPropMap).getBytes(encoding)));

			Set<String> sessionPropName = message.getPropertyNames(PropertyScope.SESSION);
			Map sessionPropMap = new HashMap();
			if (sessionPropName != null) {
				for (Iterator<String> it = sessionPropName.iterator(); it.hasNext();) {
					String propName = it.next();
					Object value = message.getSessionProperty(propName);
					sessionPropMap.put(propName, value);
				}
			}
			logMap.put("Session_Property",
					new ByteArrayInputStream(JSONUtil.toJson(sessionPropMap).getBytes(encoding)));
			// isnormal is 0 for an error log and 1 otherwise.
			if(errorLog)
				logMap.put("isnormal", 0);
			else
				logMap.put("isnormal", 1);

			List paramNames = new ArrayList();
			String psql = com.vellelia.dee.mule.jdbc.JdbcUtils.parseStatement(detaillogsql, paramNames);
			Object[] paramValues = com.vellelia.dee.mule.jdbc.JdbcUtils
					.getParams(paramNames, new DefaultMuleMessage(logMap, message, muleContext), psql, muleContext);
			queryRunner.update(con, psql,paramValues);

			// The final update needs the status row inserted on an earlier pass with this id;
			// status.get(0) fails if that row is absent.
			if(lastOne){
				Long endTime = new Date().getTime();
				Timestamp endTimeStamp = new Timestamp(endTime);
				Map map = new HashMap();
				map.put("endTimeStamp", endTimeStamp);
				if(errorLog){
					map.put("status", 0);
				}else{
					List<Map> status = (List<Map>) queryRunner.query(con, selectStatus, new Object[]{bkUniqueId}, resultSetHandler);
					// Converting through String accepts whatever numeric type the driver returns.
					// The Integer is then unboxed for the comparison with 2, and any other stored
					// value is written back unchanged.
					if(Integer.valueOf(String.valueOf(status.get(0).get("status"))) == 2){
						map.put("status", 1);
					}else{
						map.put("status", status.get(0).get("status"));
					}
				}
				// Elapsed time runs from the first pass's start to now; for example, a start at
				// 1000 ms and an end at 3500 ms give 2500. intValue keeps only the low 32 bits, so
				// durations above Integer.MAX_VALUE ms wrap.
				Timestamp inboundStartTimeStamp = (Timestamp)message.getInboundProperty(BOKEDEE_MULE_STARTTIMESTAMP);
				Long useTimeStamp = endTime - inboundStartTimeStamp.getTime(); 
				map.put("useTimeStamp", useTimeStamp.intValue());
				map.put("id", bkUniqueId);
				
				paramNames = new ArrayList();
				psql = com.vellelia.dee.mule.jdbc.JdbcUtils.parseStatement(updatestatuslogsql, paramNames);
				paramValues = com.vellelia.dee.mule.jdbc.JdbcUtils
						.getParams(paramNames, new DefaultMuleMessage(map, message, muleContext), psql, muleContext);
				queryRunner.update(con, psql,paramValues);
			}
		
		} catch (Throwable e) {
			e.printStackTrace();
			logger.error("Error to write the log information", e);
		}finally{
			// The connection is opened on every call and closed here, whether or not logging
			// succeeded.
			if(con != null){
				try {
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error(e.getMessage(),e);
				}
			}
		}
		// Returns the same message object, possibly with the two inbound properties added on the
		// first pass.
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

	public boolean isErrorLog() {
		return errorLog;
	}

	/**
	 * When true, the detail row's isnormal is 0, and a lastOne pass writes status 0 without
	 * reading the stored one.
	 */
	public void setErrorLog(boolean errorLog) {
		this.errorLog = errorLog;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public boolean isLastOne() {
		return lastOne;
	}

	/**
	 * When true, transformMessage ends by updating the status row with the end time, duration and
	 * final status.
	 */
	public void setLastOne(boolean lastOne) {
		this.lastOne = lastOne;
	}

	public String getInterfaceDesc() {
		return interfaceDesc;
	}

	public void setInterfaceDesc(String interfaceDesc) {
		this.interfaceDesc = interfaceDesc;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	public String getServiceDesc() {
		return serviceDesc;
	}

	public void setServiceDesc(String serviceDesc) {
		this.serviceDesc = serviceDesc;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public DataSource getDs() {
		return ds;
	}

	public void setDs(DataSource ds) {
		this.ds = ds;
	}
}
