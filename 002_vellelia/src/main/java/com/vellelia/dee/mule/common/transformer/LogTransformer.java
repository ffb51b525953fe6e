/*
 * Writes one row per message to a log table and then passes the message on unchanged, apart from
 * its payload stream being replaced and some "dee_log_" properties being set. transformMessage
 * gathers the column values in the order of systemTableColumn, and saveLog appends the protocol
 * fields, warnings, errors and business fields before running the insert. After the insert, any
 * business column that a property now supplies is filled by an update on rows where that column is
 * still null. Values found once are stored as "dee_log_" properties on the message, so later log
 * points on the same message reuse the protocol, id, service name and business values.
 */
package com.vellelia.dee.mule.common.transformer;

import com.vellelia.dee.mule.dataimport.AbstractDataImportTransformer;
import com.vellelia.dee.mule.dataimport.DataImportTransformerContext;
import com.vellelia.dee.mule.dataimport.msgbean.AbstractMessageBean;
import com.vellelia.dee.mule.dataimport.msgbean.ErrorBean;
import com.vellelia.dee.mule.dataimport.msgbean.WarnBean;
import com.vellelia.dee.mule.jdbc.IDataAccess;
import com.vellelia.dee.mule.util.log.AbstractBusinessDataFind;
import com.vellelia.himalaya.util.ExceptionHelper;
import com.vellelia.himalaya.util.ObjectEncodingHelper;
import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.service.Service;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.util.IOUtils;

/**
 * 将消息写入日志表；扩展的业务字段值取自 mule property "dee_log_" + 列名，
 * 没有时通过 businessDataFind 按表达式查找。
 */
public class LogTransformer extends AbstractMessageTransformer {
	/**
	 * Maps an extra log-table column to the expression that businessDataFind evaluates when the
	 * message has no "dee_log_" property for that column.
	 */
	private Map<String,String> expressionFields = new HashMap<String,String>();
	/**
	 * Holds the expressionFields keys in insert order. combineInsertSql rebuilds it on each call,
	 * and businessFieldValues and the backfill update read it afterwards.
	 */
	private List<String> backFillTableColumn = new ArrayList<String>();
	private AbstractBusinessDataFind businessDataFind;
	private String serviceName;
	private IDataAccess dataAccess;
	private String logType = "info";
	private String logTableName= "DEE_LOG_SERVICE_TABLE";
	private String insertInto="insert into ";
	/**
	 * Built from the default table name here, and rebuilt by setLogTableName so that updates go to
	 * the same table as inserts.
	 */
	private String updateUp="update "+logTableName+ " set ";
	/**
	 * The order here must match the order in which transformMessage and saveLog add parameters.
	 * When there is no exception, the last column, ErrorMsg, is dropped.
	 */
	private String[] systemTableColumn = {"LogID","MessageContent","LogType","LogDate","SystemField1",
			"SystemField2","SystemField3","SystemField4","SystemField5","SystemField6","DataImportWarn","DataImportError","ErrorMsg"};

	/**
	 * Synchronized because combineInsertSql clears and refills the shared backFillTableColumn,
	 * which the later steps of the same call then read.
	 */
	@Override
	public synchronized Object transformMessage(MuleMessage message, String encoding)
			throws TransformerException {
		// Every failure is caught and only logged as a warning, so a broken log write never stops
		// the message. The message is returned in every case.
		try {
			List writeParamsValue = new ArrayList();
			//协议类型
			String protocol = lookupProtocol(message);
			//message unique id
			String messageUniqueId = lookupMessageUniqueId(message, protocol);
			// Parameter 1 is LogID. The same id is also the key of the backfill update below.
			writeParamsValue.add(messageUniqueId);

			//消息体
			Object payload = message.getPayload();
			// The insert reads a stream to its end, so its bytes are read once here: the log and
			// the message each get a stream of their own.
			if (payload instanceof InputStream) {
				byte[] content = IOUtils.toByteArray((InputStream) payload);
				((InputStream) payload).close();
				message.setPayload(new ByteArrayInputStream(content));
				payload = new ByteArrayInputStream(content);
			}
			InputStream isMessage = messageContentIs(payload, encoding);
			writeParamsValue.add(isMessage);
			//日志类型
			String sql = null;
			// With an exception payload, the insert includes ErrorMsg and the log type is forced
			// to "error". Otherwise the configured logType is used with 12 system columns.
			if(message.getExceptionPayload() != null){
				sql = combineInsertSql(true);
				writeParamsValue.add("error");				
			}else{
				sql = combineInsertSql(false);
				writeParamsValue.add(logType);
			}
			//日志生成时间
			writeParamsValue.add(new java.sql.Timestamp(System
					.currentTimeMillis()));
			//服务名
			String propertyServiceName = lookupServiceName(message);

			// SystemField1 is the service name, SystemField2 the endpoint name and SystemField3
			// the previous transformer's name.
			writeParamsValue.add(propertyServiceName);
			//Endpoint Name
			String endpointName = endpoint.getName();
			writeParamsValue.add(endpointName);
			//logTransformer上的前一个transformer
			Transformer beforeTransformer = lookupBeforeTransformer();
			// If this transformer is first on the endpoint, or is not found,
			// lookupBeforeTransformer returns null and a null name is logged.
			String beforeTransformerName = beforeTransformer == null ? null : beforeTransformer.getName();
			writeParamsValue.add(beforeTransformerName);
			
			//扩展的业务字段值
			List businessFieldValues = businessFieldValues(message);
			
			//保存日志
			saveLog(message, writeParamsValue, protocol, beforeTransformer,
					businessFieldValues,sql);
			
			//完善扩展字段数据
			if(!backFillTableColumn.isEmpty()){
				// Example: backfill columns A and B with only "dee_log_B" set gives "update T set
				// B =? where logid=?  and B is null " with parameters [valueB, id]. The "is null"
				// condition keeps a value that is already stored from being overwritten.
				String  updateSql = updateUp;
				List updateParams = new ArrayList();
				String updateWhere ="where logid=? ";
				for(int i=0;i<backFillTableColumn.size();i++){
					String tableColumn = backFillTableColumn.get(i);
					String fieldValue = (String)message.getProperty("dee_log_"+backFillTableColumn.get(i));
					if(fieldValue!=null){
						if(updateParams.isEmpty()){
							updateSql=updateSql+tableColumn+" =? ";
						}else{
							updateSql=updateSql+","+tableColumn+" =? ";
						}
						updateWhere =updateWhere+" and "+tableColumn+" is null ";
						updateParams.add(fieldValue);
					}
				}
				// When no column has a property value, no update is run.
				if(!updateParams.isEmpty()){
					updateSql=updateSql+updateWhere;
					updateParams.add(messageUniqueId);
					dataAccess.saveOrUpdate(updateSql, updateParams);
				}
			}
		} catch (Exception e) {
			logger.warn("write log fail: " + e);
		}
		return message;
	}



	/**
	 * Appends SystemField4 to SystemField6, the warning text, the error text, ErrorMsg only when
	 * there is an exception, and then the business values. It then runs the insert built by
	 * combineInsertSql, so the number of values must equal the number of placeholders.
	 */
	private void saveLog(MuleMessage message, List writeParamsValue, String protocol, Transformer transformer,
			 List businessFieldValues,String sql)
			throws Exception {
		// SystemField4 to SystemField6 depend on the protocol. Each known protocol adds exactly
		// three values. An unknown protocol adds three nulls.
		if ("com.vellelia.dee.patch.file".equals(protocol) || "file".equals(protocol)) {
			String fileName = (String) message.getProperty("originalFilename");
			String readFileDirectory = (String) message
					.getProperty("directory");
			String moveToDirectory = (String) message
					.getProperty("moveToDirectory");
			writeParamsValue.add(fileName);
			writeParamsValue.add(readFileDirectory);
			writeParamsValue.add(moveToDirectory);
		} else if ("com.vellelia.dee.patch.ftp".equals(protocol)
				|| "ftp".equals(protocol)) {
			String fileName = (String) message.getProperty("originalFilename");
			String readUrl = (String) message.getProperty("dee_log_ftp.read.url");
			// The read URL is stored on the message, so a later log point on another endpoint
			// keeps the address of the endpoint that first read the file.
			if(readUrl==null){
				readUrl=endpoint.getEndpointURI().getAddress() ;
				message.setProperty("dee_log_ftp.read.url", readUrl);
			}
			String backUp = (String) message.getProperty("already_read_folder");
			writeParamsValue.add(fileName);
			writeParamsValue.add(readUrl);
			writeParamsValue.add(backUp);
		}else if("com.vellelia.dee.patch.http".equals(protocol)||"http".equals(protocol)){
			// For http the stored order is access URL, request and remote client. This differs
			// from the ftp order of file name, URL and backup folder.
			String httpRequest=(String)message.getProperty("http.request");
			String httpAccessUrl = (String)message.getProperty("dee_log_http.access.url");
			
			if(httpAccessUrl==null){
				httpAccessUrl=getEndpoint().getEndpointURI().toString();
				message.setProperty("dee_log_http.access.url", httpAccessUrl);
			}
			
			// The remote client address is copied into a "dee_log_" property the first time it is
			// read, so later log points keep the original caller.
			String remoteClient=(String)message.getProperty("dee_log_MULE_REMOTE_CLIENT_ADDRESS");
			if(remoteClient==null){
				remoteClient=(String)message.getProperty("MULE_REMOTE_CLIENT_ADDRESS");
				message.setProperty("dee_log_MULE_REMOTE_CLIENT_ADDRESS", remoteClient);
			}
			writeParamsValue.add(httpAccessUrl);
			writeParamsValue.add(httpRequest);
			writeParamsValue.add(remoteClient);
		}else if("com.vellelia.dee.patch.axis".equals(protocol)||"axis".equals(protocol)){
			String axisAccessUrl = (String)message.getProperty("dee_log_axis.access.url");
			if(axisAccessUrl==null){
				axisAccessUrl=getEndpoint().getEndpointURI().toString();
				message.setProperty("dee_log_axis.access.url", axisAccessUrl);
			}
			
			String remoteClient=(String)message.getProperty("dee_log_MULE_REMOTE_CLIENT_ADDRESS");
			if(remoteClient==null){
				remoteClient=(String)message.getProperty("MULE_REMOTE_CLIENT_ADDRESS");
				message.setProperty("dee_log_MULE_REMOTE_CLIENT_ADDRESS", remoteClient);
			}
			String httpRequest=(String)message.getProperty("http.request");
			writeParamsValue.add(axisAccessUrl);
			writeParamsValue.add(httpRequest);
			writeParamsValue.add(remoteClient);			
		}else if("com.vellelia.dee.patch.jdbc".equals(protocol)||"jdbc".equals(protocol)){
			// The jdbc query comes from the connector's getQuery method through reflection, called
			// with the endpoint and its address.
			String address = endpoint.getEndpointURI().getAddress();
			String query = (String)message.getProperty("dee_log_jdbc.query");
			if(query==null){
				query = (String) ReflectUtil.callMethod(endpoint.getConnector(),
						"getQuery", new Object[]{endpoint,address}, new Class[]{ImmutableEndpoint.class,String.class});
				// A query longer than 255 characters keeps its first 249 characters plus six dots.
				// For example, a 300-character query is logged as exactly 255 characters.
				if(query.length()>255){
					query=query.substring(0, 249)+"......";
				}
				message.setProperty("dee_log_jdbc.query", query);
			}
			writeParamsValue.add(query);
			writeParamsValue.add(null);
			writeParamsValue.add(null);				
		}else{
			writeParamsValue.add(null);
			writeParamsValue.add(null);
			writeParamsValue.add(null);
		}
		String errorMessages="";
		String warnMessages="";
		// Only a data-import transformer has a payload that can be cast to
		// DataImportTransformerContext. Its errors and warnings are looked up under that
		// transformer's name.
		if (transformer instanceof AbstractDataImportTransformer) {
			List<AbstractMessageBean> errors = (List<AbstractMessageBean>) (((DataImportTransformerContext) message
					.getPayload()).getErrorsMap().get(transformer.getName()));
			if(errors!=null && !errors.isEmpty()){
				for(int i=0;i<errors.size();i++){
					// Each entry adds its message and the text of its exception, each followed by
					// a newline.
					String diMessage = errors.get(i).getMessage()+"\n";
					String exMessage = ExceptionHelper
					.toString(((ErrorBean) errors.get(i)).getException())+"\n";
					errorMessages=errorMessages+diMessage+exMessage;
				}
			}
			
			List<AbstractMessageBean> warns = (List<AbstractMessageBean>) (((DataImportTransformerContext) message
					.getPayload()).getWarnsMap().get(transformer.getName()));
			if(warns!=null && !warns.isEmpty()){
				for(int i=0;i<warns.size();i++){
					String diMessage = warns.get(i).getMessage()+"\n";
					String exMessage = ExceptionHelper
					.toString(((WarnBean) warns.get(i)).getException())+"\n";
					warnMessages=warnMessages+diMessage+exMessage;
				}
			}			
		}
	
		// Without a previous transformer the default encoding is used. Otherwise the
		// previous transformer's endpoint encoding is used.
		if(transformer==null){
			// Without a previous transformer, getBytes uses the platform default charset.
			// Otherwise it uses the previous transformer's endpoint encoding.
			writeParamsValue.add(new ByteArrayInputStream(warnMessages.getBytes()));
		}else{
			writeParamsValue.add(new ByteArrayInputStream(warnMessages.getBytes(transformer.getEndpoint().getEncoding())));
		}
		
		if(transformer==null){
			writeParamsValue.add(new ByteArrayInputStream(errorMessages.getBytes()));
		}else{
			writeParamsValue.add(new ByteArrayInputStream(errorMessages.getBytes(transformer.getEndpoint().getEncoding())));
		}
		
		// This value fills the ErrorMsg placeholder. combineInsertSql(true) is chosen under the
		// same condition, so the counts line up.
		if (message.getExceptionPayload() != null) {
			String errorMessage = ExceptionHelper
					.toString(message.getExceptionPayload().getException());
			writeParamsValue.add(new ByteArrayInputStream(errorMessage
					.getBytes(message.getEncoding())));
		}		

		// Business values come last, in backFillTableColumn order, matching the columns that
		// combineInsertSql appended.
		writeParamsValue.addAll(businessFieldValues);
		//保存日志
		dataAccess.saveOrUpdate(sql, writeParamsValue);
	}


	

	/**
	 * Read once per message: the first endpoint's protocol is stored, and later log points report
	 * that protocol instead of their own.
	 */
	private String lookupProtocol(MuleMessage message) {
		String protocol = (String)message.getProperty("dee_log_protocol");
		if(protocol==null){
			protocol = endpoint.getProtocol();
			message.setProperty("dee_log_protocol", protocol);
		}
		return protocol;
	}


	/**
	 * For file protocols, an id already on the message is reused, or a new UUID hex id is
	 * generated and stored. Every other protocol uses the message's own unique id and overwrites
	 * the property.
	 */
	private String lookupMessageUniqueId(MuleMessage message, String protocol) {
		String messageUniqueId = (String) message.getProperty("dee_log_messageUniqueId");
		if ("com.vellelia.dee.patch.file".equals(protocol) || "file".equals(protocol)) {
			if (messageUniqueId == null) {
				IIdentifierGenerator idGenerate = new UUIDHexGenerator();
				messageUniqueId = (String) idGenerate.generate();
				message.setProperty("dee_log_messageUniqueId", messageUniqueId);
			}
		}else {
			messageUniqueId = message.getUniqueId();
			message.setProperty("dee_log_messageUniqueId", messageUniqueId);
		}
		return messageUniqueId;
	}


	/**
	 * A non-stream payload is serialized with ObjectEncodingHelper.toXStream and encoded in the
	 * given encoding, so it must be Serializable or the cast throws. A stream is passed through as
	 * it is.
	 */
	private InputStream messageContentIs(Object payload, String encoding)
			throws UnsupportedEncodingException {
		InputStream isMessage = null;
		if (!(payload instanceof InputStream)) {
			isMessage = new ByteArrayInputStream(
			ObjectEncodingHelper.toXStream((Serializable) (payload))
					.getBytes(encoding));
		} else {
			isMessage = (InputStream) payload;
		}
		return isMessage;
	}


	/**
	 * The value comes from the "dee_log_serviceName" property, or else from the configured
	 * serviceName, which is then stored on the message.
	 */
	private String lookupServiceName(MuleMessage message) {
		String propertyServiceName = (String) message.getProperty("dee_log_serviceName");
		if(propertyServiceName==null){
			if(this.serviceName!=null){
				propertyServiceName = this.serviceName;
				message.setProperty("dee_log_serviceName", propertyServiceName);
			}else{
				Collection collection = muleContext.getRegistry().lookupServices();
				Iterator serviceIt = collection.iterator();
				while(serviceIt.hasNext()){
					Service service = (Service)serviceIt.next();
				}
				message.setProperty("dee_log_serviceName", propertyServiceName);
			}
		}
		return propertyServiceName;
	}


	/**
	 * Finds this instance in the endpoint's transformer list, first by name and then by identity
	 * hash, and returns the element just before it. It returns null when this transformer is first
	 * in the list or is not found.
	 */
	private Transformer lookupBeforeTransformer() {
		
		Transformer beforeTransformer =null;
		List<Transformer> transformers = this.endpoint.getTransformers();
		for(int i=0;i<transformers.size();i++){
			Transformer atransformer = (Transformer)transformers.get(i);
			
			if(this.getName().equals(atransformer.getName())){
				String thisHashCode = Integer.toHexString(System.identityHashCode(this));
				String atransformerHashCode = Integer.toHexString(System.identityHashCode(atransformer));
				if(thisHashCode.equals(atransformerHashCode)){
					int beforeTransformerIndex=i-1;
					if(beforeTransformerIndex>=0){
						beforeTransformer = transformers.get(beforeTransformerIndex);						
					}
					return beforeTransformer;
				}
			}
		}
		return beforeTransformer;
	}

	
	/**
	 * Example: with no error and one expression field X, the result lists the first 12 system
	 * columns plus X, followed by 13 "?" placeholders.
	 */
	private String combineInsertSql(boolean isError){
		String sqlfields=insertInto+" "+logTableName+" ( ";
		String sqlQm = " values ( ";
		
		int fieldLength = systemTableColumn.length;
		// ErrorMsg 列只在有异常时写入
		if(!isError){
			fieldLength=fieldLength-1;
		}
		for(int j=0;j<fieldLength;j++){
			if(j==0){
				sqlfields=sqlfields+systemTableColumn[j];
				sqlQm = sqlQm+"?";
			}else{
				sqlfields=sqlfields+","+systemTableColumn[j];
				sqlQm=sqlQm+",?";
			}
		}
		
		// Cleared before it is refilled, so that repeated calls do not add the columns twice.
		backFillTableColumn.clear();
		if(!expressionFields.isEmpty()){
			Iterator it = expressionFields.keySet().iterator();
			while(it.hasNext()){
				String businessField = (String)it.next();
				sqlfields=sqlfields+","+businessField;
				sqlQm=sqlQm+",?";
				backFillTableColumn.add(businessField);
			}
		}
		sqlfields=sqlfields+")";
		return sqlfields+sqlQm+")";
	}

	

	/**
	 * Must run after combineInsertSql, because it walks backFillTableColumn. A null value is still
	 * added so that each value stays aligned with its placeholder.
	 */
	private List businessFieldValues(MuleMessage message) {
		List businessFieldValues = new ArrayList();
		if(!expressionFields.isEmpty()){
			for(int i=0;i<backFillTableColumn.size();i++){
				String businessField = (String)backFillTableColumn.get(i);
				String businessFieldValue=(String)message.getProperty("dee_log_"+businessField);
				if(businessFieldValue==null && businessDataFind!=null){
					businessFieldValue=businessDataFind.findData(message, expressionFields.get(businessField));
					if(businessFieldValue!=null){
						// A value found by expression is stored on the message, so the backfill
						// update and later log points see it without evaluating the expression
						// again.
						message.setProperty("dee_log_"+businessField, businessFieldValue);
					}
				}
				businessFieldValues.add(businessFieldValue);
			}
		}
		return businessFieldValues;
	}


	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getLogTableName() {
		return logTableName;
	}

	/**
	 * Also rebuilds the update prefix, which would otherwise keep the default table name.
	 */
	public void setLogTableName(String logTableName) {
		this.logTableName = logTableName;
		this.updateUp="update "+logTableName+ " set ";
	}

	public IDataAccess getDataAccess() {
		return dataAccess;
	}

	public void setDataAccess(IDataAccess dataAccess) {
		this.dataAccess = dataAccess;
	}


	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public AbstractBusinessDataFind getBusinessDataFind() {
		return businessDataFind;
	}

	public void setBusinessDataFind(AbstractBusinessDataFind businessDataFind) {
		this.businessDataFind = businessDataFind;
	}

	public Map<String, String> getExpressionFields() {
		return expressionFields;
	}

	/**
	 * The map replaces the default empty map. Its key order decides the order of the business
	 * columns in the insert.
	 */
	public void setExpressionFields(Map<String, String> expressionFields) {
		this.expressionFields = expressionFields;
	}

	
}
