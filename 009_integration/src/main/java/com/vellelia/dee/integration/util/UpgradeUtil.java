/*
 * Upgrades an exported integration configuration tree into a new output tree, rewriting the JSON
 * of the BaseConfig folder and of every interface folder under Interfaces, and records a result
 * log per file and per service. The public configUpgrade entry runs the BaseConfig pass before the
 * Interfaces pass, and picks the version-5 variants when the caller passes 5, a value
 * getOldConfigVersion can detect from Interface.json. The general interface pass rewrites each
 * message-processor node list: it rejects or drops node types that are no longer supported, wraps
 * some outbound nodes in script nodes, upgrades node attributes through ConfigUpgrade and fills in
 * defaults. Connector entries created for nodes along the way build up in a shared static list,
 * which is written back to BaseConfig/Connector.json. The current interface, service and info list
 * also live in static fields, so the helpers read whatever the loops set last.
 */
package com.vellelia.dee.integration.util;

import com.vellelia.dee.web.configsBuild.GenerateAndCreateBokeDeeConfig;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.WorkConfigFileWrite;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpgradeUtil {
	protected final static Log logger = LogFactory.getLog(UpgradeUtil.class);
	/**
	 * Result entries for BaseConfig files. Each is a map with interface, service, isSuccess, name,
	 * time and info, and both lists are cleared at the start of configUpgrade before
	 * upgradeLogRecord writes them out.
	 */
	private static List baseConfigLog = new ArrayList();
	private static List interfacesConfigLog = new ArrayList();
	/**
	 * Upgraded Connector.json list from the non-version-5 BaseConfig pass. It is passed to the
	 * ConfigUpgrade methods for Https, JMS, TCP, POP3 and IMAP nodes, and stays null if no
	 * Connector.json was upgraded.
	 */
	private static List connectorConfig = null;
	/**
	 * Content of SpringBean.json as read during the non-version-5 BaseConfig pass; this class only
	 * assigns it.
	 */
	public static List springBeanConfig = null;
	/**
	 * Connector list that createConnector appends to and that each interface pass writes back to
	 * the output Connector.json. It is set from Connector.json in the BaseConfig pass, so that
	 * pass must run first or createConnector works on a null list.
	 */
	public static List alreadyExistsConnector = null;
	/**
	 * Maps a lowercased node smallType to the connector smallType written into a generated
	 * connector entry; for example "SFTP" lowercases to "sftp" and becomes "SFtp".
	 */
	private static Map needNewConnectorNameMapping = new HashMap(){{
				put("ftp", "Ftp");
				put("sftp", "SFtp");
				put("jms", "JMS");
				put("amqp", "AMQP");
				put("pop3", "POP3");
				put("imap", "IMAP");
				put("smtp", "SMTP");
				put("tcp", "TCP");
				put("kafka", "Kafka");
			}};;
	/**
	 * Lowercased bigType plus smallType pairs whose enabled nodes get a generated connector. An
	 * inbound FTP node gives "inboundftp" and matches, while an outbound POP3 node gives
	 * "outboundpop3" and does not.
	 */
	private static final List<String> needNewConnector = new ArrayList<String>() {{
		add("inboundftp");
		add("outboundftp");
		add("inboundsftp");
		add("outboundsftp");
		add("inboundjms");
		add("outboundjms");
		add("inboundamqp");
		add("outboundamqp");
		add("inboundkafka");
		add("outboundkafka");
		add("inboundpop3");
		add("inboundimap");
		add("outboundsmtp");
		add("inboundtcp");
		add("outboundtcp");
	}};
	/**
	 * BaseConfig files that the non-version-5 pass copies to the output unchanged.
	 */
	private static final List<String> noUpgradeConfig = new ArrayList<String>() {{
      add("GlobalSource.json");
      add("SpringBean.json");
      add("SystemConfig.json");
	}};
	/**
	 * BaseConfig files that the non-version-5 pass rewrites through configUpgrade(File).
	 * BaseConfig files in neither list are not written to the output, but they are still logged as
	 * successful.
	 */
	private static final List<String> BaseConfigUpgradeConfig = new ArrayList<String>() {{
		add("Connector.json");
		add("ServletActionMapping.json");
		add("custemProcessTemplate.json");
		add("DataSource.json");
		add("TimingTask.json");
		add("VmFileImport.json");
		add("WebServiceActionMapping.json");
	}};
	/**
	 * transformer_au and transformer_unau smallTypes that are no longer supported. Any such node
	 * fails its whole service, except HttpRequestToValue under transformer_au, which is simply
	 * removed.
	 */
	private static final List<String> invalidTransformer = new ArrayList<String>() {{
		add("EAITransformer");
		add("SapMutiStructureTransformer3");
		add("HttpRequestToValue");                      //升级时直接删除,对结果无影响

		add("AddMsgUnqIdToInboundPropTransformer");
		add("XlsToBeanTransformer");
		add("Xls2007ToBeanTransformer");

		add("MessageJsScriptTransformerWithDebug");
		add("MessageJSScriptWithDebugAndDS");
		add("MessagePropertiesTransformer");
		add("SplitListToSerializableTransformer");
		add("InvokeMapTransformer");
		add("InvokeMapJsonTransformer");


		add("FixFieldsAddTransformer");
		add("AxisSimpleCallWebserviceTransformer");
		add("HTMLCheckTransformer");
		add("HTMLTransformer");
		add("CheckFieldEmptyTransformer");
		add("FieldToStringAndFormatDateTransformer");
		add("FieldMappingTransformer");
		add("CheckCanUpdateStatusTransformer");
		add("ExecuteSQLTransformer");
		add("ExecuteWithSQLParamTransformer");

		add("DispatchHttpTransformer");
		add("GainRealMessageFromChainResult");

		add("MessageJSScriptTransformer");
		add("Mapping");

		add("FieldValueLookUpTransformer");
		add("MutiFieldValueLookUpTransformer");
		add("AxisInvokeMapWebserviceTransformer");

		add("SendToExCenterTransformer");
		add("ReceiveFromExCenterTransformer");
		add("ComfirmExCenterTransformer");
		add("JMSApacheTransformer");
		add("JMSIBMTransformer");

		add("DownloadEmailAttachment");
		add("CurrentTimeRunnerCheckTransformer");

		add("SplitListWithKeysTransformer");

		add("Join");
		add("Orderby");
		add("Select");
		add("Union");

		add("LogProcessorTransformer");
		add("LogBusinessDataTransformer");
	}};
	/**
	 * GGPZTransformer smallTypes that are no longer supported. FinishTxTransformer and
	 * FinishXaTxTransformer nodes are removed; the others fail the service.
	 */
	private static final List<String> invalidGGPZTransformer = new ArrayList<String>() {{
		add("FinishTxTransformer");
		add("FinishXaTxTransformer");
		add("Properties2MapTransformer");
		add("EncodingFromXStreamTransformer");
		add("EncodingToXStreamTransformer");
		add("URLEncoderTransformer");
		add("URLDecoderTransformer");
		add("String2MapTransformer");
		add("ObjectToHttpClientMethodRequest");
		add("HttpResponseToString");
		add("FormTransformer");
		add("HttpClientMethodResponseToObject");
		add("HttpRequestBodyToParamMap");
		add("FileToByteArray");
		add("FileToString");
		add("MuleMessageToHttpResponse");

	}};
	/**
	 * Template for the Groovy script node inserted before a wrapped outbound node; it stores the
	 * current payload in the inbound property "data". upgradePreHandle copies it and adds
	 * parentId, id and text for each insertion.
	 */
	private static Map putInboundProperty = new HashMap(){{
		put("bigType", "transformer_au");
		put("className", "org.mule.module.scripting.transformer.ScriptTransformer");
		put("description", "");
		put("enable", "true");
		put("isRef", "false");
		put("scriptContent", "message.setInboundProperty(\"data\", payload);\nreturn payload;");
		put("simpleMpLog", "false");
		put("smallType", "GroovyScriptTransformer");
	}};
	/**
	 * Template for the script node inserted after a wrapped outbound node. It returns the payload
	 * saved under "data", so the flow continues with the data that entered the outbound node.
	 */
	private static Map getInboundProperty = new HashMap(){{
		put("bigType", "transformer_au");
		put("className", "org.mule.module.scripting.transformer.ScriptTransformer");
		put("description", "");
		put("enable", "true");
		put("isRef", "false");
		put("scriptContent", "return message.getInboundProperty(\"data\");");
		put("simpleMpLog", "false");
		put("smallType", "GroovyScriptTransformer");
	}};
	/**
	 * Outbound smallTypes that get wrapped between the two script nodes; matching against the
	 * stored smallType is case sensitive.
	 */
	private static List specialHandleOutBound = new ArrayList(){{
		add("Jdbc");
		add("File");
		add("FTP");
		add("SFTP");
		add("SMTP");
		add("JMS");
	}};
	/**
	 * Output root directory, set by configUpgrade and used to build every destination path.
	 */
	private static String integrationPath;
	/**
	 * Context of the interface and service being processed. The interface loops set it, and
	 * upgradePreHandle, createConnector and the log entries read it.
	 */
	private static String interfaceName;
  private static String interfaceId;
  private static String serviceName;
  /**
   * Maps "<service text>_MessageProcessor.json" to the service id from Services.json. It is
   * rebuilt for each interface so that processed nodes can be given their service as parentId.
   */
  private static Map serviceIds = new HashMap<>();
  private static String serviceId;
  /**
   * Messages collected for the current service. It is reset before each service, appended to by
   * upgradePreHandle, and then stored in that service's log entry.
   */
  private static List info;
  /**
   * Value written into every upgraded Interface.json as configVersion. It must be set through
   * setConfigVersion before configUpgrade, or null is written.
   */
  private static String configVersion;
  /**
   * Produces the updateVersion of each interface and the ids of generated connectors.
   */
  private static IIdentifierGenerator idStrGenerate = new UUIDHexGenerator();
	/**
	 * For each transformer smallType, a list of attribute descriptors with name, type and
	 * defaultValue, read by transformerUpgrade. It must be set through setTransformerAttCahe
	 * before the general interface pass reaches any transformer node.
	 */
	private static Map transformerAttCahe;

	/**
	 * 通过Cache传递transformer的属性,避免在多个方法间通过参数来回传递
	 */
	public static Map getTransformerAttCahe() {
		return transformerAttCahe;
	}
	public static void setTransformerAttCahe(Map transformerAttCahe) {
		UpgradeUtil.transformerAttCahe = transformerAttCahe;
	}
	public static void setConfigVersion(String configVersion) {
    UpgradeUtil.configVersion = configVersion;
  }

  /**
   * Runs one full upgrade from the input tree to the output tree at out; cv selects the version-5
   * passes when it is 5 and the general ones otherwise. Only folders named BaseConfig and
   * Interfaces are handled; anything else at the top level is skipped. Afterwards both result
   * lists go into a single map, which upgradeLogRecord renders.
   */
  public static void configUpgrade(String input, String out, int cv, GenerateAndCreateBokeDeeConfig createBokeDeeConfig, ICoreDataAccess iCoreDataAccess,BusinessDataProcess businessDataProcess) throws Exception{
    baseConfigLog.clear();
    interfacesConfigLog.clear();
		File file = new File(input);
		integrationPath = out;
		File[] files = file.listFiles();
		// listFiles returns null when the input path is not a directory, and the sort would then
		// throw. The order of the entries is not guaranteed, so BaseConfig is sorted first, since
		// the Interfaces pass relies on the connector list that the BaseConfig pass fills in.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				// Sort key is 0 for BaseConfig and 1 for everything else. Arrays.sort on objects
				// is stable, so the other entries keep their listed order.
				return ("BaseConfig".equals(a.getName()) ? 0 : 1) - ("BaseConfig".equals(b.getName()) ? 0 : 1);
			}
		});
		for (File detailConfig : files) {
		  if (detailConfig.isDirectory() && "BaseConfig".equals(detailConfig.getName())) {
        if (cv == 5) {
          baseConfigUpgradeFor5(detailConfig);
        }else {
          baseConfigUpgrade(detailConfig);
        }
			}else if(detailConfig.isDirectory() && "Interfaces".equals(detailConfig.getName())){
			 if (cv == 5) {
         interfaceConfigUpgradeFor5(detailConfig, iCoreDataAccess, businessDataProcess);
       }else {
         interfaceConfigUpgrade(detailConfig, iCoreDataAccess, businessDataProcess);
      }
	  }
	}
		Map m = new HashMap<>();
		m.put("baseConfigLog", baseConfigLog);
		m.put("interfacesConfigLog", interfacesConfigLog);
    upgradeLogRecord(m, createBokeDeeConfig);
}

  /**
   * Detects the format of an exported tree from the configVersion key of each interface's
   * Interface.json: a missing key gives 4, "5.0" gives 5 and any other value gives 6. The break
   * only leaves the loop over one interface's files, so the result comes from the last interface
   * folder, in listing order, that holds an Interface.json; with no such file the result stays 1.
   */
  public static int getOldConfigVersion(String input) {
     File file = new File(input + "/Interfaces");
    File[] files = file.listFiles();
    int rs = 1;
     for (File detailConfig : files) {
       if (detailConfig.isDirectory()){
         File[] dFiles = detailConfig.listFiles();
         for (File f : dFiles) {
           if ("Interface.json".equals(f.getName())) {
             Object configVersion = JSONUtil.fromJsonToMap(FileReadUtil.readContent(f, "UTF-8")).get("configVersion");
             if (configVersion == null) {
               rs = 4;
               break;
             }else {
               if (configVersion.equals("5.0")) {
                 rs = 5;
                 break;
               }else {
                 rs = 6;
                 break;
               }
             }
           }else{
             continue;
           }
         }
       }
     }
    return rs;
  }

  /**
   * Renders the log map into a section through buildXmlSection, then overwrites configUpgrade.html
   * with that section and configUpgrade.txt with the raw map as JSON, both under
   * dee_Config/upgradeLog in the deploy work directory. The two files are created only when
   * neither exists yet.
   */
  private static void upgradeLogRecord(Map m, GenerateAndCreateBokeDeeConfig createBokeDeeConfig) throws Exception {
    String upgradeLog = createBokeDeeConfig.buildXmlSection("配置升级", m, "configUpgrade");
    String outHtml = DeeDeployWork.getInstance().getWorkDir()+"/dee_Config/upgradeLog/configUpgrade.html";
    String outTxt = DeeDeployWork.getInstance().getWorkDir()+"/dee_Config/upgradeLog/configUpgrade.txt";
    File f1 = new File(outHtml);
    File f2 = new File(outTxt);
    if (!f1.exists() && !f2.exists()) {
      FileUtils.createFile(f1);
      FileUtils.createFile(f2);
    }
    WorkConfigFileWrite.writeToFileOW(f1, upgradeLog);
    WorkConfigFileWrite.writeToFileOW(f2, JSONUtil.toJson(m));
  }

  /**
   * Version-5 interface pass. Interface.json gets a fresh updateVersion and the target
   * configVersion, Services.json is copied as is, and message-processor files are collected and
   * handled once the folder listing is done. upgradeFor5 changes each of those in place, only
   * attaching connectors, and the file is written out only if that succeeded; a failing service is
   * logged and its output file is not written.
   */
  private static void interfaceConfigUpgradeFor5(File detailConfig, ICoreDataAccess iCoreDataAccess, BusinessDataProcess businessDataProcess)throws Exception{
    File[]files = detailConfig.listFiles();
    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    //循环读取出interface下所有文件
    for (File file:files){
      // The timestamp is taken once per interface folder, so all services of one interface share
      // it in the log.
      Date date = new Date();
      String time = s.format(date);
      if (file.isDirectory()){
        interfaceName = file.getName();
        serviceIds.clear();
        File configDir = new File(integrationPath + "/Interfaces/" + interfaceName);
        if(!configDir.exists()){
          FileUtils.createFloder(configDir);
        }
        File [] f = file.listFiles();
        List<File> files1 = new ArrayList<>();
        for (File f1:f){
          File config = new File(configDir.getPath() + "/"+ f1.getName());
          if ("Interface.json".equals(f1.getName())) {
            Map interfaceMap = readProcessOrInterfaceConfig(f1);
            interfaceMap.put("updateVersion", idStrGenerate.generate());
            interfaceMap.put("configVersion", configVersion);
            interfaceId = (String)interfaceMap.get("id");
            if(!config.exists()){
              FileUtils.createFile(config);
            }
            writeNewConfig(config,interfaceMap);
          }else if("Services.json".equals(f1.getName())) {
            directCopy(f1, config);
          }else if(f1.getName().endsWith("_MessageProcessor.json")) {
            files1.add(f1);
          }
        }
        for (File file1:files1) {
          String fileName = file1.getName();
          Map ner = readProcessOrInterfaceConfig(file1);
          try {
            info = new ArrayList<>();
            Map m = new HashMap<>();
            m.put("interface", interfaceName);
            // The service name is the file name before "_MessageProcessor"; for example
            // "Order_MessageProcessor.json" gives "Order". createConnector uses it in connector
            // texts.
            serviceName = fileName.substring(0, fileName.indexOf("_MessageProcessor"));
            m.put("service", serviceName);
            upgradeFor5(ner, iCoreDataAccess, businessDataProcess);
            m.put("info", info);
            m.put("isSuccess", "true");
            m.put("time", time);
            m.put("name", "");
            interfacesConfigLog.add(m);
          } catch (Exception e) {
            Map m = new HashMap<>();
            m.put("interface", interfaceName);
            m.put("service", serviceName);
            // info was reset at the top of the try, so the entry holds the messages gathered
            // before the failure plus the exception message.
            info.add(e.getMessage());
            m.put("isSuccess", "false");
            m.put("info", info);
            m.put("time", time);
            m.put("name", "");
            interfacesConfigLog.add(m);
            continue;
          }
          File npf = new File(integrationPath + "/Interfaces/" + interfaceName + "/" + fileName);
          if (!npf.exists()) {
            FileUtils.createFile(npf);
          }
          writeNewConfig(npf, ner);
        }
        // Rewritten after every interface folder with the whole accumulated list, so the last
        // write holds the connectors of all interfaces processed.
        File file1 = new File(integrationPath + "/BaseConfig/" + "Connector.json");
        if (!file1.exists()) {
          FileUtils.createFile(file1);
        }
        writeNewConfig(file1, alreadyExistsConnector);
      }
    }


  }

	/**
	 * 处理接口文件
	 * @param detailConfig
	 * @throws Exception
	 */
	private static void interfaceConfigUpgrade(File detailConfig, ICoreDataAccess iCoreDataAccess, BusinessDataProcess businessDataProcess) throws Exception{
		// For each interface folder, Interface.json is rewritten first, Services.json is read to
		// fill serviceIds, and message-processor files are only collected. Processing them after
		// the listing means serviceIds and interfaceId are complete whatever order the files come
		// in.
		File[] files = detailConfig.listFiles();
    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//循环读取出interface下所有文件
		for (File file : files) {
      Date date = new Date();
      String time = s.format(date);
      if(file.isDirectory()){
        interfaceName = file.getName();
				serviceIds.clear();
        //创建interface文件夹
				File configDir = new File(integrationPath + "/Interfaces/" + interfaceName);
				if (!configDir.exists()){
					FileUtils.createFloder(configDir);
				}

				File[] f = file.listFiles();
				List<File> files1 = new ArrayList<>();
				File serviceFile = null;
				for (File f1 : f) {

					if ("Interface.json".equals(f1.getName())) {
						File config = new File(configDir.getPath() + "/" + f1.getName());
            Map interfaceMap = readProcessOrInterfaceConfig(f1);
						interfaceMap.put("updateVersion", idStrGenerate.generate());
          interfaceMap.put("configVersion", configVersion);
          // Converts the textual autoRun labels for manual start and automatic start into "false"
          // and "true"; any other value is kept.
          if ("手动启动".equals(interfaceMap.get("autoRun"))) {
            interfaceMap.put("autoRun", "false");
          }else if ("自动启动".equals(interfaceMap.get("autoRun"))) {
            interfaceMap.put("autoRun", "true");
          }
          interfaceId = (String) interfaceMap.get("id");
            if (!config.exists()) {
              FileUtils.createFile(config);
            }
						writeNewConfig(config, interfaceMap);
					} else if ("Services.json".equals(f1.getName())) {
            serviceFile = f1;

            List list = readOldConfig(serviceFile);
            if (list != null && list.size() > 0) {
              Iterator it = list.iterator();
              while(it.hasNext()) {
                Map m = (Map)it.next();
                // The key matches the service's message-processor file name; for example a service
                // with text "Order" is keyed as "Order_MessageProcessor.json".
                serviceIds.put(m.get("text")+"_MessageProcessor.json", m.get("id"));
              }
            }
					} else if (f1.getName().endsWith("_MessageProcessor.json")) {
							files1.add(f1);
          }
        }
        // Names of services whose upgrade threw. They are removed from the rewritten Services.json
        // below, so the output does not list services whose processor file was not written.
        List errorServices = new ArrayList<>();
        //循环读取所有配置
        for (File file1 : files1) {
          try {
					info = new ArrayList<>();
					Map m = new HashMap<>();
					m.put("interface", interfaceName);
					serviceName = file1.getName().substring(0, file1.getName().indexOf("_MessageProcessor"));
					m.put("service", serviceName);
          File config = new File(configDir.getPath() + "/" + file1.getName());
	          // This is null when Services.json has no matching entry; upgradePreHandle then sets
	          // parentId to null on every node.
	          serviceId = (String) serviceIds.get(file1.getName());
          // Any exception from processUpgrade, including removed node types and unknown
          // smallTypes, lands in the catch below before the output file is written.
          Map configList = processUpgrade(readProcessOrInterfaceConfig(file1), iCoreDataAccess, businessDataProcess);
          if (!config.exists()) {
            FileUtils.createFile(config);
          }
          writeNewConfig(config, configList);
            m.put("info", info);
          m.put("isSuccess", "true");
          m.put("time", time);
          m.put("name", "");
            interfacesConfigLog.add(m);
						} catch (Exception e) {
						errorServices.add(serviceName);
							Map m = new HashMap<>();
							m.put("interface", interfaceName);
							m.put("service", serviceName);
						info.add(e.getMessage());
						    m.put("isSuccess", "false");
						m.put("info", info);
							m.put("time" , time);
							m.put("name","");
							interfacesConfigLog.add(m);
					}
				}
        // Services.json is read again from the source rather than reusing the first read. Entries
        // of failed services are dropped, and the rest get the interface id as parentId.
        if (serviceFile != null) {
					File config = new File(configDir.getPath() + "/" + serviceFile.getName());
					List list = readOldConfig(serviceFile);
					if (list != null && list.size() > 0) {
						Iterator it = list.iterator();
						while(it.hasNext()) {
							Map m = (Map)it.next();
							if (errorServices.contains(m.get("text"))) {
								it.remove();
								continue;
							} else {
								m.put("parentId", interfaceId);
							}
						}
					}
					if (!config.exists()) {
					FileUtils.createFile(config);
				}
					writeNewConfig(config, list);
				}
				// As in the version-5 pass, the accumulated connector list is rewritten after each
				// interface folder.
				File file1 = new File(integrationPath + "/BaseConfig/" + "Connector.json");
				if (!file1.exists()) {
					FileUtils.createFile(file1);
				}
				writeNewConfig(file1, alreadyExistsConnector);
			}
		}
	}

	/**
	 * Version-5 node pass. It walks the exception, normal and response node lists of one processor
	 * and attaches a generated connector to each qualifying node, changing the maps in place;
	 * nothing else is upgraded.
	 */
	private static void upgradeFor5(Map map, ICoreDataAccess iCoreDataAccess, BusinessDataProcess businessDataProcess) throws MalformedURLException, URISyntaxException {
		List<Map> exception = (List<Map>)map.get("exception");
		List<Map> normal = (List<Map>)map.get("normal");
		List<Map> response = (List<Map>)map.get("response");
		if (exception != null && exception.size() != 0) {
			checkInboundAndOutbound(exception);
		}
		if (normal != null && normal.size() != 0) {
			checkInboundAndOutbound(normal);
		}
		if (response != null && response.size() != 0) {
			checkInboundAndOutbound(response);
		}
	}

	/**
	 * A node qualifies when its lowercased bigType plus smallType is in needNewConnector and its
	 * enable value is the string "true".
	 */
	private static void checkInboundAndOutbound(List<Map> process) {
		for (Map m : process) {
			String bigType = (String)m.get("bigType");
			String smallType = (String)m.get("smallType");
			if (needNewConnector.contains((bigType+smallType).toLowerCase())&&"true".equals(m.get("enable"))) {
				createConnector(m, smallType);
			}
		}
	}

	/**
	 * Builds a BaseConfig connector entry from a node's own settings and links the node to it
	 * through connector_ref. user is copied to username. The send buffer size is applied after the
	 * receive size, so when both are present so_buffer_size takes the send value. The entry's data
	 * is the node as JSON without bigType and text, and its text is service, node id and smallType
	 * joined by underscores, for example "Order_abc_FTP".
	 */
	private static void createConnector(Map m, String smallType) {
		if (m.get("user")!=null) {
			m.put("username", m.get("user"));
		}
		if (m.get("so_receive_buffer_size")!=null) {
			m.put("so_buffer_size", m.get("so_receive_buffer_size"));
		}
		if (m.get("so_send_buffer_size")!=null) {
			m.put("so_buffer_size", m.get("so_send_buffer_size"));
		}
		Map connectorMap = new HashMap<>();
		connectorMap.put("text", serviceName+"_"+m.get("id")+"_"+smallType);
		connectorMap.put("description", "");
		connectorMap.put("bigType", "Connector.json");
		connectorMap.put("smallType", needNewConnectorNameMapping.get(smallType.toLowerCase()));
		Map nm = new HashMap<>();
		nm.putAll(m);
		nm.remove("bigType");
		nm.remove("text");
		connectorMap.put("data", JSONUtil.toJson(nm));
		String cId = idStrGenerate.generate().toString();
		connectorMap.put("id", cId);
		m.put("connector_ref", cId);
		alreadyExistsConnector.add(connectorMap);
	}

  /**
   * General processor upgrade: each non-empty node list goes first through upgradePreHandle and
   * then through psUpgrade. The returned map is new and holds only the sections that are still
   * non-empty after pre-handling, so any other key of the source map is not carried over.
   */
  private static Map processUpgrade(Map map, ICoreDataAccess iCoreDataAccess, BusinessDataProcess businessDataProcess)  throws MalformedURLException,URISyntaxException{
		List<Map> exception = (List<Map>)map.get("exception");
		List<Map> normal = (List<Map>)map.get("normal");
		List<Map> response = (List<Map>)map.get("response");
		if (exception != null && exception.size() != 0) {
			 exception = upgradePreHandle(exception, true, "exception");
		}
    if (normal != null && normal.size() != 0) {
			normal = upgradePreHandle(normal, true,"normal");
		}
		if (response != null && response.size() != 0) {
			 response = upgradePreHandle(response, true,"response");
		}
		Map m = new HashMap();
		if (exception != null && exception.size() != 0) {
			List newException = psUpgrade(exception , iCoreDataAccess, businessDataProcess);
			m.put("exception", newException);
		}
		if (normal != null && normal.size() != 0) {
			List newNormal = psUpgrade(normal, iCoreDataAccess, businessDataProcess);
			m.put("normal", newNormal);
		}
		if (response != null && response.size() != 0) {
			List newResponse = psUpgrade(response, iCoreDataAccess, businessDataProcess);
			m.put("response", newResponse);
		}
		return m;
	}

	/**
	 * Checks and rewrites one node list in place and returns it. The first loop walks backwards,
	 * so a removal at i leaves the indexes still to be visited unchanged. It sets each node's
	 * parentId to serviceId, throws for removed node types and unknown bigTypes, drops the
	 * harmless removed types with a message in info, and rewrites special File and
	 * ExceptionMessageTransformer nodes. With add true, the second loop wraps outbound nodes. info
	 * must be non-null before the call.
	 */
	private static List<Map> upgradePreHandle(List<Map> process,Boolean add, String type) {
		for (int i = process.size() - 1;i >= 0;i--) {
			String bigType = (String)process.get(i).get("bigType");
			String smallType = (String)process.get(i).get("smallType");
			String processName = (String)process.get(i).get("text");
			process.get(i).put("parentId", serviceId);
			if ("inbound".equals(bigType)) {
				if ("Https".equals(smallType)) {
					throw new RuntimeException("[" + processName + "]节点为Https类型在当前版本的inbound中已移除");
				}
			} else if ("outbound".equals(bigType)) {
				if ("Axis".equals(smallType)||"VM".equals(smallType)) {
					//所有outbound中去除
					throw new RuntimeException("[" + processName + "]节点为" + smallType + "类型在当前版本的outbound中已移除");
				} else if ("File".equals(smallType)) {
                    // Nodes whose text contains the marker for writing error logs to a file get an
                    // expression-based output pattern and a path under the runtime log directory,
                    // split by interface, service and day; the fixed path and pattern are cleared.
                    if (process.get(i).get("text").toString().contains("记录错误日志到文件")) {
                        process.get(i).put("outputPattern_expression", "new java.text.SimpleDateFormat('yyyyMMddHHmmss').format(new java.util.Date())+'-'+headers.get('id')+'.xml'");
                        process.get(i).put("path_expression", "@System.getProperty('bokedee.logpath.runtimeLog')+'/" + interfaceName + "/" + serviceName + "/'+new java.text.SimpleDateFormat('yyyyMMdd').format(new java.util.Date())");
                        process.get(i).put("sameFileNameProc", "REPLACE");
                        process.get(i).put("encoding", "UTF-8");
                        process.get(i).put("file_subdir", "");
                        process.get(i).put("outputPattern", "");
            			process.get(i).put("path", "");
                    }
				}
			} else if ("transformer_au".equals(bigType)) {
				if (invalidTransformer.contains(smallType)) {
					if (!"HttpRequestToValue".equals(smallType)) {
						throw new RuntimeException("[" + processName + "]节点为" + smallType + "类型在当前版本的transformer中已移除");
					}else {
						process.remove(i);
						info.add("[" + processName + "]节点为HttpRequestToValue类型被移除，直接移除无影响");
					}

				}
			} else if ("transformer_unau".equals(bigType)) {
				if (invalidTransformer.contains(smallType)) {
					throw new RuntimeException("[" + processName + "]节点为" + smallType + "类型在当前版本的transformer中已移除");
				}
			} else if ("GGPZTransformer".equals(bigType)) {
				if (invalidGGPZTransformer.contains(smallType)){
					if ("FinishTxTransformer".equals(smallType)){
						process.remove(i);
						info.add("[" + processName + "]节点为FinishTxTransformer类型被移除，直接移除无影响");
					} else if ("FinishXaTxTransformer".equals(smallType)){
						process.remove(i);
						info.add("[" + processName + "]节点为FinishXaTxTransformer类型被移除，直接移除无影响");
					} else {
						throw new RuntimeException("[" + processName + "]节点为" + smallType + "类型在当前版本的transformer中已移除");
					}
				}else if ("com.vellelia.exchange.transformer.ExceptionMessageTransformer".equals(process.get(i).get("className"))){
					process.get(i).put("bigType", "transformer_au");
					process.get(i).put("smallType", "ErrorHandle");
					process.get(i).put("className", "com.vellelia.dee.integration.handle.ErrorHandle");
					process.get(i).put("isRef", "false");
				}
			}else {
				// This is also reached when bigType is null, which gives the message "[null]".
				throw new RuntimeException("[" + bigType + "]不存在的bigType");
			}
		}
		// size is taken after the removals, so i != size - 1 excludes the last node of the list as
		// it stands before any insertion.
		int size = process.size();
		//在outbound节点前后插入脚本节点,保存并恢复传入该节点的数据
		for (int i = size - 1; i >=0 ; i--) {
			String smallType = (String)process.get(i).get("smallType");
			String processName = (String)process.get(i).get("text");
			String bigType = (String)process.get(i).get("bigType");
			// Worked example with the list [inbound, outbound Jdbc, transformer], size 3. At i 1
			// the Jdbc node is not last, so putInboundProperty goes to index 1, pushing Jdbc to 2,
			// and getInboundProperty goes to index 3, giving [inbound, put, Jdbc, get,
			// transformer]. Insertions sit at or after i, so the lower indexes still to be visited
			// are unaffected.
			if (specialHandleOutBound.contains(smallType) && i != size - 1&&add) {
				// In an exception list, a node at index 1 is never wrapped.
				if ("exception".equals(type) && i == 1) {
					continue;
				}
				if (!"outbound".equals(bigType)) {
					continue;
				}
				// The first loop set parentId to serviceId, so the script nodes join the same
				// service.
				String parentId = (String)process.get(i).get("parentId");
				IIdentifierGenerator idGenerate = new UUIDHexGenerator();
				Map putInboundProperty = new HashMap();
        Map getInboundProperty = new HashMap();
				putInboundProperty.putAll(UpgradeUtil.putInboundProperty);
        getInboundProperty.putAll(UpgradeUtil.getInboundProperty);
        putInboundProperty.put("parentId", parentId);
        putInboundProperty.put("id", idGenerate.generate());
        putInboundProperty.put("text", "putInboundProperty_" + process.get(i).get("text"));
        getInboundProperty.put("parentId", parentId);
        getInboundProperty.put("id", idGenerate.generate());
        getInboundProperty.put("text", "getInboundProperty_" + process.get(i).get("text"));
        process.add(i, putInboundProperty);
        process.add(i+2, getInboundProperty);
				info.add("[" +processName + "]节点为outbound类型,该节点前后各添加了ScriptTransformer节点用于保持执行后数据为传入该节点的数据");
			}
		}
		return process;
	}

	/**
	 * Upgrades each node by bigType: inbound and outbound nodes go through the ConfigUpgrade
	 * dispatchers, GGPZTransformer nodes stay unchanged, and every other bigType goes through
	 * transformerUpgrade. Each resulting node may get a connector and then receives default values
	 * from the mp configuration found for its bigType and smallType. Returns a new list in the
	 * same order.
	 */
	private static List psUpgrade(List<Map> process, ICoreDataAccess iCoreDataAccess, BusinessDataProcess businessDataProcess) throws MalformedURLException,URISyntaxException {
		List newProcesses = new ArrayList();
		for (Map map : process) {
			String bigType = (String)map.get("bigType");
			String smallType = (String)map.get("smallType");
      Map newProcess = null;
			if ("inbound".equals(bigType)) {
        newProcess = inboundUpgrade(map);
			} else if ("outbound".equals(bigType)) {
        newProcess = outboundUpgrade(map);
			} else if("GGPZTransformer".equals(bigType)){
        newProcess = map;
			}
			else {
        newProcess = transformerUpgrade(map);
			}
      // Uses the upgraded node, so the connector data reflects the upgraded attributes and the
      // enable value after the upgrade.
      if (needNewConnector.contains((bigType+smallType).toLowerCase())&&"true".equals(newProcess.get("enable"))) {
        createConnector(newProcess, smallType);
      }
      newProcesses.add(newProcess);
      Map mpConfigMap = iCoreDataAccess.findMpConfigMap(bigType,smallType);
      businessDataProcess.setMpConfigDefaultValue(newProcess, mpConfigMap);
    }
		return newProcesses;
	}

	/**
	 * Fills missing attributes of a transformer node from its descriptors in transformerAttCahe;
	 * attributes that already hold a non-empty value are kept. comboxBoolean attributes become
	 * true only when the default is "是" (yes), and false otherwise, including when the default is
	 * empty. Integer attributes take the default as stored, and other types are left alone. The
	 * cache must hold a list for the node's smallType, or the loop throws NullPointerException and
	 * the service fails.
	 */
	private static Map transformerUpgrade(Map map) {
		String smallType = (String)map.get("smallType");
		List o = (List)transformerAttCahe.get(smallType);
		for (Object o1 : o) {
			if (map.get(((Map)o1).get("name"))!=null&&!"".equals(map.get(((Map)o1).get("name")))) {
				continue;
			}
			if ("comboxBoolean".equals(((Map)o1).get("type"))) {
				if (((Map)o1).get("defaultValue")!=null&&!"".equals(((Map)o1).get("defaultValue"))) {
					map.put(((Map)o1).get("name"), "是".equals(((Map)o1).get("defaultValue"))?true:false);
				} else {
					map.put(((Map)o1).get("name"), false);
				}
			} else if ("integer".equals(((Map)o1).get("type"))) {
				map.put(((Map)o1).get("name"), ((Map)o1).get("defaultValue"));
			}
		}
		return map;
	}

	/**
	 * Chooses the ConfigUpgrade method for an outbound node by exact smallType; the Https, JMS and
	 * TCP methods also receive connectorConfig. Any other smallType throws, which fails the
	 * service.
	 */
	private static Map outboundUpgrade(Map map) throws URISyntaxException {
		String smallType = (String)map.get("smallType");
		Map attributes = null;
		if ("Jdbc".equals(smallType)) {
			attributes = ConfigUpgrade.outboundJdbcUpgrade(map);
		} else if ("Http".equals(smallType)) {
			attributes = ConfigUpgrade.outboundHttpUpgrade(map);
		} else if ("Https".equals(smallType)) {
			attributes = ConfigUpgrade.outboundHttpsUpgrade(map, connectorConfig);
		} else if ("File".equals(smallType)) {
			attributes = ConfigUpgrade.outboundFileUpgrade(map);
		} else if ("FTP".equals(smallType)) {
			attributes = ConfigUpgrade.outboundFTPUpgrade(map);
		} else if ("SFTP".equals(smallType)) {
			attributes = ConfigUpgrade.outboundSFTPUpgrade(map);
		} else if ("JMS".equals(smallType)) {
			attributes = ConfigUpgrade.outboundJMSUpgrade(map, connectorConfig);
		} else if ("SMTP".equals(smallType)) {
			attributes = ConfigUpgrade.outboundSMTPUpgrade(map);
		} else if ("YIGO2.0".equals(smallType)) {
			attributes = ConfigUpgrade.outboundYIGO2Upgrade(map);
		} else if ("TCP".equals(smallType)) {
			attributes = ConfigUpgrade.outboundTCPUpgrade(map, connectorConfig);
		} else {
			throw new RuntimeException("[" + smallType + "]不存在的smallType");
		}
		return attributes;
	}

	/**
	 * Same dispatch for inbound nodes; the JMS, POP3, IMAP and TCP methods receive
	 * connectorConfig.
	 */
	private static Map inboundUpgrade(Map map) throws MalformedURLException,URISyntaxException {
		String smallType = (String)map.get("smallType");
		Map attributes = null;
		if ("Jdbc".equals(smallType)) {
			attributes = ConfigUpgrade.inboundJdbcUpgrade(map);
		} else if ("Http".equals(smallType)) {
			attributes = ConfigUpgrade.inboundHttpUpgrade(map);
		} else if ("File".equals(smallType)) {
			attributes = ConfigUpgrade.inboundFileUpgrade(map);
		} else if ("FTP".equals(smallType)) {
			attributes = ConfigUpgrade.inboundFTPUpgrade(map);
		} else if ("SFTP".equals(smallType)) {
			attributes = ConfigUpgrade.inboundSFTPUpgrade(map);
		} else if ("VM".equals(smallType)) {
			attributes = ConfigUpgrade.inboundVmUpgrade(map);
		} else if ("JMS".equals(smallType)) {
			attributes = ConfigUpgrade.inboundJMSUpgrade(map, connectorConfig);
		} else if ("POP3".equals(smallType)) {
			attributes = ConfigUpgrade.inboundPOP3Upgrade(map, connectorConfig);
		} else if ("IMAP".equals(smallType)) {
			attributes = ConfigUpgrade.inboundIMAPUpgrade(map, connectorConfig);
		} else if ("TCP".equals(smallType)) {
			attributes = ConfigUpgrade.inboundTCPUpgrade(map, connectorConfig);
		} else {
			throw new RuntimeException("[" + smallType + "]不存在的smallType");
		}
		return attributes;
	}

	/**
	 * Version-5 BaseConfig pass. Connector.json is only read into alreadyExistsConnector, to be
	 * written out by the interface pass, and every other file is copied unchanged. Each file gets
	 * a log entry, where success means no exception was thrown.
	 */
	private static void baseConfigUpgradeFor5(File detailConfig) throws Exception{
	  File[] files = detailConfig.listFiles();
	  SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	  //循环读取出BaseConfig文件夹下的所有文件
	  for (File file:files){
	    Map m = new HashMap<>();
	    Date date = new Date();
	    String time = s.format(date);
      String fileName = file.getName();
      try {
        if(fileName.equals("Connector.json")){
          alreadyExistsConnector = readOldConfig(file);
        }else{
          File df = new File(integrationPath + "/BaseConfig/" + fileName);
          if(!df.exists()){
            FileUtils.createFile(df);
          }
          directCopy(file, df);
        }
      }catch (Exception e){
        m.put("interface", "");
        m.put("service", "");
        m.put("isSuccess", "false");
        m.put("name", fileName);
        m.put("time", time);
        List errorInfo = new ArrayList<>();
        errorInfo.add(e.getMessage());
        m.put("info", errorInfo);
        baseConfigLog.add(m);
        continue;
      }
        m.put("interface", "");
        m.put("service", "");
        m.put("isSuccess", "true");
        m.put("info", "");
        m.put("name", fileName);
        m.put("time", time);
        baseConfigLog.add(m);
    }

  }

	/**
	 * 处理全局配置文件
	 * @param detailConfig
	 */
	private static void baseConfigUpgrade(File detailConfig) {
		// Each file gets its own log entry with a fresh timestamp. An exception from one file
		// marks only that entry as failed, and the loop goes on.
		File[] files = detailConfig.listFiles();
    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//循环读取出BaseConfig文件夹下的所有文件
		for (File file : files) {
			Map m = new HashMap<>();
      Date date = new Date();
			String time = s.format(date);
      try {
        if (noUpgradeConfig.contains(file.getName())) {
            File file1 = new File(integrationPath + "/BaseConfig/" + file.getName());
            if ("SpringBean.json".equals(file1.getName())) {
                // Reads from the source file, so the content does not depend on the destination.
                springBeanConfig = readOldConfig(file);
            }
            // directCopy logs and swallows IOException, so a failed copy is still logged as a
            // success.
            directCopy(file, file1);
        } else if (BaseConfigUpgradeConfig.contains(file.getName())) {
            configUpgrade(file);
        }
			} catch (Exception e) {
						m.put("interface", "");
						m.put("service", "");
						m.put("isSuccess", "false");
					m.put("name", file.getName());
						m.put("time", time);
						List errorInfo = new ArrayList<>();
						errorInfo.add(e.getMessage());
						m.put("info", errorInfo);
					baseConfigLog.add(m);
					continue;
				}
			m.put("interface", "");
			m.put("service", "");
          m.put("isSuccess", "true");
			m.put("info", "");
			m.put("name", file.getName());
				m.put("time", time);
				baseConfigLog.add(m);
		}
	}

	/**
	 * 升级配置
	 */
	private static void configUpgrade(File file) throws IOException {
		// Upgrades one BaseConfig JSON list by its file name and writes the result under the same
		// name in the output BaseConfig. The Connector.json result is shared as both
		// connectorConfig and alreadyExistsConnector. If the result is empty, because the source
		// was empty or the name has no branch, the output file is created if missing but nothing
		// is written to it.
		List config = readOldConfig(file);
		List newConfigList = new ArrayList();
		if (config != null) {
			if("Connector.json".equals(file.getName())){
          newConfigList = ConfigUpgrade.connectorUpgrade(config);
          connectorConfig = newConfigList;
          alreadyExistsConnector = newConfigList;
			} else if("custemProcessTemplate.json".equals(file.getName())){
            // upgradePreHandle appends to info, so it needs a fresh list; add false means template
            // nodes get no script nodes around them.
            info = new ArrayList<>();
            newConfigList = upgradePreHandle(config, false,"custem");
			} else if("DataSource.json".equals(file.getName())){
            newConfigList = ConfigUpgrade.dataSourceUpgrade(config);
			} else if("TimingTask.json".equals(file.getName())){
            newConfigList = ConfigUpgrade.timingTaskUpgrade(config);
			} else if("ServletActionMapping.json".equals(file.getName())){
            newConfigList = ConfigUpgrade.servletMappingUpgrade(config);
			} else if("VmFileImport.json".equals(file.getName())){
            newConfigList = ConfigUpgrade.vmFileImportUpgrade(config);
			} else if("WebServiceActionMapping.json".equals(file.getName())){
            newConfigList = ConfigUpgrade.webServiceMappingUpgrade(config);
			}
		}
		File file1 = new File(integrationPath + "/BaseConfig/" + file.getName());
		if (!file1.exists()) {
			FileUtils.createFile(file1);
		}
		if (newConfigList.size() != 0) {
			writeNewConfig(file1, newConfigList);
		}
	}

	/**
	 * Serialises config to JSON, formats it and overwrites the file.
	 */
	private static void writeNewConfig(File file, Object config) {
    WorkConfigFileWrite.writeToFileOW(file, JavaFormatJson.formatJson(JSONUtil.toJson(config)));
	}

	/**
	 * An empty file reads as "[]", so callers get an empty list instead of parsing empty text.
	 */
	private static List readOldConfig(File file) {
		String s = FileReadUtil.readContent(file, "UTF-8");
		if ("".equals(s)) {
			s = "[]";
		}
		return JSONUtil.fromJson(s, List.class);
	}

  /**
   * Parses a whole file as one JSON object; used for Interface.json and processor files.
   */
  private static Map readProcessOrInterfaceConfig(File file) {
    String s = FileReadUtil.readContent(file, "UTF-8");
    return JSONUtil.fromJsonToMap(s);
  }

	/**
	 * Copy failures are logged and not rethrown, so callers carry on and record success.
	 */
	private static void directCopy(File file, File newFile) {
		try {
			FileUtils.copyFile(file, newFile, true);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}
}
