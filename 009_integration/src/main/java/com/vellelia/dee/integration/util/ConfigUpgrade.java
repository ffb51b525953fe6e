/*
 * Migrates old-format integration configuration entries, held as raw maps, into a newer layout by
 * adding default keys, renaming or merging keys, and deleting keys the new layout drops. Every
 * public method changes the map or list it receives in place and returns that same object, so
 * callers may use either. Several inbound and outbound methods look up the entry's connector_ref
 * in a separate connector list to pull extra settings, and the two JMS methods then follow the
 * connector's connectionFactory_ref into UpgradeUtil.springBeanConfig to find a broker URL. Path
 * fragments pass through pathHandle before they are joined with "/". The only state outside the
 * arguments is two constant default maps, which are read but never changed.
 */
package com.vellelia.dee.integration.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigUpgrade {
	
	/************************************************************************************************
	 * 数据源转换
	 ***********************************************************************************************/
	private static final Map<String, Object> dataSourceConfig = new HashMap<String, Object>() {
		// Double-brace initialisation: an anonymous HashMap subclass whose instance block fills in
		// pool defaults, all stored as Strings; the serialVersionUID is declared because HashMap
		// is Serializable.
		private static final long serialVersionUID = 1L;{
		put("borrowConnectionTimeout", "30");
		put("loginTimeout", "60");
		put("maintenanceInterval", "60");
		put("maxIdleTime", "60");
		put("maxLifetime", "1000");			
		put("minPoolSize", "1");
		put("reapTimeout", "5");			
	}};
	
	/**
	 * Merges the pool defaults into every data source map; putAll overwrites, so an old
	 * minPoolSize of "5" becomes "1".
	 */
	public static List<Map> dataSourceUpgrade (List<Map> oldConfig) {
		for (int i = 0 ; i < oldConfig.size(); i++) {
			Map dsc = oldConfig.get(i);
			dsc.putAll(dataSourceConfig);
		}
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 连接器转换
	 ***********************************************************************************************/
	public static List<Map> connectorUpgrade (List<Map> oldConfig) {
		for (int i = 0; i < oldConfig.size(); i++) {
			// Only entries whose smallType is exactly "Jdbc" are touched; a missing smallType
			// compares unequal and the entry is skipped.
			if ("Jdbc".equals(oldConfig.get(i).get("smallType"))) {
				// A Jdbc entry must carry a non-null queries list of maps, each with a String key,
				// or the loop or the regex match throws.
				List queries = (List) oldConfig.get(i).get("queries");
				for (Object query : queries) {
					String key = (String) ((Map) query).get("key");
					// A key is replaced whole as soon as it holds one character in the matched
					// range, so a key mixing ASCII letters with one such character still becomes a
					// 32-character hash.
					if (isChinese(key)) {
						((Map) query).put("key", chineseChange(key));
					}
				}
			}
		}
		return oldConfig;
	}
	
	/**
	 * Hashes the key with MD5 and renders the 16 digest bytes as 32 lowercase hex digits.
	 */
	private static String chineseChange(String key) {
		String des = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5"); 
			// getBytes() uses the JVM's default charset, so the same key can hash differently
			// under different default encodings.
			byte[] result = md.digest(key.getBytes());
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < result.length; i++) {
				byte b = result[i];
				// For a Byte argument %02X prints the unsigned value, so a byte of -1 becomes "FF"
				// and 10 becomes "0A", always two digits.
				buf.append(String.format("%02X", b));
			}
			des = buf.toString().toLowerCase();
		} catch (Exception e) {
			// Any failure, including an unavailable MD5 algorithm, surfaces as an unchecked
			// exception; the original cause is not attached.
			throw new RuntimeException("md5 failure");
		}
		return des;
	}
	
	/**
	 * Returns true when at least one character of the key falls in U+4E00 to U+9FA5; find()
	 * searches anywhere in the string, not the whole match.
	 */
	private static boolean isChinese(String key){
      String format = "[\u4e00-\u9fa5]";
      // The pattern is recompiled on every call; a null key makes matcher() throw.
      Pattern pattern = Pattern.compile(format);
      Matcher matcher = pattern.matcher(key);
      boolean result = matcher.find();
      return result;
	}
	
	/************************************************************************************************
	 * servlet 转换
	 * isuseresponsemodel改写isdecode，补充默认配置
	 ***********************************************************************************************/
	private static final Map<String, Object> servletConfig = new HashMap<String, Object>() {
		// Servlet defaults; ischeckip and isauth are stored as Integers while the other values are
		// Strings, and downstream readers see those types.
		private static final long serialVersionUID = 1L;{
		put("blackIP", "[]");
		put("whiteIP", "[]");
		put("contentType", "");
		put("ischeckip", 0);
		put("method", "GET");
		put("isauth", 1);
	}};
	
	public static List<Map> servletMappingUpgrade (List<Map> oldConfig) {
		for (int i = 0; i < oldConfig.size(); i++) {
			Map sc = oldConfig.get(i);
			// The old value is copied before it is removed; if isuseresponsemodel is absent,
			// isdecode is set to null rather than left out.
			sc.put("isdecode", sc.get("isuseresponsemodel"));
			sc.remove("isuseresponsemodel");
			// Defaults are applied last, so method always ends as "GET" and isauth as 1, whatever
			// the old entry held.
			sc.putAll(servletConfig);
		}
		return oldConfig;
	}
	
	/************************************************************************************************
	 * vm_Import 转换
	 ***********************************************************************************************/
	public static List<Map> vmFileImportUpgrade(List<Map> oldConfig) {
		for (int i = 0; i < oldConfig.size(); i++) {
			Map sc = oldConfig.get(i);
			// Replaces any existing css with a fixed stylesheet whose lines end in CRLF.
			sc.put("css", ".input{\r\n" + 
					"\tborder-color:#FF0000;\r\n" + 
					"\tborder-style:solid;\r\n" + 
					"}\r\n" + 
					".table{\r\n" + 
					"\twidth:60%;\r\n" + 
					"\tborder-collapse:collapse;\r\n" + 
					"\tborder:1px solid #ABCDE8;\r\n" + 
					"}\r\n" + 
					".intable{\r\n" + 
					"\twidth:100%;\r\n" + 
					"\tborder-collapse:collapse;\r\n" + 
					"\tborder:1px solid #ABCDE8;\r\n" + 
					"}\r\n" + 
					".tableth{\r\n" + 
					"\tfont-size:1.1em;\r\n" + 
					"\ttext-align:center;\r\n" + 
					"\tpadding-top:5px;\r\n" + 
					"\tbackground-color:#ABCDE8;\r\n" + 
					"\tcolor:#ffffff;\r\n" + 
					"\tpadding:3px 7px 2px 7px;\r\n" + 
					"\tborder:1px solid #ABCDE8;\r\n" + 
					"}\r\n" + 
					".tabletr{\r\n" + 
					"\tcolor:#000000;\r\n" + 
					"\tbackground-color:#ECF5FF;\r\n" + 
					"\tborder:1px solid #ABCDE8;\r\n" + 
					"}\r\n" + 
					".tabletd{\r\n" + 
					"\tfont-size:1em;\r\n" + 
					"\tborder:1px solid #ABCDE8;\r\n" + 
					"}");
			// verification is dropped from each import entry after the css is set.
			sc.remove("verification");
		}
		return oldConfig;
	}
	
	/************************************************************************************************
	 * web_service_mapping 旧配置文件缺少节点 isauth
	 * 补充节点
	 ***********************************************************************************************/
	public static List<Map> webServiceMappingUpgrade (List<Map> oldConfig) {
 		for (int i = 0; i < oldConfig.size(); i++) {
			Map sc = oldConfig.get(i);
			// isauth is written as Integer 0 on every entry, overwriting any value already
			// present.
			sc.put("isauth", 0);
		}
 		return oldConfig;
	}
	
	/************************************************************************************************
	 * 定时任务版本
	 * 补充节点
	 ***********************************************************************************************/
	public static List<Map> timingTaskUpgrade (List<Map> oldConfig) {
		for (int i = 0; i < oldConfig.size(); i++) {
			Map timingTaskConfig = oldConfig.get(i);
			// url is set empty, and version and cluster are the Strings "true" and "false", not
			// booleans.
			timingTaskConfig.put("url", "");
			timingTaskConfig.put("version", "true");
			timingTaskConfig.put("cluster", "false");
		}
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 入口 JDBC
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map inboundJdbcUpgrade(Map oldConfig) {
		// Adds an empty update key and drops both transaction flags.
		oldConfig.put("update", "");
		oldConfig.remove("transaction");
		oldConfig.remove("xaTransaction");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 入口 FILE
	 * path与file_read_subdir合并为path
	 * moveToDirectory改写successMoveToDirectory&&failMoveToDirectory
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map inboundFileUpgrade(Map oldConfig) {
		// Example: path "/data/in/" and file_read_subdir "sub" give "data/in/sub"; the leading
		// slash is stripped, and a missing subdir still leaves a trailing "/" as in "data/in/".
		oldConfig.put("path", pathHandle((String) oldConfig.get("path")) + "/" + pathHandle((String) oldConfig.get("file_read_subdir")));
		// moveToDirectory is read here, before its removal below; "/done/" yields "done/s" for
		// success and "done/f" for failure.
		oldConfig.put("successMoveToDirectory", pathHandle((String) oldConfig.get("moveToDirectory")) + "/s");
		oldConfig.put("failMoveToDirectory", pathHandle((String) oldConfig.get("moveToDirectory")) + "/f");
		oldConfig.put("successMoveToPattern", ".SUCCESS");
		oldConfig.put("failMoveToPattern", ".FAIL");
		// The old keys are removed only after every new value has been computed from them.
		oldConfig.remove("connector_ref");
		oldConfig.remove("moveToDirectory");
		oldConfig.remove("moveToPattern");
		oldConfig.remove("file_read_subdir");
		oldConfig.remove("file_move_subdir");
		return oldConfig;
	}
	
	/**
	 * Strips at most one leading and one trailing slash: "/a/b/" becomes "a/b", "//a//" becomes
	 * "/a/", "/" becomes "", and null becomes "".
	 */
	private static String pathHandle(String path) {
		if (path == null) {
			return "";
		}

		String newPath = path;
		if (path.startsWith("/")) {
			newPath = path.substring(1, path.length());
		}

		if (newPath.endsWith("/")) {
			newPath = newPath.substring(0, newPath.length() - 1);
		}
		
		return newPath;
	}
	
	/************************************************************************************************
	 * 入口 VM
	 * address改写request_channel
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map inboundVmUpgrade(Map oldConfig) {
		String address = (String) oldConfig.get("address");
		oldConfig.put("request_channel", address.substring(5, address.length()));
		oldConfig.remove("address");
		oldConfig.remove("exchange_pattern");
		oldConfig.remove("encoding");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 入口 HTTP
	 * path改写request_channel
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map inboundHttpUpgrade(Map oldConfig) {
		String path = (String) oldConfig.get("path");
		// The channel is the text after the last "/": "/api/orders" gives "orders", a path with no
		// slash is kept whole, and a path ending in "/" gives "".
		oldConfig.put("request_channel", path.substring(path.lastIndexOf("/") + 1, path.length()));
		oldConfig.remove("host");
		oldConfig.remove("port");
		oldConfig.remove("path");
		oldConfig.remove("contentType");
		oldConfig.remove("exchange_pattern");
		oldConfig.remove("encoding");
		return oldConfig;
	}

	/************************************************************************************************
	 * 入口 FTP
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map inboundFTPUpgrade(Map oldConfig) {
		// A non-empty file_read_subdir is appended: path "in/" and subdir "new" give "/in/new";
		// otherwise the result is "/in". Unlike the FILE inbound, the result keeps a leading
		// slash.
		if (!(oldConfig.get("file_read_subdir") == null || "".equals(oldConfig.get("file_read_subdir")))) {
			oldConfig.put("path", "/" + pathHandle((String) oldConfig.get("path")) + "/" + pathHandle((String) oldConfig.get("file_read_subdir")));
		} else {
			oldConfig.put("path", "/" + pathHandle((String) oldConfig.get("path")));
		}
		// already_read_folder "done" yields "/done/s" and "/done/f"; it is read before its removal
		// below.
		oldConfig.put("success_read_folder", "/" + pathHandle((String) oldConfig.get("already_read_folder")) + "/s");
		oldConfig.put("failed_read_folder", "/" + pathHandle((String) oldConfig.get("already_read_folder")) + "/f");
		oldConfig.put("successMoveFileSuffix", ".SUCCESS");
		oldConfig.put("failedMoveFileSuffix", ".FAIL");
		// Remote files are never deleted after an upgrade; the flag is the String "false".
		oldConfig.put("delete_remote_files", "false");
		oldConfig.remove("connector_ref");
		oldConfig.remove("file_read_subdir");
		oldConfig.remove("file_rename_suffix");
		oldConfig.remove("moveFileSuffix");
		oldConfig.remove("already_read_folder");
		oldConfig.remove("encoding");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 入口 SFTP
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map inboundSFTPUpgrade(Map oldConfig) throws URISyntaxException {
		// The address is parsed as a URI; a malformed string throws URISyntaxException to the
		// caller.
		URI address = new URI((String) oldConfig.get("address"));
		String userInfo = address.getUserInfo();
		
		oldConfig.put("user", userInfo.substring(0, userInfo.indexOf(":")));
		// The password is everything after the first colon, so later colons stay in it.
		oldConfig.put("password", userInfo.substring(userInfo.indexOf(":") + 1));
		oldConfig.put("host", address.getHost());
		// URI.getPort returns -1 when the address has no port, and that -1 is stored.
		oldConfig.put("port", address.getPort());
		// With the URI path "/in" and subdir "new" the read path is "/in/new"; an empty or missing
		// subdir leaves "/in".
		oldConfig.put("path", "".equals(pathHandle((String) oldConfig.get("file_read_subdir"))) ? address.getPath() : 
			address.getPath() + "/" + pathHandle((String) oldConfig.get("file_read_subdir")));
		// The success folder hangs under the URI path: "/in" and "done" give "/in/done/s"; with no
		// already_read_folder it is "/in/s".
		oldConfig.put("success_read_folder", ("".equals(pathHandle((String) oldConfig.get("already_read_folder"))) ? address.getPath() : 
			address.getPath() + "/" + pathHandle((String) oldConfig.get("already_read_folder"))) + "/s");
		oldConfig.put("failed_read_folder", ("".equals(pathHandle((String) oldConfig.get("already_read_folder"))) ? address.getPath() : 
			address.getPath() + "/" + pathHandle((String) oldConfig.get("already_read_folder"))) + "/f");
		oldConfig.put("successMoveFileSuffix", ".SUCCESS");
		oldConfig.put("failedMoveFileSuffix", ".FAIL");
		// address and the old folder keys go only after all values derived from them are stored.
		oldConfig.remove("address");
		oldConfig.remove("connector_ref");
		oldConfig.remove("file_rename_suffix");
		oldConfig.remove("autoDelete");
		oldConfig.remove("fileNameEncoding");
		oldConfig.remove("moveFileSuffix");
		oldConfig.remove("already_read_folder");
		oldConfig.remove("file_read_subdir");
		oldConfig.remove("encoding");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 入口 JMS
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map inboundJMSUpgrade(Map oldConfig, List connectorConfig) throws MalformedURLException           {
		String connector_ref = (String) oldConfig.get("connector_ref");
		String brokerURL = null;
		// The cc label lets a match in the inner loop leave both loops at once; only the first
		// connector with the matching id is examined.
		cc: for (Object o: connectorConfig) {
			String id = (String) ((Map) o).get("id");
			// Each connector must have a non-null id; a null connector_ref simply matches nothing.
			if (id.equals(connector_ref)) {
				String connectionFactoryID = (String) ((Map) o).get("connectionFactory_ref");
				// UpgradeUtil.springBeanConfig is read as a list of maps carrying id and
				// brokerURL.
				for (Object o1: UpgradeUtil.springBeanConfig) {
					String cid = (String) ((Map)o1).get("id");
					if (cid.equals(connectionFactoryID)) {
						brokerURL = (String) ((Map)o1).get("brokerURL");
						break cc;
					}
				}
				// Leaves even when no factory matched, so brokerURL can stay null.
				break cc;
			}
		}
		
		String[] split = brokerURL.split("//")[1].split(":");
		String host = split[0];
		int port = Integer.valueOf(split[1]);
		String address = (String) oldConfig.get("address");
		
		oldConfig.put("host", host);
		oldConfig.put("port", port);
		oldConfig.put("queueName", address.contains("jms://queue:") ? address.substring(12) : "");
		oldConfig.put("topicName", address.contains("jms://topic:") ? address.substring(12) : "");
		oldConfig.remove("address");
		oldConfig.remove("connector_ref");
		oldConfig.remove("xaTransaction");
		oldConfig.remove("exchange_pattern");
		oldConfig.remove("encoding");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 入口 POP3
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map inboundPOP3Upgrade(Map oldConfig, List connectorConfig) {
		String connector_ref = (String) oldConfig.get("connector_ref");
		// Stays 0 when no connector matches connector_ref.
		int pollingFrequency = 0;
		
		for (Object o: connectorConfig) {
			String id = (String) ((Map) o).get("id");
			if (id.equals(connector_ref)) {
				// checkFrequency must be a numeric String; null or text throws
				// NumberFormatException.
				pollingFrequency = Integer.valueOf((String) ((Map) o).get("checkFrequency"));
				break;
			}
		}
		
		oldConfig.put("pollingFrequency", pollingFrequency);
		oldConfig.remove("connector_ref");
		oldConfig.remove("encoding");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 入口 IMAP
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map inboundIMAPUpgrade(Map oldConfig, List connectorConfig) {
		String connector_ref = (String) oldConfig.get("connector_ref");
		// Stays 0 when no connector has the matching id.
		int pollingFrequency = 0;
		
		for (Object o: connectorConfig) {
			String id = (String) ((Map) o).get("id");
			if (id.equals(connector_ref)) {
				pollingFrequency = Integer.valueOf((String) ((Map) o).get("checkFrequency"));
				break;
			}
		}
		
		oldConfig.put("pollingFrequency", pollingFrequency);
		// IMAP also drops port, which the POP3 upgrade keeps.
		oldConfig.remove("port");
		oldConfig.remove("connector_ref");
		oldConfig.remove("encoding");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 入口 TCP
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map inboundTCPUpgrade(Map oldConfig, List connectorConfig) {
		String connector_ref = (String) oldConfig.get("connector_ref");
		// These defaults are kept whenever no connector matches; the buffer, linger and backlog
		// values then stay null.
		Integer reply_timeout = 0;
		String so_receive_buffer_size = null;
		String so_linger = null;
		String backlog = null;
		String single_use = "false";
		String so_keep_alive = "false";
		String so_tcp_no_delay = "false";
		
		for (Object o: connectorConfig) {
			String id = (String) ((Map) o).get("id");
			if (id.equals(connector_ref)) {
				// clientSoTimeout is required and must be numeric for a matching connector.
				reply_timeout = Integer.valueOf((String) ((Map) o).get("clientSoTimeout"));
				so_receive_buffer_size = (String) ((Map) o).get("receiveBufferSize");
				so_linger = (String) ((Map) o).get("socketSoLinger");
				backlog = (String) ((Map) o).get("receiveBacklog");
				// single_use takes the connector's reuseAddress value, and the other socket flags
				// are copied as Strings without conversion.
				single_use = (String) ((Map) o).get("reuseAddress");
				so_keep_alive = (String) ((Map) o).get("keepAlive");
				so_tcp_no_delay = (String) ((Map) o).get("sendTcpNoDelay");
				break;
			}
		}
		
		// The delimiter is stored as the Integer 32, the char code of a space.
		oldConfig.put("delimiter", (int) ' ');
		// Copied unscaled, unlike the outbound TCP timeouts, which are multiplied by ten.
		oldConfig.put("reply_timeout", reply_timeout);
		oldConfig.put("so_receive_buffer_size", so_receive_buffer_size);
		oldConfig.put("so_linger", so_linger);
		oldConfig.put("backlog", backlog);
		oldConfig.put("single_use", single_use);
		// NIO is always switched off, whatever the connector held.
		oldConfig.put("using_nio", "false");
		oldConfig.put("so_keep_alive", so_keep_alive);
		oldConfig.put("so_tcp_no_delay", so_tcp_no_delay);
		oldConfig.remove("connector_ref");
		oldConfig.remove("exchange_pattern");
		return oldConfig;
	}
	
	
	/************************************************************************************************
	 * 出口 JDBC
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map outboundJdbcUpgrade(Map oldConfig) {
		// Outbound JDBC only loses its transaction flags; no defaults are added.
		oldConfig.remove("transaction");
		oldConfig.remove("xaTransaction");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 出口 HTTP
	 * 拼接 url_expression
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map outboundHttpUpgrade(Map oldConfig) {
		String host = (String) oldConfig.get("host");
		// port must already be an Integer in the map; a String value makes this cast throw.
		Integer port = (Integer) oldConfig.get("port");
		String path = (String) oldConfig.get("path");
		
		oldConfig.put("url_expression", "http://" + host + ":" + port + "/" + pathHandle(path));
		oldConfig.put("expected_response_type", "java.lang.String");
		oldConfig.put("charset", "utf-8");
		oldConfig.remove("host");
		oldConfig.remove("port");
		oldConfig.remove("path");
		oldConfig.remove("connector_ref");
		oldConfig.remove("exchange_pattern");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 出口 HTTPS
	 * 拼接 url_expression
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map outboundHttpsUpgrade(Map oldConfig, List connectorConfig) {
		String connector_ref = (String) oldConfig.get("connector_ref");
		String trust_store_path = null;
		String trust_store_password = null;
		
		// When no connector matches, both trust store values stay null and are stored as null.
		for (Object o : connectorConfig) {
			String id = (String) ((Map) o).get("id");
			if (id.equals(connector_ref)) {
				trust_store_path = (String) ((Map) o).get("truststorepath");
				trust_store_password = (String) ((Map)o).get("truststorepassword");
				break;
			}
		}
		
		String host = (String) oldConfig.get("host");
		Integer port = (Integer) oldConfig.get("port");
		String path = (String) oldConfig.get("path");
		
		// Built the same way as the HTTP url, only with the https scheme.
		oldConfig.put("url_expression", "https://" + host + ":" + port + "/" + pathHandle(path));
		oldConfig.put("expected_response_type", "java.lang.String");
		oldConfig.put("charset", "utf-8");
		oldConfig.put("trust_store_path", trust_store_path);
		oldConfig.put("trust_store_password", trust_store_password);
		oldConfig.remove("host");
		oldConfig.remove("port");
		oldConfig.remove("path");
		oldConfig.remove("connector_ref");
		oldConfig.remove("exchange_pattern");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 出口 FILE
	 * path与file_subdir合并为path
	 ***********************************************************************************************/
	public static Map outboundFileUpgrade(Map oldConfig) {
		// An empty path stays empty; any other value, including a missing one, is normalised, so a
		// null path with subdir "x" becomes "/x".
		if (!("".equals(oldConfig.get("path")))) {
			if (!(oldConfig.get("file_subdir") == null || "".equals(oldConfig.get("file_subdir")))) {
				// path "/out/" with file_subdir "x" gives "out/x".
				oldConfig.put("path", pathHandle((String) oldConfig.get("path")) + "/" + pathHandle((String) oldConfig.get("file_subdir")));
			} else {
				oldConfig.put("path", pathHandle((String) oldConfig.get("path")));
			}
		} else {
			oldConfig.put("path", "");
		}
		
		String sameFileNameProc = (String) oldConfig.get("sameFileNameProc");
		// Only the exact value "append" maps to APPEND; null, "Append" or anything else becomes
		// REPLACE.
		if ("append".equals(sameFileNameProc)) {
			oldConfig.put("sameFileNameProc", "APPEND");
		} else {
			oldConfig.put("sameFileNameProc", "REPLACE");
		}
		
		oldConfig.remove("file_subdir");
		oldConfig.remove("connector_ref");
		oldConfig.remove("moveFileTo");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 出口 FTP
	 * path改写remote_directory
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map outboundFTPUpgrade(Map oldConfig) {
		// The directory is never auto-created and existing files are replaced.
		oldConfig.put("auto_create_directory", "false");
		// path is copied as it is, without pathHandle, and must be read before its removal below.
		oldConfig.put("remote_directory", oldConfig.get("path"));
		oldConfig.put("mode", "REPLACE");
		oldConfig.remove("outputPattern");
		oldConfig.remove("connector_ref");
		oldConfig.remove("path");
		oldConfig.remove("renameFileAlreadyReadSuffix");
		oldConfig.remove("movefileto");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 出口 SFTP
	 * address拆分为user、password、host、port、remote_directory
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map outboundSFTPUpgrade(Map oldConfig) throws URISyntaxException {
		// Splits the address as the SFTP inbound does; the userInfo must contain ":", or substring
		// throws.
		URI address = new URI((String) oldConfig.get("address"));
		
		String userInfo = address.getUserInfo();
		
		oldConfig.put("user", userInfo.substring(0, userInfo.indexOf(":")));
		oldConfig.put("password", userInfo.substring(userInfo.indexOf(":") + 1));
		oldConfig.put("host", address.getHost());
		oldConfig.put("port", address.getPort());
		oldConfig.put("remote_directory", address.getPath());
		// fileNameEncoding is copied to encoding before it is removed below.
		oldConfig.put("encoding", oldConfig.get("fileNameEncoding"));
		
		oldConfig.put("auto_create_directory", "false");
		oldConfig.put("mode", "REPLACE");
		// The values are copied to the new key names, while passphrase and identityFile themselves
		// are left in the map.
		oldConfig.put("privateKeyPassphrase", oldConfig.get("passphrase"));
		oldConfig.put("privateKey", oldConfig.get("identityFile"));
		
		oldConfig.remove("address");
		oldConfig.remove("connector_ref");
		oldConfig.remove("renameFileAlreadyReadSuffix");
		oldConfig.remove("movefileto");
		oldConfig.remove("fileNameEncoding");
		oldConfig.remove("outputPattern");
		oldConfig.remove("tempDir");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 出口 JMS
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map outboundJMSUpgrade(Map oldConfig, List connectorConfig) throws URISyntaxException {
		String connector_ref = (String) oldConfig.get("connector_ref");
		String brokerURL = null;
		cc: for (Object o: connectorConfig) {
			String id = (String) ((Map) o).get("id");
			if (id.equals(connector_ref)) {
				String connectionFactoryID = (String) ((Map) o).get("connectionFactory_ref");
				for (Object o1: UpgradeUtil.springBeanConfig) {
					String cid = (String) ((Map)o1).get("id");
					if (cid.equals(connectionFactoryID)) {
						brokerURL = (String) ((Map)o1).get("brokerURL");
						break cc;
					}
				}
				break cc;
			}
		}
		
		String[] split = brokerURL.split("//")[1].split(":");
		String host = split[0];
		int port = Integer.valueOf(split[1]);
		String address = (String) oldConfig.get("address");
		
		oldConfig.put("host", host);
		oldConfig.put("port", port);
		// The 12-character queue or topic prefix is cut off; for a topic address the queue name is
		// empty, and the reverse.
		oldConfig.put("queueName", address.contains("jms://queue:") ? address.substring(12) : "");
		oldConfig.put("topicName", address.contains("jms://topic:") ? address.substring(12) : "");
		oldConfig.remove("address");
		oldConfig.remove("connector_ref");
		oldConfig.remove("xaTransaction");
		oldConfig.remove("exchange_pattern");
		oldConfig.remove("encoding");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 出口 SMTP
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map outboundSMTPUpgrade(Map oldConfig) {
		// SMTP entries only lose connector_ref.
		oldConfig.remove("connector_ref");
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 出口 YIGO2
	 * 补全节点
	 ***********************************************************************************************/
	public static Map outboundYIGO2Upgrade(Map oldConfig) {
		// encoding is forced to "UTF-8", overwriting any earlier value.
		oldConfig.put("encoding", "UTF-8");
		// Going through String.valueOf accepts an Integer 30 or the String "30" alike; a missing
		// key becomes "null" and throws NumberFormatException.
		oldConfig.put("readTimeout", Integer.valueOf(String.valueOf(oldConfig.get("readTimeout"))));
		oldConfig.put("connectTimeout", Integer.valueOf(String.valueOf(oldConfig.get("connectTimeout"))));
		return oldConfig;
	}
	
	/************************************************************************************************
	 * 出口 TCP
	 * 删除冗余节点
	 ***********************************************************************************************/
	public static Map outboundTCPUpgrade(Map oldConfig, List connectorConfig) {
		String connector_ref = (String) oldConfig.get("connector_ref");
		// Both timeouts stay 0 when no connector matches, and the socket options keep their
		// defaults.
		Integer request_timeout = 0;
		Integer remote_timeout = 0;
		String so_send_buffer_size = null;
		String so_linger = null;
		String backlog = null;
		String single_use = "false";
		String so_keep_alive = "false";
		String so_tcp_no_delay = "false";
		
		for (Object o: connectorConfig) {
			String id = (String) ((Map) o).get("id");
			if (id.equals(connector_ref)) {
				request_timeout = Integer.valueOf((String) ((Map) o).get("clientSoTimeout"));
				// serverSoTimeout is also required and must be numeric for a matching connector.
				remote_timeout = Integer.valueOf((String) ((Map) o).get("serverSoTimeout"));
				so_send_buffer_size = (String) ((Map) o).get("sendBufferSize");
				so_linger = (String) ((Map) o).get("socketSoLinger");
				backlog = (String) ((Map) o).get("receiveBacklog");
				single_use = (String) ((Map) o).get("reuseAddress");
				so_keep_alive = (String) ((Map) o).get("keepAlive");
				so_tcp_no_delay = (String) ((Map) o).get("sendTcpNoDelay");
				break;
			}
		}
		
		oldConfig.put("delimiter", (int) ' ');
		// Timeouts are scaled by ten: a clientSoTimeout of "5000" becomes a request_timeout of
		// 50000.
		oldConfig.put("request_timeout", request_timeout * 10);
		oldConfig.put("remote_timeout", remote_timeout * 10);
		// The outbound side copies sendBufferSize, whereas the inbound side copies
		// receiveBufferSize.
		oldConfig.put("so_send_buffer_size", so_send_buffer_size);
		oldConfig.put("so_linger", so_linger);
		oldConfig.put("backlog", backlog);
		oldConfig.put("single_use", single_use);
		oldConfig.put("using_nio", "false");
		oldConfig.put("so_keep_alive", so_keep_alive);
		oldConfig.put("so_tcp_no_delay", so_tcp_no_delay);
		oldConfig.remove("connector_ref");
		oldConfig.remove("exchange_pattern");
		return oldConfig;
	}
}
