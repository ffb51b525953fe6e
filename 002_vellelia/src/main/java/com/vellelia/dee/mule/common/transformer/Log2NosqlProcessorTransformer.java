/*
 * Records each pass of a Mule message through a flow into two embedded stores. Every call appends
 * a gzip-compressed XStream snapshot of the payload and its inbound, invocation, outbound and
 * session properties to a Berkeley DB JE list keyed by a per-message id. A Neo4j graph keeps one
 * node per interface, service and start day. The first call for a message stores that id as an
 * inbound property and saves a start record in a companion "_temp" database. A call configured
 * with lastOne reads that record back, adds end time, duration and status, and hangs a summary
 * node under the day node; if it is also the first call, it writes the start record itself just
 * before.
 */
package com.vellelia.dee.mule.common.transformer;

import com.vellelia.dee.je.JeDataBaseEnv;
import com.vellelia.dee.je.JeDatabaseManage;
import com.vellelia.dee.je.JeDatabaseOperator;
import com.vellelia.dee.mule.util.json.JSONUtil;
import com.vellelia.dee.neo4j.Neo4jDataBase;
import com.vellelia.dee.neo4j.Neo4jDataBaseOperator;
import com.vellelia.dee.neo4j.RelTypes;
import com.vellelia.himalaya.util.ObjectEncodingHelper;
import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;
import com.sleepycat.je.Database;
import com.sleepycat.je.Environment;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.PropertyScope;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;
import org.mule.util.compression.GZipCompression;
import org.neo4j.graphdb.Node;

/**
 * Returns the message it was given; its only effects are the writes to the two stores.
 */
public class Log2NosqlProcessorTransformer extends AbstractMessageTransformer {
	private String interfaceName;
	/**
	 * Default is a Mule expression; any value starting with "#[" is evaluated for each message,
	 * and anything else is used literally as the service name.
	 */
	private String serviceName = "#[context:serviceName]";
	private String transformerName;
	/**
	 * When true, this instance closes the run for the message by writing the summary with end
	 * time, duration and status.
	 */
	private boolean lastOne = false;
	/**
	 * Marks this instance as the error path: its snapshots get isnormal 1 and its closing summary
	 * gets status 0.
	 */
	private boolean errorLog = false;
	private String neo4jPath;
	private String bjePath;

	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		Database dataDb = null, dataDbTemp = null;
		Database classDb = null;
		try {
			String encoding = (String) getEncoding();
			if (encoding == null) {
				encoding = "UTF-8";
			}

			String sserviceName = serviceName;
			if (serviceName.startsWith("#[")) {
				// The expression is evaluated against a DefaultMuleMessage built from this message
				// and the Mule context.
				MuleMessage muleMessage = new DefaultMuleMessage(message, muleContext);
				sserviceName = (String) muleContext.getExpressionManager().evaluate(serviceName, muleMessage);
			}

			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sdfHms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss");

			String dateString = sdf.format(date);
			Long currentTimeMillis = System.currentTimeMillis();
			// The day key joins interface, service and the eight-digit yyyyMMdd date, e.g.
			// interface "A" and service "S" give "A_S_" followed by the date; it is both the index
			// key and the lookup value for the day node.
			String idxKeyValue = interfaceName + "_" + sserviceName + "_" + dateString;
			String bkUniqueId = (String) message.getInboundProperty(BOKEDEE_MULE_UNIQUE_ID);
			// A missing id means no earlier instance has handled this message; the Mule unique id
			// is then stored as an inbound property so every later instance appends to the same
			// list and finds the same start record.
			if (bkUniqueId == null) {
				bkUniqueId = message.getUniqueId();
				((DefaultMuleMessage) message).setInboundProperty(BOKEDEE_MULE_UNIQUE_ID, bkUniqueId);

				Neo4jDataBase ndb = Neo4jDataBase.getInstance(neo4jPath);
				Neo4jDataBaseOperator operator = new Neo4jDataBaseOperator(ndb.getGraphNeoDb(), interfaceName + "_" + sserviceName);
				Node nodeFromIdx = operator.getNodeFromIndex(idxKeyValue, idxKeyValue);
				// The day node is created and indexed only when the lookup finds none, so later
				// messages on the same day reuse it.
				if (nodeFromIdx == null) {
					Map interfaceServiceDateMap = new HashMap();
					interfaceServiceDateMap.put("interfaceName", interfaceName);
					interfaceServiceDateMap.put("serviceName", sserviceName);
					interfaceServiceDateMap.put("rundate", dateString);
					nodeFromIdx = operator.createNodeAndIndex(interfaceServiceDateMap, idxKeyValue, idxKeyValue);
				}

				Environment myEnv = JeDataBaseEnv.getInstance(bjePath).getMyEnv();
				// The start record lives in "<interface>_<service>_temp", apart from the snapshot
				// database, and holds the id and start time that the closing step reads back.
				dataDbTemp = JeDatabaseManage.openDatabase(interfaceName + "_" + sserviceName + "_temp", myEnv);
				classDb = JeDatabaseManage.openClassDb(myEnv);
				JeDatabaseOperator jdo = new JeDatabaseOperator(dataDbTemp, classDb);
				Map map = new HashMap();
				map.put("interUuid", bkUniqueId);
				map.put("startTimeStamp", currentTimeMillis);
				jdo.saveOrUpdate(bkUniqueId, map);
			}

			// 定义写入的日志信息
			Map logMap = new HashMap();
			// Each snapshot gets its own generated id, while bkUniqueId groups all snapshots of
			// one message.
			IIdentifierGenerator ig = new UUIDHexGenerator();
			String id = ig.generate().toString();
			logMap.put("serviceName", sserviceName);
			logMap.put("interfaceName", interfaceName);
			logMap.put("bkUniqueId", bkUniqueId);
			logMap.put("id", id);
			logMap.put("Process_DateTime", currentTimeMillis);
			logMap.put("Transformer_Name", transformerName);

			String payloadType = message.getPayload().getClass().getName();
			logMap.put("Payload_Type", payloadType);

			String payloadString = null;
			if (message.getPayload() instanceof NullPayload) {
				logMap.put("Payload_Content", null);
			} else {
				// Lists, maps and object arrays are stored as JSON, other payloads by toString,
				// and NullPayload as a null content entry.
				if ((message.getPayload() instanceof List) || (message.getPayload() instanceof Map) || (message.getPayload() instanceof Object[])) {
					payloadString = JSONUtil.toJson(message.getPayload());
				} else {
					payloadString = message.getPayload().toString();
				}
				logMap.put("Payload_Content", payloadString);
			}

			// Inbound
			Set<String> inboundPropName = message.getPropertyNames(PropertyScope.INBOUND);
			// Each scope map copies every property name Mule reports for that scope; a null name
			// set still logs an empty map.
			Map inboundPropMap = new HashMap();

			if (inboundPropName != null) {
				for (Iterator it = inboundPropName.iterator(); it.hasNext();) {
					String propName = (String) it.next();
					Object value = message.getInboundProperty(propName);
					inboundPropMap.put(propName, value);
				}
			}
			logMap.put("Inbound_Property", inboundPropMap);

			// Invocation
			Set<String> invocationPropName = message.getPropertyNames(PropertyScope.INVOCATION);
			Map invocationPropMap = new HashMap();

			if (invocationPropName != null) {
				for (Iterator it = invocationPropName.iterator(); it.hasNext();) {
					String propName = (String) it.next();
					Object value = message.getInvocationProperty(propName);
					invocationPropMap.put(propName, value);
				}
			}
			logMap.put("Invocation_Property", invocationPropMap);

			// Outbound
			Set<String> outboundPropName = message.getPropertyNames(PropertyScope.OUTBOUND);
			Map outboundPropMap = new HashMap();

			if (outboundPropName != null) {
				for (Iterator it = outboundPropName.iterator(); it.hasNext();) {
					String propName = (String) it.next();
					Object value = message.getOutboundProperty(propName);
					outboundPropMap.put(propName, value);
				}
			}
			logMap.put("Outbound_Property", outboundPropMap);

			// Session
			Set<String> sessionPropName = message.getPropertyNames(PropertyScope.SESSION);
			Map sessionPropMap = new HashMap();

			if (sessionPropName != null) {
				for (Iterator it = sessionPropName.iterator(); it.hasNext();) {
					String propName = (String) it.next();
					Object value = message.getSessionProperty(propName);
					sessionPropMap.put(propName, value);
				}
			}
			logMap.put("Session_Property", sessionPropMap);

			if (errorLog) {
				logMap.put("isnormal", 1);
			} else {
				logMap.put("isnormal", 0);
			}

			Environment myEnv = JeDataBaseEnv.getInstance(bjePath).getMyEnv();
			dataDb = JeDatabaseManage.openDatabase(interfaceName + "_" + sserviceName, myEnv);
			if (classDb == null) {
				classDb = JeDatabaseManage.openClassDb(myEnv);
			}

			JeDatabaseOperator jdo = new JeDatabaseOperator(dataDb, classDb);
			GZipCompression gZipCompression = new GZipCompression();
			// The snapshot is XStream text encoded as UTF-8, whatever the configured encoding,
			// then gzip-compressed and appended to the list stored under bkUniqueId.
			jdo.appendValueToList(bkUniqueId, gZipCompression.compressByteArray(ObjectEncodingHelper.toXStream((Serializable) logMap).getBytes("UTF-8")));

			if (lastOne) {
				Long currTimeMil = System.currentTimeMillis();

				Neo4jDataBase ndb = Neo4jDataBase.getInstance(neo4jPath);
				Neo4jDataBaseOperator operator = new Neo4jDataBaseOperator(ndb.getGraphNeoDb(), interfaceName + "_" + sserviceName);

				// When the first-pass branch ran in an earlier call, the temp database was not
				// opened in this one, so it is opened here.
				if (dataDbTemp == null) {
					dataDbTemp = JeDatabaseManage.openDatabase(interfaceName + "_" + sserviceName + "_temp", myEnv);
				}
				JeDatabaseOperator jdoTemp = new JeDatabaseOperator(dataDbTemp, classDb);
				// This is the start record saved by the first call for this id; its startTimeStamp
				// is needed for the duration and the day key below.
				Map map = (Map) jdoTemp.select(bkUniqueId, Map.class);
				map.put("endTimeStamp", currTimeMil);
				if (errorLog) {
					map.put("status", 0);
				} else {
					map.put("status", 1);
				}
				// Duration in milliseconds, e.g. a start of 1000 and a current time of 1250 give
				// useTimeStamp 250.
				Long useTimeStamp = currTimeMil - (Long) map.get("startTimeStamp");
				map.put("useTimeStamp", useTimeStamp);

				// The day key is rebuilt from the start time rather than the current time, so a
				// run that crosses midnight attaches to the node of the day it began.
				idxKeyValue = interfaceName + "_" + sserviceName + "_" + sdf.format((Long) map.get("startTimeStamp"));
				Node nodeFromIdx = operator.getNodeFromIndex(idxKeyValue, idxKeyValue);
				// alreadyMovedToNodeId is present when a summary node was already written for this
				// id, for example by another lastOne instance; that node is replaced rather than
				// duplicated.
				if (map.get("alreadyMovedToNodeId") != null) {
					Node node = operator.selectNodeById((Long) map.get("alreadyMovedToNodeId"));
					// An earlier status 0 is carried over, so once a run is recorded as failed, a
					// later normal close does not turn it into a success.
					if ("0".equals(String.valueOf(node.getProperty("status")))) {
						map.put("status", 0);
					}
					// A failed delete is only reported on standard error, and the new node is
					// still inserted.
					boolean nodeDel = operator.deleteNode(node);
					if (!nodeDel) {
						System.err.println("Node删除出现异常，没有删除ID为[" + map.get("alreadyMovedToNodeId") + "]的Node");
					}
					Node nodeNew = operator.insertNode(nodeFromIdx, map, null, RelTypes.INTERFACESERVICEDAY, null, null, null);
					// Storing the new node id lets the next closing call for this id find and
					// replace this node.
					map.put("alreadyMovedToNodeId", nodeNew.getId());
				} else {
					Node node = operator.insertNode(nodeFromIdx, map, null, RelTypes.INTERFACESERVICEDAY, null, null, null);
					map.put("alreadyMovedToNodeId", node.getId());
				}

				jdoTemp.saveOrUpdate(bkUniqueId, map);
				// sync flushes the JE environment so the updated start record and the appended
				// snapshot reach disk before the message moves on.
				myEnv.sync();
			}

		} catch (Throwable e) {
			// Any failure, including Errors, aborts the transformer with a TransformerException;
			// the finally block below still runs.
			throw new TransformerException(MessageFactory.createStaticMessage("Error to write the log information"), e);
		} finally {
			// The handles are closed even on failure; handles opened on the first pass are reused
			// later rather than reopened, so each is closed once here.
			if (dataDb != null) {
				dataDb.close();
			}
			if (dataDbTemp != null) {
				dataDbTemp.close();
			}
			if (classDb != null) {
				classDb.close();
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

	public boolean isErrorLog() {
		return errorLog;
	}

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

	public void setLastOne(boolean lastOne) {
		this.lastOne = lastOne;
	}

	public String getNeo4jPath() {
		return neo4jPath;
	}

	public void setNeo4jPath(String neo4jPath) {
		this.neo4jPath = neo4jPath;
	}

	public String getBjePath() {
		return bjePath;
	}

	public void setBjePath(String bjePath) {
		this.bjePath = bjePath;
	}

	/**
	 * Inbound property name under which the shared per-message id travels between instances of
	 * this transformer.
	 */
	private static final String BOKEDEE_MULE_UNIQUE_ID = "bokedee_mule_process_nosql_unique_id";
}
