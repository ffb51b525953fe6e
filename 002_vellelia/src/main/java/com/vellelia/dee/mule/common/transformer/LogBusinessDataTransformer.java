/*
 * Writes one row per message into a relational log table through JdbcDataAccess. It builds a map
 * of column values: a per-message id kept in a session property, a generated log id, a timestamp,
 * the payload type, endpoint-specific settings in SYSFIELD columns, and DEE_FIELD values from the
 * configured dataMapping. When the table is missing, it is created from a bundled
 * database-specific script, and the map is then bound into the INSERT through Mule map-payload
 * expressions. Failures are logged as warnings and the message is always returned, so logging does
 * not stop the flow.
 */
package com.vellelia.dee.mule.common.transformer;

import com.vellelia.dee.mule.jdbc.JdbcDataAccess;
import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.mule.util.json.JSONUtil;
import com.vellelia.himalaya.util.TextFileUtil;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class LogBusinessDataTransformer extends AbstractMessageTransformer {
	/**
	 * A value starting with "#[" is evaluated for each message; any other value is used literally.
	 */
	private String serviceName = "#[context:serviceName]";
	/**
	 * Keys are column names; values are literals or "#[" expressions evaluated against the current
	 * message.
	 */
	private java.util.Map dataMapping;
	private JdbcDataAccess jdbcDataAccess;
	/**
	 * When true, every row this instance writes gets ISERROR 1 instead of 0.
	 */
	private boolean error = false;
	/**
	 * Per instance, so each instance checks its own table name and data source.
	 */
	private boolean existLogTableName = false;
	/**
	 * Substituted for ${logTableName} in both the create script and the INSERT.
	 */
	private String logTableName = "BOKEDEE_LOG_INFO";

	public String getLogTableName() {
		return logTableName;
	}

	public void setLogTableName(String logTableName) {
		this.logTableName = logTableName;
	}

	/**
	 * Each #[map-payload:NAME] placeholder reads the logMap entry of that name; columns and
	 * placeholders pair up by position, 19 of each, so both lists must change together.
	 */
	private String sql = "INSERT INTO ${logTableName} (LOGID,SERVICE_NAME,BKUNIQUEID,PROCESS_DATETIME,INBOUNT_TYPE,SYSFIELD1,SYSFIELD2,SYSFIELD3,SYSFIELD4,SYSFIELD5,SYSFIELD6, PAYLOAD_TYPE,DEE_FIELD1,DEE_FIELD2,DEE_FIELD3,DEE_FIELD4,DEE_FIELD5,DEE_FIELD6,ISERROR)"
			+ "VALUES" + "(#[map-payload:LOGID?],#[map-payload:SERVICE_NAME?],#[map-payload:BKUNIQUEID?],  "
			+ " #[map-payload:PROCESS_DATETIME?],  " + " #[map-payload:INBOUNT_TYPE?],  "
			+ " #[map-payload:SYSFIELD1?],  " + " #[map-payload:SYSFIELD2?],  " + " #[map-payload:SYSFIELD3?],  "
			+ " #[map-payload:SYSFIELD4?],  " + " #[map-payload:SYSFIELD5?],  " + " #[map-payload:SYSFIELD6?], "
			+ " #[map-payload:PAYLOAD_TYPE?],  " + " #[map-payload:DEE_FIELD1?],  "
			+ " #[map-payload:DEE_FIELD2?],  " + " #[map-payload:DEE_FIELD3?],  " + " #[map-payload:DEE_FIELD4?],  "
			+ " #[map-payload:DEE_FIELD5?],  " + " #[map-payload:DEE_FIELD6?], #[map-payload:ISERROR?])";

	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		try {
			String encoding = (String) getEncoding();
			if (encoding == null) {
				encoding = "UTF-8";
			}

			// 定义写入的日志信息
			Map logMap = new HashMap();

			// The id is kept in a session property, so later components in the same session reuse
			// it as BKUNIQUEID; the first call falls back to Mule's unique id.
			String bkUniqueId = (String) message.getSessionProperty(BOKEDEE_MULE_UNIQUE_ID);
			if (bkUniqueId == null) {
				bkUniqueId = message.getUniqueId();
				message.setSessionProperty(BOKEDEE_MULE_UNIQUE_ID, bkUniqueId);
			}
			logMap.put("BKUNIQUEID", bkUniqueId);

			String sserviceName = serviceName;
			if (serviceName.startsWith("#[")) {
				MuleMessage muleMessage = new DefaultMuleMessage(message, muleContext);
				sserviceName = (String) muleContext.getExpressionManager().evaluate(serviceName, muleMessage);
			}
			logMap.put("SERVICE_NAME", sserviceName);
			String logId = new UUIDHexGenerator().generate().toString();
			logMap.put("LOGID", logId);
			Date date = new Date();
			// A java.sql.Timestamp is stored so the JDBC layer binds PROCESS_DATETIME as a
			// date-time value.
			logMap.put("PROCESS_DATETIME", new Timestamp(date.getTime()));
			logMap.put("PAYLOAD_TYPE", message.getPayload().getClass().getName());

			Set<String> inboundPropName = message.getInboundPropertyNames();
			// INBOUNT_TYPE and the SYSFIELD contents are chosen by a substring of the originating
			// endpoint, checked in order as JDBC, HTTP, FTP, SFTP, and otherwise FILE; if the
			// property is absent, contains throws and the catch logs a warning with no row
			// written.
			String InboundType = (String) message.getInboundProperty("MULE_ORIGINATING_ENDPOINT");
			if (InboundType.contains("com.vellelia.dee.patch.jdbc")) {
				Object pollingFrequency = message.getInvocationProperty("pollingFrequency");
				// Settings are stored as "name=value" text, so a missing property shows as
				// "name=null".
				logMap.put("SYSFIELD1", "pollingFrequency=" + pollingFrequency);
				logMap.put("INBOUNT_TYPE", "JDBC");
			} else if (InboundType.contains("com.vellelia.dee.patch.http")) {
				Object host = message.getInboundProperty("Host");
				logMap.put("SYSFIELD1", "host:port=" + host);
				Object path = message.getInboundProperty("http.context.path");
				logMap.put("SYSFIELD2", "path=" + path);
				Object contentType = message.getInvocationProperty("Content-Type");
				logMap.put("SYSFIELD3", "contentType=" + contentType);
				logMap.put("INBOUNT_TYPE", "HTTP");
			} else if (InboundType.contains("com.vellelia.dee.patch.ftp")) {
				Object pollingFrequency = message.getInvocationProperty("pollingFrequency");
				logMap.put("SYSFIELD1", "pollingFrequency=" + pollingFrequency);
				Object file_rename_suffix = message.getInvocationProperty("file_rename_suffix");
				logMap.put("SYSFIELD2", "file_rename_suffix=" + file_rename_suffix);
				Object moveFileSuffix = message.getInvocationProperty("moveFileSuffix");
				logMap.put("SYSFIELD3", "moveFileSuffix=" + moveFileSuffix);
				Object maxProcessFile = message.getInvocationProperty("maxProcessFile");
				logMap.put("SYSFIELD4", "maxProcessFile=" + maxProcessFile);
				Object already_read_folder = message.getInvocationProperty("already_read_folder");
				logMap.put("SYSFIELD5", "already_read_folder=" + already_read_folder);
				Object file_read_subdir = message.getInvocationProperty("file_read_subdir");
				logMap.put("SYSFIELD6", "file_read_subdir=" + file_read_subdir);
				logMap.put("INBOUNT_TYPE", "FTP");
			} else if (InboundType.contains("endpoint.sftp")) {
				Object pollingFrequency = message.getInvocationProperty("pollingFrequency");
				logMap.put("SYSFIELD1", "pollingFrequency=" + pollingFrequency);
				Object file_rename_suffix = message.getInvocationProperty("file_rename_suffix");
				logMap.put("SYSFIELD2", "file_rename_suffix=" + file_rename_suffix);
				Object moveFileSuffix = message.getInvocationProperty("moveFileSuffix");
				logMap.put("SYSFIELD3", "moveFileSuffix=" + moveFileSuffix);
				Object maxProcessFile = message.getInvocationProperty("maxProcessFile");
				logMap.put("SYSFIELD4", "maxProcessFile=" + maxProcessFile);
				Object already_read_folder = message.getInvocationProperty("already_read_folder");
				logMap.put("SYSFIELD5", "already_read_folder=" + already_read_folder);
				Object fileNameEncoding = message.getInvocationProperty("fileNameEncoding");
				logMap.put("SYSFIELD6", "fileNameEncoding=" + fileNameEncoding);
				Object autoDelete = message.getInvocationProperty("autoDelete");
				logMap.put("SYSFIELD7", "autoDelete=" + autoDelete);
				Object file_read_subdir = message.getInvocationProperty("file_read_subdir");
				logMap.put("SYSFIELD8", "file_read_subdir=" + file_read_subdir);
				logMap.put("INBOUNT_TYPE", "SFTP");
			} else {
				// Any endpoint not matched above is logged as FILE, with the file connector's move
				// settings.
				Object pollingFrequency = message.getInvocationProperty("pollingFrequency");
				logMap.put("SYSFIELD1", "pollingFrequency=" + pollingFrequency);
				Object moveToDirectory = message.getInvocationProperty("moveToDirectory");
				logMap.put("SYSFIELD2", "moveToDirectory=" + moveToDirectory);
				Object moveToPattern = message.getInvocationProperty("moveToPattern");
				logMap.put("SYSFIELD3", "moveToPattern=" + moveToPattern);
				Object file_read_subdir = message.getInvocationProperty("file_read_subdir");
				logMap.put("SYSFIELD4", "file_read_subdir=" + file_read_subdir);
				Object file_move_subdir = message.getInvocationProperty("file_move_subdir");
				logMap.put("SYSFIELD5", "file_move_subdir=" + file_move_subdir);
				logMap.put("INBOUNT_TYPE", "FILE");
			}

			if (dataMapping != null) {
				Set<String> keys = dataMapping.keySet();
				for (String key : keys) {

					// Each mapping value is turned into text with toString before the "#[" test,
					// so a non-string configured value is used in its string form.
					String value = dataMapping.get(key).toString();
					String parsedValue = null;
					if (value.startsWith("#[")) {
						Object evalValue = muleContext.getExpressionManager().evaluate(value, message);
						// Strings and Integers become plain text and other non-null results become
						// JSON; a null result leaves parsedValue null.
						if ((evalValue != null) && ((evalValue instanceof String) || (evalValue instanceof Integer))) {
							parsedValue = String.valueOf(evalValue);
						} else if (evalValue != null) {
							parsedValue = JSONUtil.toJson(evalValue);
						}
					} else {
						parsedValue = value;
					}
					// Keys are matched ignoring case but stored as configured; DEE_FIELD1 to
					// DEE_FIELD4 are cut to 450 characters and DEE_FIELD5 to 1800, e.g. a
					// 500-character value keeps characters 0 to 449, while other keys go in uncut.
					if ("DEE_FIELD1".equalsIgnoreCase(key) || "DEE_FIELD2".equalsIgnoreCase(key)
							|| "DEE_FIELD3".equalsIgnoreCase(key) || "DEE_FIELD4".equalsIgnoreCase(key)) {
						if (parsedValue != null) {
							if (parsedValue.length() < 450) {
								logMap.put(key, parsedValue);
							} else {
								logMap.put(key, parsedValue.substring(0, 450));
							}

						}
					} else if ("DEE_FIELD5".equalsIgnoreCase(key)) {
						if (parsedValue != null) {
							if (parsedValue.length() < 1800) {
								logMap.put(key, parsedValue);
							} else {
								logMap.put(key, parsedValue.substring(0, 1800));
							}
						}
					} else {

						logMap.put(key, parsedValue);
					}

				}
			}

			// DEE_FIELD6 is always bound as bytes: its text in the transformer's encoding (UTF-8
			// when none is set), or an empty array when no mapping set it.
			if (logMap.get("DEE_FIELD6") == null) {
				logMap.put("DEE_FIELD6", new byte[0]);
			} else {
				logMap.put("DEE_FIELD6", ((String) logMap.get("DEE_FIELD6")).getBytes(encoding));
			}
			if (!error) {
				logMap.put("ISERROR", 0);
			} else {
				logMap.put("ISERROR", 1);
			}
			// The table check repeats until a call finds the table; a call that creates the table
			// leaves the flag false, so the next call checks again and then caches the result.
			if (!existLogTableName) {
				if (jdbcDataAccess.isExistTableName(logTableName)) {
					existLogTableName = true;
				} else {
					InputStream is = null;
					// The product name is upper-cased first, so Oracle, Microsoft and DB2 names
					// match regardless of case and pick a script loaded relative to this class.
					String dataBaseProductName = jdbcDataAccess.getProductName().toUpperCase();
					if ((dataBaseProductName.indexOf("oracle") > -1) || (dataBaseProductName.indexOf("Oracle") > -1)
							|| (dataBaseProductName.indexOf("ORACLE") > -1)) {
						is = LogBusinessDataTransformer.class.getResourceAsStream("bokedee_log_busi_oracle.script");

					} else if ((dataBaseProductName.indexOf("microsoft") > -1)
							|| (dataBaseProductName.indexOf("Microsoft") > -1)
							|| (dataBaseProductName.indexOf("MICROSOFT") > -1)) {
						is = LogBusinessDataTransformer.class.getResourceAsStream("bokedee_log_busi_sqlserver.script");

					} else if (dataBaseProductName.indexOf("DB2") > -1) {
						is = LogBusinessDataTransformer.class.getResourceAsStream("bokedee_log_busi_db2.script");
					}
					if (is != null) {
						String textSql = TextFileUtil.readAsText(is);
						// After the table name is substituted, the whole script is run as one
						// statement with no parameters.
						textSql = textSql.replace("${logTableName}", logTableName);
						jdbcDataAccess.saveOrUpdate(textSql, new Object[0]);
					} else {
						// With no script, only this warning is logged and the INSERT below is
						// still attempted.
						logger.warn("当前代码不支持[" + jdbcDataAccess.getProductName() + "]数据库类型");
					}
				}
			}
			List paramNames = new ArrayList();
			// The substitution is written back to the sql field, so after the first call a later
			// change to logTableName no longer affects the INSERT.
			this.sql = this.sql.replace("${logTableName}", logTableName);
			// parseStatement fills paramNames with the placeholders, and getParams evaluates them
			// against a message whose payload is logMap, which is how each map-payload placeholder
			// finds its value.
			String psql = JdbcUtils.parseStatement(this.sql, paramNames);
			Object[] paramValues = JdbcUtils.getParams(paramNames,
					new DefaultMuleMessage(logMap, (MuleMessage) message, muleContext), psql, muleContext);
			jdbcDataAccess.saveOrUpdate(psql, paramValues);
		} catch (Exception e) {
			// Any Exception is only logged, so the flow continues even when no row was written.
			logger.warn("Error to write the log information: " + e);
		}
		return message;

	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * Both this accessor pair and getJdbcDataAccess/setJdbcDataAccess read and write the same
	 * field.
	 */
	public JdbcDataAccess getDataAccess() {
		return jdbcDataAccess;
	}

	public void setDataAccess(JdbcDataAccess dataAccess) {
		this.jdbcDataAccess = dataAccess;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public JdbcDataAccess getJdbcDataAccess() {
		return jdbcDataAccess;
	}

	public void setJdbcDataAccess(JdbcDataAccess jdbcDataAccess) {
		this.jdbcDataAccess = jdbcDataAccess;
	}

	public java.util.Map getDataMapping() {
		return dataMapping;
	}

	public void setDataMapping(java.util.Map dataMapping) {
		this.dataMapping = dataMapping;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	/**
	 * Session property name under which the per-message id is shared by the components that handle
	 * the same message.
	 */
	private static final String BOKEDEE_MULE_UNIQUE_ID = "bokedee_mule_unique_id";
}
