/*
 * Serves the web layer's read-only configuration from coreConfig resources and two resource
 * bundles: endpoint, transformer, menu, permission, example, template and timing-task definitions.
 * Most lookups follow one pattern: a field starts null, the first call reads the JSON text, and a
 * second getter parses that text once and caches it, so the parsed lists and maps are shared by
 * every caller of this instance. Some getters cache only the raw text and parse it again on each
 * call, and the fix-info, property-describe and FTL lookups read from scratch every time.
 * Transformer definitions and FTL templates are merged with custom entries supplied by
 * FileCustomTransformerData.
 */
package com.vellelia.dee.web.data.access;

import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.TransformerComboComparator;
import com.vellelia.dee.web.util.format.JavaFormatUtil;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class FileCoreDataAccess implements ICoreDataAccess {
	private final Log log = LogFactory.getLog(FileCoreDataAccess.class);

	private final String FTL = ".ftl";
	/*
	 * 自定义转换器组件及自定义类型列表
	 */
	private List allCustomTransformerList = new ArrayList();
	private List allCustomNoticeTypeList = new ArrayList();

	/*
	 * 所有接口接收节点
	 */
	private String allIEPSJson;
	/**
	 * Parsed form of allIEPSJson, whose endpoint entries are maps looked up by their type key.
	 */
	private List allIEPSList;

	/*
	 * 所有接口发送节点
	 */
	private String allOEPSJson;
	private List allOEPSList;

	/*
	 * 所有转换器
	 */
	private String allTransformerSJson;
	private List allTransformerSList;
	// 所有功能
	private String allFunctionMenuJson;
	private String WsServiceAndMethodInfoJson;
	private List WsServiceAndMethodInfoList;
	/**
	 * Menu entries keyed by menu name, reordered by their index field in findFunctionMenuMap.
	 */
	private Map allFunctionMenuMap;
	/**
	 * Maps each example file name to its formatted JSON; filled by findExampleByType.
	 */
	private Map allExample;
	private Map allPermissionMap;
	private String allPermissionJson;
	private String allSpringBean;
	private String allConnector;
	private String standardProcessTemplateJson;
	private String commonTransformerJson;
	private String systemTimingTask;
	private Map<String, String> yigoFieldTypeMap;
	private Properties simpleDeployProps;
	/**
	 * Holds only names whose file was found.
	 */
	private Map<String, String> specialTransformer = new HashMap<String, String>();

	public String allPermissionJson() {
		if (allPermissionJson == null) {
			allPermissionJson = FileReadUtil.readFileWithCl("coreConfig/permission/permission.json");
		}
		return allPermissionJson;
	}

	public Map allPermissionMap() {
		if (allPermissionMap == null) {
			allPermissionMap = JSONUtil.fromJsonToMap(allPermissionJson());
		}
		return allPermissionMap;
	}

	/**
	 * Chooses a list by mpBType, ignoring case, then returns the first entry whose type equals
	 * mpSType exactly, so the subtype match is case-sensitive, unlike the find*ByTypeMap methods.
	 * transformer_au and transformer_unau both search the same transformer list. For example
	 * ("Inbound", "http") scans the inbound endpoints for type "http", while an unknown mpBType
	 * throws instead of returning null.
	 */
	public Map findMpConfigMap(String mpBType, String mpSType) {
		List mps = new ArrayList();
		if ("inbound".equalsIgnoreCase(mpBType)) {
			mps = allIEPSList();
		} else if ("outbound".equalsIgnoreCase(mpBType)) {
			mps = allOEPSList();
		} else if ("transformer_au".equalsIgnoreCase(mpBType) || "transformer_unau".equalsIgnoreCase(mpBType)) {
			mps = allTransformerSList();
		} else if ("transformer_custom".equalsIgnoreCase(mpBType)) {
			mps = allCustomTransformerList();// 自定义转换器
		} else if ("GGPZTransformer".equalsIgnoreCase(mpBType)) {
			// 从扩展转换器中获取转换器配置，所在位置coreConfig/commonTransformerConfig
			return null;
		} else {
			throw new RuntimeException("根据MP类型[" + mpBType + "] 找不对应的信息");
		}
		for (int i = 0; i < mps.size(); i++) {
			if (((Map) mps.get(i)).get("type").equals(mpSType)) {
				return (Map) mps.get(i);
			}
		}
		return null;
	}

	public List allCustomTransformerList() {
		return allCustomTransformerList;
	}

	public List allCustomNoticeTypeList() {
		return allCustomNoticeTypeList;
	}

	public String allIEPSJson() {
		if (allIEPSJson == null) {
			allIEPSJson = FileReadUtil.readFileWithCl("coreConfig/messageProcessorConfig/inbound_endpoint.json");
		}
		return allIEPSJson;
	}

	public List allIEPSList() {
		if (allIEPSList == null) {
			allIEPSList = JSONUtil.fromJson(allIEPSJson(), List.class);
		}
		return allIEPSList;
	}

	public String allOEPSJson() {
		if (allOEPSJson == null) {
			allOEPSJson = FileReadUtil.readFileWithCl("coreConfig/messageProcessorConfig/outbound_endpoint.json");
		}
		return allOEPSJson;
	}

	public List allOEPSList() {
		if (allOEPSList == null) {
			allOEPSList = JSONUtil.fromJson(allOEPSJson(), List.class);
		}
		return allOEPSList;
	}

	public String allTransformerSJson() {
		if (allTransformerSJson == null) {
			allTransformerSJson = FileReadUtil.readFileWithCl("coreConfig/messageProcessorConfig/transformer.json");
		}
		return allTransformerSJson;
	}

	public List allTransformerSList() {
		if (allTransformerSList == null) {
			// The parsed list is extended with custom transformers and sorted before it is cached, so
			// the cached list is never changed while a caller reads it. The custom file is read only
			// once per instance; later edits to it are not picked up.
			List transformers = JSONUtil.fromJson(allTransformerSJson(), List.class);

			// 增加自定义的转换器
			List customList = FileCustomTransformerData.fileCustomTransformer();
			if (customList != null) {
				transformers.addAll(customList);
			}
			Collections.sort(transformers, new TransformerComboComparator());
			allTransformerSList = transformers;
		}
		return allTransformerSList;
	}

	public String findIEPSByTypeJson(String type) {
		// Delegates the search to findIEPSByTypeMap and only converts the map it finds to JSON.
		return JSONUtil.toJson(findIEPSByTypeMap(type));
	}

	public String findExampleByType(String type) {

		if (allExample == null) {
			allExample = new HashMap();
		}
		if (!allExample.containsKey(type)) {
			// Each miss extracts the bundled example directory into a fresh random temp directory,
			// so a type that never exists repeats the extraction on every call before the
			// exception below.
			File fileDir = new File(System.getProperty("java.io.tmpdir") + "/" + UUID.randomUUID().toString());
			try {
				// An IOException is ignored here, and the method goes on to list whatever was
				// extracted.
				FileUtils.extractResources("coreConfig/example", FileCoreDataAccess.class, fileDir, false);
			} catch (IOException e1) {
			}
			File[] files = fileDir.listFiles();
			for (File file : files) {
				if (file.isFile()) {
					// Each file holds a map of keys to objects with type and data fields, and each
					// data string is formatted by JavaFormatUtil according to its type. The result
					// is cached under the file name, so the type argument is matched against file
					// names: a file demo holding {"a":{"type":"t","data":"d"}} becomes
					// allExample["demo"] = JSON of {"a": format("t","d")}.
					Map<String, Map> map = JSONUtil.fromJsonToMap(FileReadUtil.readContent(file));
					Map result = new HashMap();
					Set<String> keys = map.keySet();
					for (String key : keys) {
						result.put(key,
								JavaFormatUtil.format((String) map.get(key).get("type"), (String) map.get(key).get("data")));
					}
					allExample.put(file.getName(), JSONUtil.toJson(result));

				}
			}
		}

		if (!allExample.containsKey(type)) {
			throw new RuntimeException("未找到该类型的Example：" + type);
		}

		return (String) allExample.get(type);
	}

	public Map findIEPSByTypeMap(String type) {
		List iepsList = allIEPSList();
		for (int i = 0; i < iepsList.size(); i++) {
			Map map = (Map) iepsList.get(i);
			// Type lookups ignore case and return the first match in file order.
			if (type.equalsIgnoreCase((String) map.get("type"))) {
				return map;
			}
		}
		return null;
	}

	public String findOEPSByTypeJson(String type) {
		return JSONUtil.toJson(findOEPSByTypeMap(type));
	}

	public Map findOEPSByTypeMap(String type) {
		List oepsList = allOEPSList();
		for (int i = 0; i < oepsList.size(); i++) {
			Map map = (Map) oepsList.get(i);
			if (type.equalsIgnoreCase((String) map.get("type"))) {
				return map;
			}
		}
		return null;
	}

	public String findTransformerByTypeJson(String type) {
		return JSONUtil.toJson(findTransformerByTypeMap(type));
	}

	public Map findTransformerByTypeMap(String type) {
		// Searches the merged and sorted list, so custom transformers are found here too.
		List transformersList = allTransformerSList();
		for (int i = 0; i < transformersList.size(); i++) {
			Map map = (Map) transformersList.get(i);
			if (type.equalsIgnoreCase((String) map.get("type"))) {
				return map;
			}
		}
		return null;
	}

	@Override
	public String findFunctionMenuJson() {
		if (allFunctionMenuJson == null) {
			allFunctionMenuJson = FileReadUtil.readFileWithCl("coreConfig/fixConfig/functionMenu.json");

		}
		return allFunctionMenuJson;
	}

	@Override
	public Map findFunctionMenuMap() {
		if (allFunctionMenuMap == null) {
			Map functionMenuMap = JSONUtil.fromJsonToMap(findFunctionMenuJson());

			// 按照index排序
			allFunctionMenuMap = new LinkedHashMap();
			// i is a position from 0 to size-1, and for each position the inner scan takes the
			// first entry whose index equals it. Entries without an index, with an index of size
			// or more, or sharing an index with an entry found earlier are dropped. For
			// {a:{index:1}, b:{index:0}} the result is b, then a.
			for (int i = 0; i < functionMenuMap.size(); i++) {
				Iterator it = functionMenuMap.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					Map menuContent = (Map) functionMenuMap.get(key);
					// The index value must have parsed as an Integer for this cast to succeed.
					if (menuContent.get("index") != null && i == (Integer) menuContent.get("index")) {
						allFunctionMenuMap.put(key, menuContent);
						break;
					}
				}
			}

		}
		return allFunctionMenuMap;
	}

	@Override
	public String findWsServiceAndMethodInfoJson() {
		if (WsServiceAndMethodInfoJson == null) {
			WsServiceAndMethodInfoJson = FileReadUtil.readFileWithCl("coreConfig/fixConfig/wsServiceAndMethodInfo.json");

		}
		return WsServiceAndMethodInfoJson;
	}

	@Override
	public List findWsServiceAndMethodInfoList() {
		if (WsServiceAndMethodInfoList == null) {
			WsServiceAndMethodInfoList = JSONUtil.fromJson(findWsServiceAndMethodInfoJson(), List.class);

		}
		return WsServiceAndMethodInfoList;
	}

	@Override
	public List findPdPropDescribe(String type) {
		// Not cached; type is appended to the resource path as given, and a failed read gives null
		// instead of an empty list.
		String json = FileReadUtil.readFileWithCl("coreConfig/publicDeployPropertiesDescribe/" + type);
		if (json != null) {
			return JSONUtil.fromJson(json, List.class);
		} else {
			return null;
		}
	}

	/*
	 * FTL模板库加载
	 */
	@Override
	public Map<String, String> findAllFTL() throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		// 释放文件
		File fileDir = new File(System.getProperty("java.io.tmpdir") + "/" + UUID.randomUUID().toString());
		FileUtils.extractResources("coreConfig/ftlConfig/", FileCoreDataAccess.class, fileDir, false);
		File[] files = fileDir.listFiles();
		String fileName = "";
		for (File file : files) {
			// Keeps only files ending in .ftl, keyed by full file name and read as UTF-8.
			if ((fileName = file.getName()).endsWith(FTL)) {
				map.put(fileName, FileUtils.readFileToString(file, "UTF-8"));
				log.info("Loading FTL [" + fileName + "]");
			}
		}
		// 增加自定义的转换器
		Map customMap = FileCustomTransformerData.fileCustomFtlConfig();
		// putAll runs last, so a custom template replaces a bundled one with the same file name.
		map.putAll(customMap);
		log.info("###  FTL 读取完成! ###");
		return map;
	}

	@Override
	public Map<String, String> findMuleFixInfo() {
		// These three fix-info maps are read and parsed anew on every call.
		return JSONUtil.fromJsonToMap(FileReadUtil.readFileWithCl("coreConfig/fixConfig/muleFixInfo.json"));
	}

	@Override
	public Map<String, String> findIntegrationFixInfo() {
		return JSONUtil.fromJsonToMap(FileReadUtil.readFileWithCl("coreConfig/fixConfig/integrationFixInfo.json"));
	}

	@Override
	public Map<String, String> findDefaultMessageProcessors() {
		return JSONUtil.fromJsonToMap(FileReadUtil.readFileWithCl("coreConfig/fixConfig/integration_ServiceDefaultMessageProcessors.json"));
	}

	@Override
	public ArrayList<Map> getSpringBean() {
		// Only the JSON text is cached; the list is parsed again on each call.
		if (allSpringBean == null) {
			allSpringBean = FileReadUtil.readFileWithCl("coreConfig/publicDeployPropertiesDescribe/SpringBean.json");
		}
		ArrayList<Map> list = (ArrayList<Map>) JSONUtil.fromJson(allSpringBean, List.class);
		return list;
	}

	@Override
	public ArrayList<Map> getConnector() {
		if (allConnector == null) {
			allConnector = FileReadUtil.readFileWithCl("coreConfig/publicDeployPropertiesDescribe/Connector.json");
		}
		ArrayList<Map> list = (ArrayList<Map>) JSONUtil.fromJson(allConnector, List.class);
		return list;
	}

	public String getSpecialTranformerJsMethodByName(String name) {
		// 如果已经获取过了就直接返回内存数据，否则在得到结果之后存入map，下次获取直接取出即可
		if (specialTransformer.containsKey(name)) {
			return specialTransformer.get(name);
		}
		String path = "specialTransformer/" + name;
		String data = FileReadUtil.readFileWithCl(path);
		// Null is not stored, so a name with no file is read again on the next call.
		if (data != null) {
			specialTransformer.put(name, data);
			return data;
		} else {
			return null;
		}
	}

	@Override
	public String findStandardProcessTemplateJson() {
		if (standardProcessTemplateJson == null) {
			standardProcessTemplateJson = FileReadUtil.readFileWithCl("coreConfig/standardDataTemplate/standardTemplate.json");

		}
		return standardProcessTemplateJson;
	}

	@Override
	public List<Map> getOneStandardTemplateById(String id) {
		String json = findStandardProcessTemplateJson();
		// Calling equals on the literal lets a null json reach the second test without an
		// exception.
		if (!"".equals(json) && json != null) {
			List<Map> list = JSONUtil.fromJson(json, List.class);
			if (list != null) {
				for (Map m : list) {
					if (id.equals(m.get("id"))) {
						// Each template's data field is itself a JSON string, and it is parsed
						// into the returned list; the first entry with a matching id wins.
						return JSONUtil.fromJson((String) m.get("data"), List.class);
					}
				}
			}
			return null;
		}
		return null;
	}

	@Override
	public Map getGGTranformerBySmallType(Object smalltype) {
		// The text is cached but parsed on every call. Matching uses equals on the parsed value,
		// so the argument must have the same type: a String "1" does not match a numeric 1.
		if (commonTransformerJson == null) {
			commonTransformerJson = FileReadUtil.readFileWithCl("coreConfig/commonTransformerConfig/commonTransformer.json");
		}
		List<Map> list = JSONUtil.fromJson(commonTransformerJson, List.class);
		for (Map m : list) {
			if (m.get("smallType").equals(smalltype)) {
				return m;
			}
		}
		return null;
	}

	@Override
	public List<Map> getSystemTimingTask() {
		if (systemTimingTask == null) {
			systemTimingTask = FileReadUtil.readFileWithCl("coreConfig/timingTask/TimingTask.json");
		}
		List<Map> list = (ArrayList<Map>) JSONUtil.fromJson(systemTimingTask, List.class);
		return list;
	}

	@Override
	public Map findOneTimingTaskJson(String id) {
		List<Map> list = getSystemTimingTask();
		for (Map m : list) {
			// Matches an entry when any of its values equals id, not only an id field; the first
			// such task in file order is returned.
			if (m.containsValue(id)) {
				return m;
			}
		}
		return null;
	}

	@Override
	public InputStream getSdInterfacesFtlFile(String name) {
		// The stream comes straight from the class loader, so it is null when the resource is
		// absent, and the caller must close it.
		InputStream is = FileReadUtil.class.getClassLoader().getResourceAsStream("coreConfig/SdInterfacesFtl/" + name);
		return is;
	}

	@Override
	public Map<String, String> getYigoFieldTypeMap() {
		if (yigoFieldTypeMap == null) {
			yigoFieldTypeMap = new HashMap<String, String>();
			// Copies the bundle into a HashMap on the first call; getBundle throws
			// MissingResourceException if the yigoFieldTypeMapping bundle is absent.
			ResourceBundle rb = ResourceBundle.getBundle("yigoFieldTypeMapping");
			for (String str : rb.keySet()) {
				yigoFieldTypeMap.put(str, rb.getString(str));
			}
		}
		return yigoFieldTypeMap;
	}

	@Override
	public Properties findSimpleDeployProp() {
		if (simpleDeployProps == null) {
			simpleDeployProps = new Properties();
			// Same copy-once pattern as getYigoFieldTypeMap, here into a Properties object.
			ResourceBundle rb = ResourceBundle.getBundle("coreConfig/properties/simpleConfig");
			for (String str : rb.keySet()) {
				simpleDeployProps.put(str, rb.getString(str));
			}
		}
		return simpleDeployProps;
	}

}
