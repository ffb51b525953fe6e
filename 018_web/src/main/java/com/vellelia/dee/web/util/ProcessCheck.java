/*
 * Validates deployment settings before they are saved. The string checks return a user-facing
 * message when a rule is broken, and null (or an empty string for the TCP port check) when it
 * passes. The transaction check collects a service's message processors and resolves the data
 * sources they use through the DataSource.json and Connector.json documents read from
 * IDeployDataAccess. It then matches the types of those data sources against the transaction
 * processor present. The channel and port checks scan other services' processor settings for a
 * clashing value, and the existence checks open real connections to a JDBC database, MongoDB,
 * Elasticsearch or InfluxDB; every method is static and they share only the logger.
 */
package com.vellelia.dee.web.util;

import com.alibaba.fastjson.JSON;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.mongodb.client.ListCollectionsIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.bson.Document;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.springframework.util.Assert;

public class ProcessCheck {

	/**
	 * Used only by checkLogTableExist, to record connection failures before it returns false.
	 */
	private static Log logger = LogFactory.getLog(ProcessCheck.class);

	/**
	 * Runs in a fixed order: collect the processors and add a flowMode entry to each, drop the
	 * disabled ones, map each used data source id to its class type, then test the transaction
	 * processors against that map.
	 */
	public static String CheckTransactionWithDS(String interfaceId, String serviceId, IDeployDataAccess deployDataAccess, BusinessDataProcess businessDataProcess){

		
		// Keyed by data source id, so two processors using the same source count once; its size is
		// the number of distinct sources the service uses.
		HashMap<String, String> dataSourceTypes = new HashMap<String,String>();
		String CheckInfo = null;
		@SuppressWarnings("rawtypes")
		Map<String, List> serviceProcessors = deployDataAccess.findServiceMessageProcessor(interfaceId, serviceId);
		List processorList = new ArrayList();

		if(serviceProcessors != null){

			Set<String> flowModeKeys = serviceProcessors.keySet();
			for(String flowModeKey :flowModeKeys){
				@SuppressWarnings("rawtypes")
				List<Map> processorsOfMode = serviceProcessors.get(flowModeKey);
				for(int i = 0; i<processorsOfMode.size(); i++){
					// Adds a flowMode entry holding the display name of the flow mode to the
					// processor map itself.
					String flowModeName = businessDataProcess.convertFMTYPEToZH(flowModeKey);
					@SuppressWarnings("rawtypes")
					Map processor = processorsOfMode.get(i);
					processor.put("flowMode", flowModeName);
					processorList.add(processor);

				}
			}
		}
		// Walks backwards so removing an entry does not shift the indexes still to visit; only an
		// explicit "false" drops a processor, so one with no enable value stays in the list but
		// adds no data source below.
		for(int i = processorList.size()-1; i >=0; i--){
			@SuppressWarnings("unchecked")
			Map<String,String> processor = (Map<String, String>) processorList.get(i);
			if("false".equals(processor.get("enable"))){
				processorList.remove(i);
			}
		}
		// With no enabled processors there is nothing to check, and null is returned before any
		// deployment JSON is read.
		if(processorList.size() == 0){
			return CheckInfo;
		}
		String dataSource = deployDataAccess.findPublicDeployJSON("DataSource.json");
		@SuppressWarnings("rawtypes")
		List<Map> dataSourceData = JSON.parseArray(dataSource, Map.class);
		@SuppressWarnings("rawtypes")
		List<Map> jdbcConnectorData = getJdbcConnector(deployDataAccess);
		for(int i = 0; i<processorList.size(); i++){
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Map<String,Object> processor = (Map<String, Object>) processorList.get(i);
			String smallType = (String)processor.get("smallType");
			@SuppressWarnings("rawtypes")
			List dsNames = (List)processor.get("dataSourceNames");
			// dataSourceNames lists the processor's attribute keys that hold data source ids; a
			// processor with only a ds attribute is treated as the list ["ds"], so
			// processor.get("ds") supplies the id.
			if(dsNames == null &&   processor.get("ds") != null){
				dsNames = new ArrayList(){
					private static final long serialVersionUID = 1L;
	
					{
						add("ds");
					}
				};
			}
			String enable = (String) processor.get("enable");
			if("true".equals(enable)){
				if(dsNames != null){

					for(Object dsName :dsNames){
						for(int j = 0; j<dataSourceData.size(); j++){
							// Each named attribute's value is matched as an id in DataSource.json;
							// for example keys ds and ds2 with values A and B record both A and B
							// with their smallType.
							if(dataSourceData.get(j).get("id").equals(processor.get(dsName))){
								dataSourceTypes.put((String)dataSourceData.get(j).get("id"), (String)dataSourceData.get(j).get("smallType"));
							}
						}
					}

				}else if("Jdbc".equals(smallType)){
					for(int j = 0; j<jdbcConnectorData.size(); j++){ // 拿到Jdbc类型的连接器
						if(jdbcConnectorData.get(j).get("id").equals(processor.get("connector_ref"))){ //拿到这个服务使用的连接器
							for(int k = 0; k<dataSourceData.size(); k++){ //拿到这个服务使用的连接器所使用的数据源
								// The match is by id, so a connector whose dataSourceRef names no
								// listed data source records nothing.
								if(dataSourceData.get(k).get("id").equals(jdbcConnectorData.get(j).get("dataSourceRef"))){
									dataSourceTypes.put((String)dataSourceData.get(k).get("id"), (String)dataSourceData.get(k).get("smallType"));
								}
							}
						}
					}

				}
			}
		}
		// The data source count and types describe the whole service, so each transaction
		// processor is checked against the same map.
		for(int i = 0; i<processorList.size(); i++){
			@SuppressWarnings("unchecked")
			Map<String,String> processor = (Map<String, String>) processorList.get(i);
			String smallType = processor.get("smallType");
			if("StartTxTransformer".equals(smallType)){
				// A local Tx transaction needs exactly one data source: with none the message is
				// kept but the loop goes on, so a later XA processor can replace it; with two or
				// more, for example ids A and B, it returns at once.
				if(dataSourceTypes.size() == 0){
					CheckInfo = "该服务定义了Tx事务，但未定义数据源！！！";
				}else if(dataSourceTypes.size() == 1){
				}else{
					CheckInfo = "该服务定义了Tx事务，但数据源超过一个！！！";
					return CheckInfo;
				}
				// Even with a single source, an XA data source class is refused for a local
				// transaction.
				if(dataSourceTypes.values().contains("org.enhydra.jdbc.standard.StandardXADataSource")){
					CheckInfo = "该服务定义了Tx事务，但存在分布式数据源！！！";
					return CheckInfo;
				}
			}
			// The first XA transaction processor ends the check: no data sources returns its
			// message, a commons-dbcp BasicDataSource returns the mixed-source message, otherwise
			// the current value (which may still hold a Tx message) is returned.
			if("StartXaTxTransformer".equals(smallType)){
				if(dataSourceTypes.size() == 0){
					CheckInfo = "该服务定义了分布式事务，但未定义数据源！！！";
					return CheckInfo;
				}
				if(dataSourceTypes.values().contains("org.apache.commons.dbcp.BasicDataSource")){
					CheckInfo = "该服务定义了分布式事务，但存在普通数据源！！！";
				}
				return CheckInfo;
			}


		}

		return CheckInfo;
	}
	
	
	/**
	 * Rejects a request channel containing "/" and any channel already used by a normal-flow
	 * processor of another service on a vm or http interface; returns null when attr has no
	 * request_channel or no clash is found.
	 */
	public static String CheckRmiRequestChannel(String serviceId, String attr, IDeployDataAccess deployDataAccess){
		Map map = JSONUtil.fromJsonToMap(attr);
		String request_channel = (String) map.get("request_channel");
		String CheckInfo = null;
		if(request_channel != null){
		    if(request_channel.indexOf("/")!=-1){
		       return "不能存在符号！";
		    }
			ArrayList<String> rmiRequestChannels = new ArrayList<String>();
			List list = deployDataAccess.findAllInterfaceList();
			List rmi = deployDataAccess.getInterfaceListByInboudTypeByInterfaceName(list, "vm", null);
			List http = deployDataAccess.getInterfaceListByInboudTypeByInterfaceName(list, "http", null);
			// The http entries are appended to the list object returned for vm, so that list
			// itself grows.
			rmi.addAll(http);
			for(int i =0; i<rmi.size(); i++){
				@SuppressWarnings("unchecked")
				Map<String ,String> interfaceInfo = (Map<String, String>) rmi.get(i);
				List messageProcessors = deployDataAccess.findMessageProcessor(interfaceInfo.get("id"),"normal");
				for(int j = 0; j<messageProcessors.size(); j++){
					@SuppressWarnings("unchecked")
					Map<String ,String> processInfo = (Map<String, String>) messageProcessors.get(j);
					// Processors whose parentId is the service being edited are skipped, so saving
					// a service with its own current channel does not report a clash.
					if(!serviceId.equals(processInfo.get("parentId")) && processInfo.get("request_channel") != null){
						rmiRequestChannels.add(processInfo.get("request_channel"));
					}
				}
			}
			if(rmiRequestChannels.contains(request_channel)){
				CheckInfo = "该请求通道已使用！";
			}
		}
		return CheckInfo;
	}
	
	
	/**
	 * Reads Connector.json and keeps only entries whose smallType is Jdbc, removing from the end
	 * so the indexes still to visit stay valid.
	 */
	public static List<Map> getJdbcConnector(IDeployDataAccess deployDataAccess){
		String connector = deployDataAccess.findPublicDeployJSON("Connector.json");
		@SuppressWarnings("rawtypes")
		List<Map> maps = JSON.parseArray(connector, Map.class);
		for(int i = maps.size()-1; i>= 0; i--){
			if(!"Jdbc".equals(maps.get(i).get("smallType"))){
				maps.remove(i);
			}
		}
		return maps;
	}
	
	
	/**
	 * Reports whether a select on tableName succeeds through data source dsid; a failure to load
	 * the data source settings is rethrown unchecked, while any connection, SQL or driver error
	 * gives false.
	 */
	public static boolean checkTableExist(IDeployDataAccess deployDataAccess, String dsid, String tableName) {
		String selectSql = "select 1 from " + tableName;
		Map map = null;
		try {
			map = deployDataAccess.findAllPublicDeployMap("DataSource.json", dsid);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// try-with-resources closes the statement and connection both on the true return and on
		// the exception path.
		try (Connection connection = DriverManager.getConnection((String) map.get("url"), (String) map.get("username"),
				(String) map.get("password"));) {
			try (PreparedStatement ps = connection.prepareStatement(selectSql);) {
				ps.executeQuery();
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Checks whether the interface status log store can be reached; storageType 0 uses the JDBC
	 * data source in ds, while 1 (MongoDB), 3 (Elasticsearch) and 4 (InfluxDB) read connectParams.
	 * Any other value returns false without connecting. Errors are logged and give false, except a
	 * failed ds settings lookup or a missing Mongo connectParams, which throw.
	 */
	@SuppressWarnings("resource")
	public static boolean checkLogTableExist(Map<String, Object> m) {
		String storageType = (String) m.get("storageType");
		boolean result = false;
		if("0".equals(storageType)) {
			String selectSql = "select 1 from BOKEDEE_INTERFACE_STATUSLOG";
			IDeployDataAccess deployDataAccess = (IDeployDataAccess) m.get("deployDataAccess");
			String dsid = (String) m.get("ds");
			Map map = null;
			try {
				map = deployDataAccess.findAllPublicDeployMap("DataSource.json", dsid);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			try (Connection connection = DriverManager.getConnection((String) map.get("url"), (String) map.get("username"),
					(String) map.get("password"));) {
				try (PreparedStatement ps = connection.prepareStatement(selectSql);) {
					ps.executeQuery();
					result = true;
				}
			} catch (Exception e) {
				result = false;
				logger.error("Check Log Table Exist Error!", e);
			}
		}
		else if("1".equals(storageType)) {
			String connectParams = (String) m.get("connectParams");
			if(connectParams==null)
				throw new RuntimeException("未设置connectParams");
			MongoClient mongoClient = null;
			try {
				mongoClient = MongoClients.create(connectParams);
				MongoIterable<String> databaseNames = mongoClient.listDatabaseNames();
				boolean dbExist = false;
				// The database is looked up by name first, so getDatabase is only called when
				// Boke_Dee_Log is listed.
				for (String databaseName : databaseNames) {
					if("Boke_Dee_Log".equals(databaseName)){
						dbExist = true;
						break;
					}
				}
				if(dbExist) {
					MongoDatabase bokeDeeLog = mongoClient.getDatabase("Boke_Dee_Log");
					ListCollectionsIterable<Document> collections = bokeDeeLog.listCollections();
					for (Document document : collections) {
						if("BOKEDEE_INTERFACE_STATUSLOG".equals(document.get("name"))) {
							result = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				result = false;
				logger.error("Check Log Table Exist Error!", e);
			}finally {
				// The client is closed in finally whether the lookup succeeded or failed.
				if(mongoClient != null)
					mongoClient.close();
			}
		}else if("3".equals(storageType)) {
		    String url = (String) m.get("connectParams");
			Request request = new Request("GET", "/" + "bokedee_interface_statuslog");
			RestClient client = null;
			try {
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				String name = "";
				String password = "";
				String[] sections = url.split(";");
				Assert.notNull(sections[0], "请输入Es数据库连接信息");
				String[] urlParts = sections[0].split(":");
				if(url.contains(";") && sections.length >= 2) {
					String[] credentials = sections[1].split(":");
					name = credentials[0];
					password = credentials[1];
				}
				credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(name, password));
				SSLContext sslContext = createIgnoreVerifySSL();
				RestClientBuilder builder = RestClient
						.builder(new HttpHost(urlParts[1].substring(2), Integer.valueOf(urlParts[2]), urlParts[0]))
						.setHttpClientConfigCallback(
								new RestClientBuilder.HttpClientConfigCallback() {
									public HttpAsyncClientBuilder customizeHttpClient(
											HttpAsyncClientBuilder httpClientBuilder) {
										return httpClientBuilder.setSSLContext(sslContext)
												.setDefaultCredentialsProvider(credentialsProvider);
									}
								});
				client = builder.build();
				// The Elasticsearch low-level client throws on an error status, so a missing index
				// (404) lands in the catch and gives false.
				client.performRequest(request);
				result = true;
			} catch (Exception e) {
				result = false;
				logger.error("Check Log Table Exist Error!", e);
			}finally {
				if(client != null) {
					try {
						client.close();
					} catch (IOException e) {
					}
				}
			}
		}else if("4".equals(storageType)) {
			String url = (String) m.get("connectParams");
			@SuppressWarnings("resource")
			InfluxDB influxDB = null;
			try {
				// connectParams is url;user;password;database, and fewer parts throw and give
				// false; true here means only that connect and setDatabase returned without an
				// exception.
				String[] use = url.split(";");
				influxDB = InfluxDBFactory.connect(use[0], use[1], use[2]);
				influxDB.setDatabase(use[3]);
				result = true;
			} catch (Exception e) {
				result = false;
				logger.error("Check Log Table Exist Error!", e);
			}finally {
				if(influxDB != null) {
					try {
						influxDB.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return result;
	}
	
	
	
	// 校验tcp-inbound监听端口是否被占用
	public static String CheckTcpPort(String sId, String attr, IDeployDataAccess deployDataAccess){
		List list = deployDataAccess.findAllInterfaceList();
		Map map1 = JSONUtil.fromJsonToMap(attr);
		// Only a TCP setting that has a delimiter is checked; otherwise the empty string is
		// returned without comparing ports.
		if (map1.get("delimiter") != null) {
			String p = map1.get("port").toString();
			List<Map> tcp = deployDataAccess.getInterfaceListByInboudTypeByInterfaceName(list, "tcp", null);
			for (Map map : tcp) {
				String interfaceId = (String) map.get("id");
				List<Map> tcpServices = deployDataAccess.getServiceListByInboudType(interfaceId, "tcp", null);
				for (Map tcpService : tcpServices) {
					String serviceId = (String) tcpService.get("id");
					// The service being edited is skipped, so it does not clash with its own saved
					// port.
					if(serviceId.equals(sId)){
						continue;
					}
					Map serviceMessageProcessor = deployDataAccess.findServiceMessageProcessor(interfaceId,serviceId);
					List<Map> normal = (List<Map>) serviceMessageProcessor.get("normal");
					if (normal.size() == 0) {
						continue;
					}
					// Ports are compared as strings from the first normal-flow processor of each
					// other tcp service; for example port 8080 on S2 while sId is S1 returns the
					// occupied message at that first match.
					Map tcpProcess = normal.get(0);
					String port = tcpProcess.get("port").toString();
					if (port.equals(p)) {
						return "[" + port + "]端口已被占用";
					}
				}
			}

		}
		return "";
	}
	
	
	/**
	 * Passing null key managers, trust managers and random source makes JSSE use its defaults.
	 */
	public static SSLContext createIgnoreVerifySSL() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, null);
		return sc;
	}
}
