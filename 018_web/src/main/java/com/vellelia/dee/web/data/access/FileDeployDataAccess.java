package com.vellelia.dee.web.data.access;

import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.WorkConfigFileWrite;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.springframework.stereotype.Component;

/**
 * The deploy model of the workspace, kept as JSON files under &lt;work&gt;/dee_Config in the layout
 * DeeDeployWork creates:
 * deployConfig/Interfaces/&lt;interface text&gt;/{Interface.json, Services.json,
 * &lt;service text&gt;_MessageProcessor.json} (the processors of a service by flow mode: normal,
 * exception, response), deployConfig/BaseConfig/&lt;type&gt;.json (the public configs: lists of
 * entries with an id), deployConfig/SDInterfaces (simple-deploy records), userinfo/{operator,role}.json
 * (maps by id). An empty or missing file reads as an empty list or map. Interfaces and services are
 * looked up by id wherever a parameter says "interfaceName" or "serviceName", as the callers pass
 * ids there; the "...ByInterfaceName" methods take the interface's text and a list to find it in.
 */
@Component
@SuppressWarnings({ "rawtypes", "unchecked" })
public class FileDeployDataAccess implements IDeployDataAccess {

    protected final static Log logger = LogFactory.getLog(FileDeployDataAccess.class);

    private static final String NORMAL = "normal";

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    /** shared by every instance, as the runtime fills it once and the controllers read it */
    private static final Map cacheConfig = Collections.synchronizedMap(new HashMap());

    public FileDeployDataAccess() {
    }

    /* ------------------------------------------------------------ files */

    private static String configRoot() {
        return DeeDeployWork.getInstance().getWorkDir() + "/" + DeployConstant.MAIN_CONFIG_FOLDER_NAME;
    }

    private static File deployFile(String folder, String name) {
        return new File(configRoot() + "/" + DeployConstant.DEPLOY_MAIN_CONFIG_FOLDER_NAME + "/" + folder + "/" + name);
    }

    private static File interfacesFolder() {
        return deployFile(DeployConstant.STORE_INTERFACE_FOLDERNAME, "");
    }

    private static File baseFile(String name) {
        return deployFile(DeployConstant.STORE_BASE_CONFIG_FOLDERNAME, name);
    }

    private static String read(File f) {
        try {
            return f.isFile() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String readClasspath(String path) {
        try (InputStream in = FileDeployDataAccess.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static List readList(File f) {
        List list = JSONUtil.fromJson(read(f), List.class);
        return list == null ? new ArrayList() : list;
    }

    private static Map readMap(File f) {
        Map map = JSONUtil.fromJson(read(f), Map.class);
        return map == null ? new LinkedHashMap() : map;
    }

    private static void write(File f, Object data) {
        if (!WorkConfigFileWrite.writeToFileOW(f, JavaFormatJson.formatJson(JSONUtil.toJson(data)))) {
            throw new RuntimeException("写入文件出错:" + f);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isEmpty(Object o) {
        return o == null || "".equals(o.toString());
    }

    private static Map byKey(List list, String key, Object value) {
        if (list != null && value != null) {
            for (Object o : list) {
                if (o instanceof Map && value.equals(((Map) o).get(key))) {
                    return (Map) o;
                }
            }
        }
        return null;
    }

    private static int indexById(List list, Object id) {
        for (int i = 0; i < list.size(); i++) {
            if (id != null && id.equals(((Map) list.get(i)).get("id"))) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the entry in place of the one with its id, or appends it with a new id. */
    private static Map upsert(List list, Map entry) {
        if (isEmpty(entry.get("id"))) {
            entry.put("id", newId());
        }
        int i = indexById(list, entry.get("id"));
        if (i < 0) {
            list.add(entry);
        } else {
            list.set(i, entry);
        }
        return entry;
    }

    /* ------------------------------------------------------------ interfaces */

    /** The id of the interface with the given text, in the list given (or all interfaces). */
    private String idOf(List arrs, String interfaceName) {
        Map m = findIntercaceByName(arrs, interfaceName);
        return m == null ? null : (String) m.get("id");
    }

    private File interfaceFolderById(String interfaceId) {
        Map m = findIntercaceById(interfaceId);
        return m == null ? null : new File(interfacesFolder(), (String) m.get("text"));
    }

    @Override
    public Map getCacheConfig() {
        return cacheConfig;
    }

    @Override
    public void updateCacheConfig(String cacheName, List cacheList) {
        cacheConfig.put(cacheName, cacheList);
    }

    @Override
    public String findAllInterfaceJson() {
        return JSONUtil.toJson(findAllInterfaceList());
    }

    @Override
    public List findAllInterfaceList() {
        List list = new ArrayList();
        File[] folders = interfacesFolder().listFiles();
        if (folders != null) {
            for (File folder : folders) {
                File f = new File(folder, DeployConstant.STORE_INTERFACE_FILENAME);
                if (folder.isDirectory() && f.isFile()) {
                    list.add(readMap(f));
                }
            }
        }
        return list;
    }

    @Override
    public Map findIntercaceById(String interfaceId) {
        return byKey(findAllInterfaceList(), "id", interfaceId);
    }

    @Override
    public Map findIntercaceById(List arrs, String interfaceId) {
        return byKey(arrs == null ? findAllInterfaceList() : arrs, "id", interfaceId);
    }

    @Override
    public Map findIntercaceByName(List arrs, String interfaceName) {
        return byKey(arrs == null ? findAllInterfaceList() : arrs, "text", interfaceName);
    }

    /**
     * Saves the interface record in its folder; a new one gets an id, and a new text renames the
     * folder with all its services.
     */
    @Override
    public Map saveOrUpdateInterface(Map interfaceMap) {
        String text = (String) interfaceMap.get("text");
        if (isEmpty(text)) {
            throw new RuntimeException("接口名称不能为空");
        }
        Map same = findIntercaceByName(null, text);
        Map old = isEmpty(interfaceMap.get("id")) ? null : findIntercaceById((String) interfaceMap.get("id"));
        if (same != null && (old == null || !same.get("id").equals(old.get("id")))) {
            throw new RuntimeException("接口名称[" + text + "]已存在");
        }
        File folder = new File(interfacesFolder(), text);
        if (old == null) {
            if (isEmpty(interfaceMap.get("id"))) {
                interfaceMap.put("id", newId());
            }
        } else if (!text.equals(old.get("text"))) {
            new File(interfacesFolder(), (String) old.get("text")).renameTo(folder);
        }
        write(new File(folder, DeployConstant.STORE_INTERFACE_FILENAME), interfaceMap);
        return interfaceMap;
    }

    @Override
    public Map saveOrUpdateInterface(String interfaceMap) {
        return saveOrUpdateInterface(JSONUtil.fromJsonToMap(interfaceMap));
    }

    @Override
    public Map deleteInterface(String interfaceId) {
        Map m = findIntercaceById(interfaceId);
        if (m != null) {
            FileUtils.deleteTree(new File(interfacesFolder(), (String) m.get("text")));
        }
        return m;
    }

    @Override
    public String findInterfaceFloderPath(String interfaceId) {
        File f = interfaceFolderById(interfaceId);
        return f == null ? null : f.getPath();
    }

    @Override
    public int findAllInterfaceSize() {
        return findAllInterfaceList().size();
    }

    /* ------------------------------------------------------------ services */

    @Override
    public String findAllServiceJson(String interfaceId) {
        return JSONUtil.toJson(findAllServiceList(interfaceId));
    }

    @Override
    public List findAllServiceList(String interfaceId) {
        File folder = interfaceFolderById(interfaceId);
        return folder == null ? new ArrayList() : readList(new File(folder, DeployConstant.STORE_SERVICE_FILENAME));
    }

    /** The services of the interface with the given name (text). */
    @Override
    public List findAllServiceListByInterfaceName(String interfaceName) {
        return readList(new File(new File(interfacesFolder(), interfaceName), DeployConstant.STORE_SERVICE_FILENAME));
    }

    @Override
    public Map findServiceMapByInterfaceId(String interfaceId, String serviceId) {
        return byKey(findAllServiceList(interfaceId), "id", serviceId);
    }

    @Override
    public String findServiceJsonByInterfaceId(String interfaceId, String serviceId) {
        return JSONUtil.toJson(findServiceMapByInterfaceId(interfaceId, serviceId));
    }

    /** A service by its id, in the interface with the given text. */
    @Override
    public Map findServiceMap(String interfaceName, String serviceId) {
        return byKey(findAllServiceListByInterfaceName(interfaceName), "id", serviceId);
    }

    @Override
    public Map findServiceMapByInterfaceName(List arrs, String interfaceName, String serviceId) {
        return byKey(findAllServiceListByInterfaceName(interfaceName), "id", serviceId);
    }

    @Override
    public String findServiceJson(String interfaceName, String serviceId) {
        return JSONUtil.toJson(findServiceMap(interfaceName, serviceId));
    }

    /** Looks the service up by the interface's and its own text. */
    @Override
    public Map findServiceMapByInterAndServiceName(String interfaceName, String serviceName) {
        return byKey(findAllServiceListByInterfaceName(interfaceName), "text", serviceName);
    }

    @Override
    public Map saveOrUpdateService(String interfaceId, Map serviceMap, Map defaultProcessors) {
        List list = findAllServiceList(interfaceId);
        int i = indexById(list, serviceMap.get("id"));
        if (i < 0) {
            list.add(serviceMap);
        } else {
            list.set(i, serviceMap);
        }
        saveOrUpdateServices(interfaceId, list, defaultProcessors);
        return serviceMap;
    }

    @Override
    public Map saveOrUpdateService(String interfaceId, String serviceJson, Map defaultProcessors) {
        return saveOrUpdateService(interfaceId, JSONUtil.fromJsonToMap(serviceJson), defaultProcessors);
    }

    @Override
    public Map saveOrUpdateServiceByInterfaceName(List arrs, String interfaceName, Map serviceMap, Map defaultProcessors) {
        return saveOrUpdateService(idOf(arrs, interfaceName), serviceMap, defaultProcessors);
    }

    /**
     * Saves the services of one interface: the list given is the whole of them, so a service left
     * out is removed with its processors. A new service gets an id and a processor file holding
     * the default processors given; a renamed one keeps its processors under the new name.
     * Returns the services as saved.
     */
    @Override
    public List saveOrUpdateServices(String interfaceId, List serviceList, Map defaultProcessors) {
        File folder = interfaceFolderById(interfaceId);
        if (folder == null) {
            throw new RuntimeException("接口不存在:" + interfaceId);
        }
        File servicesFile = new File(folder, DeployConstant.STORE_SERVICE_FILENAME);
        List old = readList(servicesFile);
        List saved = new ArrayList();
        for (Object o : serviceList) {
            Map service = (Map) o;
            if (byKey(saved, "text", service.get("text")) != null) {
                throw new RuntimeException("服务名称[" + service.get("text") + "]已存在");
            }
            Map before = byKey(old, "id", service.get("id"));
            service.put("parentId", interfaceId);
            upsert(saved, service);
            File mpFile = mpFile(folder, service);
            if (before != null) {
                old.remove(before);
                if (!before.get("text").equals(service.get("text"))) {
                    mpFile(folder, before).renameTo(mpFile);
                }
            }
            if (!mpFile.exists()) {
                Map processors = defaultProcessors == null ? new LinkedHashMap()
                        : JSONUtil.fromJsonToMap(JSONUtil.toJson(defaultProcessors));
                for (Object mode : processors.values()) {
                    if (mode instanceof List) {
                        for (Object mp : (List) mode) {
                            ((Map) mp).put("id", newId());
                            ((Map) mp).put("parentId", service.get("id"));
                        }
                    }
                }
                write(mpFile, processors);
            }
        }
        for (Object removed : old) {
            mpFile(folder, (Map) removed).delete();
        }
        write(servicesFile, saved);
        return serviceList;
    }

    private static File mpFile(File interfaceFolder, Map service) {
        return new File(interfaceFolder, service.get("text") + "_" + DeployConstant.STORE_MESSAGE_PROCESSOR_FILENAME);
    }

    @Override
    public List saveOrUpdateServices(String interfaceId, String serviceJson, Map defaultProcessors) {
        return saveOrUpdateServices(interfaceId, JSONUtil.fromJson(serviceJson, List.class), defaultProcessors);
    }

    @Override
    public List saveOrUpdateServicesByInterfaceName(List arrs, String interfaceName, List serviceList, Map defaultProcessors) {
        return saveOrUpdateServices(idOf(arrs, interfaceName), serviceList, defaultProcessors);
    }

    @Override
    public Map deleteService(String interfaceId, String serviceId) {
        File folder = interfaceFolderById(interfaceId);
        if (folder == null) {
            return null;
        }
        File servicesFile = new File(folder, DeployConstant.STORE_SERVICE_FILENAME);
        List services = readList(servicesFile);
        Map service = byKey(services, "id", serviceId);
        if (service == null) {
            return null;
        }
        services.remove(service);
        write(servicesFile, services);
        new File(folder, service.get("text") + "_" + DeployConstant.STORE_MESSAGE_PROCESSOR_FILENAME).delete();
        return service;
    }

    @Override
    public Map deleteServiceByInterfaceName(List arrs, String interfaceName, String serviceId) {
        return deleteService(idOf(arrs, interfaceName), serviceId);
    }

    @Override
    public String findServiceFilePath(String interfaceId, String serviceId) {
        File folder = interfaceFolderById(interfaceId);
        Map service = findServiceMapByInterfaceId(interfaceId, serviceId);
        if (folder == null || service == null) {
            return null;
        }
        return new File(folder, service.get("text") + "_" + DeployConstant.STORE_MESSAGE_PROCESSOR_FILENAME).getPath();
    }

    @Override
    public int findAllServiceSize(List arrs, String interfaceName) {
        return findAllServiceListByInterfaceName(interfaceName).size();
    }

    @Override
    public int findAllServiceSize() {
        return findAllServiceSizeByInterfaceName(findAllInterfaceList());
    }

    @Override
    public int findAllServiceSizeByInterfaceName(List arrs) {
        int n = 0;
        for (Object i : arrs) {
            n += findAllServiceListByInterfaceName((String) ((Map) i).get("text")).size();
        }
        return n;
    }

    /* ------------------------------------------------------------ message processors */

    @Override
    public Map findServiceMessageProcessor(String interfaceId, String serviceId) {
        String path = findServiceFilePath(interfaceId, serviceId);
        return path == null ? null : readMap(new File(path));
    }

    @Override
    public Map findServiceMessageProcessorByInterfaceName(List arrs, String interfaceName, String serviceId) {
        return findServiceMessageProcessor(idOf(arrs, interfaceName), serviceId);
    }

    @Override
    public Map findAllMessageProcessorMap(String interfaceId, String serviceId) {
        return findServiceMessageProcessor(interfaceId, serviceId);
    }

    @Override
    public Map findAllMessageProcessorMapByInterfaceName(List arrs, String interfaceName, String serviceId) {
        return findServiceMessageProcessor(idOf(arrs, interfaceName), serviceId);
    }

    /** The processors of one flow mode of a service; an empty list when it has none. */
    @Override
    public List findMessageProcessorList(String interfaceId, String serviceId, String flowMode) {
        Map all = findServiceMessageProcessor(interfaceId, serviceId);
        List list = all == null ? null : (List) all.get(flowMode);
        return list == null ? new ArrayList() : list;
    }

    @Override
    public List findMessageProcessorListByInterfaceName(List arrs, String interfaceName, String serviceId, String flowMode) {
        return findMessageProcessorList(idOf(arrs, interfaceName), serviceId, flowMode);
    }

    /** The processors of the given flow mode of every service of the interface. */
    @Override
    public List findMessageProcessor(String interfaceId, String flowMode) {
        List result = new ArrayList();
        for (Object s : findAllServiceList(interfaceId)) {
            for (Object mp : findMessageProcessorList(interfaceId, (String) ((Map) s).get("id"), flowMode)) {
                ((Map) mp).put("parentId", ((Map) s).get("id"));
                result.add(mp);
            }
        }
        return result;
    }

    @Override
    public List findMessageProcessorByInterfaceName(List arrs, String interfaceName, String flowMode) {
        return findMessageProcessor(idOf(arrs, interfaceName), flowMode);
    }

    @Override
    public String findMessageProcessorJson(String interfaceId, String serviceId, String flowMode) {
        return JSONUtil.toJson(findMessageProcessorList(interfaceId, serviceId, flowMode));
    }

    @Override
    public String findMessageProcessorJSON(String interfaceId, String serviceId, String flowMode) {
        return findMessageProcessorJson(interfaceId, serviceId, flowMode);
    }

    /** A processor of the service by its id, in whichever flow mode it stands. */
    @Override
    public Map findMessageProcessorMap(String interfaceId, String serviceId, String processorId) {
        Map all = findServiceMessageProcessor(interfaceId, serviceId);
        if (all != null) {
            for (Object mode : all.values()) {
                Map m = mode instanceof List ? byKey((List) mode, "id", processorId) : null;
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Adds the processor to the flow mode, after the processor its "upNode" names (last when it
     * names none), or sets its values on the processor with its id. Returns it as saved.
     */
    @Override
    public Map saveOrUpdateMessageProcessor(String interfaceId, String serviceId, Map processor, String flowMode) {
        String path = findServiceFilePath(interfaceId, serviceId);
        if (path == null) {
            throw new RuntimeException("服务不存在:" + serviceId);
        }
        Map all = readMap(new File(path));
        List list = all.get(flowMode) instanceof List ? (List) all.get(flowMode) : new ArrayList();
        Object upNode = processor.remove("upNode");
        processor.put("parentId", serviceId);
        int i = indexById(list, processor.get("id"));
        if (i >= 0) {
            ((Map) list.get(i)).putAll(processor);
            processor = (Map) list.get(i);
        } else {
            if (isEmpty(processor.get("id"))) {
                processor.put("id", newId());
            }
            int after = indexById(list, upNode);
            list.add(after < 0 ? list.size() : after + 1, processor);
        }
        all.put(flowMode, list);
        write(new File(path), all);
        return processor;
    }

    @Override
    public Map saveOrUpdateMessageProcessorList(String interfaceId, String serviceId, Map processors, String flowMode) {
        String path = findServiceFilePath(interfaceId, serviceId);
        Map all = readMap(new File(path));
        all.put(flowMode, processors.get(flowMode));
        write(new File(path), all);
        return all;
    }

    @Override
    public Map saveOrUpdateMessageProcessorList(String interfaceId, String serviceId, Map processors) {
        write(new File(findServiceFilePath(interfaceId, serviceId)), processors);
        return processors;
    }

    @Override
    public Map saveOrUpdateMessageProcessorByInterfaceName(List arrs, String interfaceName, String serviceId,
            Map processor, String flowMode) {
        return saveOrUpdateMessageProcessor(idOf(arrs, interfaceName), serviceId, processor, flowMode);
    }

    @Override
    public boolean saveOrUpdateMessageProcessor(String interfaceId, String serviceId) {
        return findServiceFilePath(interfaceId, serviceId) != null;
    }

    /** Sets the properties given on one processor of the flow mode. */
    @Override
    public Map saveOrUpdateMPProperty(String interfaceId, String serviceId, String processorId, Map propertyMap,
            String flowMode) {
        String path = findServiceFilePath(interfaceId, serviceId);
        Map all = readMap(new File(path));
        Map mp = all.get(flowMode) instanceof List ? byKey((List) all.get(flowMode), "id", processorId) : null;
        if (mp == null) {
            throw new RuntimeException("节点不存在:" + processorId);
        }
        mp.putAll(propertyMap);
        write(new File(path), all);
        return mp;
    }

    @Override
    public Map deleteMessageProcessor(String interfaceId, String serviceId, String processorId) {
        String path = findServiceFilePath(interfaceId, serviceId);
        Map all = path == null ? null : readMap(new File(path));
        if (all != null) {
            for (Object mode : all.values()) {
                Map m = mode instanceof List ? byKey((List) mode, "id", processorId) : null;
                if (m != null) {
                    ((List) mode).remove(m);
                    write(new File(path), all);
                    return m;
                }
            }
        }
        return null;
    }

    /* ------------------------------------------------------------ inbound types */

    private String inboundType(String interfaceId, String serviceId) {
        List normal = findMessageProcessorList(interfaceId, serviceId, NORMAL);
        if (normal.isEmpty() || !"inbound".equals(((Map) normal.get(0)).get("bigType"))) {
            return null;
        }
        return (String) ((Map) normal.get(0)).get("smallType");
    }

    @Override
    public List getServiceListByInboudType(String interfaceId, String inBoundType, String operator) {
        List result = new ArrayList();
        for (Object s : findAllServiceList(interfaceId)) {
            if (inBoundType.equalsIgnoreCase(inboundType(interfaceId, (String) ((Map) s).get("id")))) {
                result.add(s);
            }
        }
        return result;
    }

    @Override
    public List getInterfaceListByInboudTypeByInterfaceName(List arrs, String inBoundType, String operator) {
        List result = new ArrayList();
        for (Object i : arrs == null ? findAllInterfaceList() : arrs) {
            if (!getServiceListByInboudType((String) ((Map) i).get("id"), inBoundType, operator).isEmpty()) {
                result.add(i);
            }
        }
        return result;
    }

    @Override
    public List getInterfaceListByInboudType(String inBoundType, String operator) {
        return getInterfaceListByInboudTypeByInterfaceName(null, inBoundType, operator);
    }

    /* ------------------------------------------------------------ public configs (BaseConfig) */

    /** The entries of a BaseConfig file; a name with a folder reads from the classpath. */
    @Override
    public List findPublicDeployList(String fileName) {
        if (fileName.contains("/")) {
            List list = JSONUtil.fromJson(readClasspath(fileName), List.class);
            return list == null ? new ArrayList() : list;
        }
        return readList(baseFile(fileName));
    }

    @Override
    public String findPublicDeployJSON(String fileName) {
        return JSONUtil.toJson(findPublicDeployList(fileName));
    }

    @Override
    public List findAllPublicDeployList(String fileName) {
        return findPublicDeployList(fileName);
    }

    @Override
    public Map findPublicDeployMapWithoutConvertBDParameter(String fileName, String id) {
        return byKey(findPublicDeployList(fileName), "id", id);
    }

    /** The entry with its ${key} references to global sources replaced by their values. */
    @Override
    public Map findAllPublicDeployMap(String fileName, String id) {
        Map m = findPublicDeployMapWithoutConvertBDParameter(fileName, id);
        if (m == null) {
            return null;
        }
        Map converted = new LinkedHashMap();
        for (Object e : m.entrySet()) {
            Object v = ((Map.Entry) e).getValue();
            converted.put(((Map.Entry) e).getKey(), v instanceof String ? convertGlobalSource((String) v) : v);
        }
        return converted;
    }

    @Override
    public Map findPublicDeployMap(String id, String fileName) {
        return findAllPublicDeployMap(fileName, id);
    }

    /** Saves the entry in the BaseConfig file its "bigType" names. */
    @Override
    public Map saveOrUpdatePublicDeploy(Map publicDeployObj) {
        String fileName = (String) publicDeployObj.get("bigType");
        if (isEmpty(fileName)) {
            throw new RuntimeException("未指定公共配置类型");
        }
        if (!fileName.endsWith(".json")) {
            fileName += ".json";
        }
        if (isExistNamePd(publicDeployObj) > 0) {
            throw new RuntimeException("名称[" + publicDeployObj.get("text") + "]已存在");
        }
        List list = findPublicDeployList(fileName);
        upsert(list, publicDeployObj);
        write(baseFile(fileName), list);
        return publicDeployObj;
    }

    @Override
    public Map deletePublicDeploy(String id, String fileName) {
        List list = findPublicDeployList(fileName);
        Map m = byKey(list, "id", id);
        if (m != null) {
            list.remove(m);
            write(baseFile(fileName), list);
        }
        return m;
    }

    @Override
    public String findAllPublicDeployJson() {
        return JSONUtil.toJson(findAllPublicDeployList());
    }

    @Override
    public List findAllPublicDeployList() {
        List all = new ArrayList();
        File[] files = baseFile("").listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.equals(baseFile(DeployConstant.PUBLICDEPLOY_SYSTEMCONFIG))) {
                    all.addAll(readList(f));
                }
            }
        }
        return all;
    }

    /** The number of other entries of the same file that bear the entry's text. */
    @Override
    public int isExistNamePd(Map publicDeployObj) {
        String fileName = (String) publicDeployObj.get("bigType");
        int n = 0;
        for (Object o : findPublicDeployList(fileName.endsWith(".json") ? fileName : fileName + ".json")) {
            Map m = (Map) o;
            if (m.get("text") != null && m.get("text").equals(publicDeployObj.get("text"))
                    && !m.get("id").equals(publicDeployObj.get("id"))) {
                n++;
            }
        }
        return n;
    }

    /* ------------------------------------------------------------ global sources */

    private String convertGlobalSource(String value) {
        Matcher m = PLACEHOLDER.matcher(value);
        if (!m.find()) {
            return value;
        }
        List sources = findGlobalSourceList();
        StringBuffer sb = new StringBuffer();
        m.reset();
        while (m.find()) {
            Map gs = byKey(sources, "key", m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(gs == null ? m.group() : String.valueOf(gs.get("value"))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String getGlobalSourceValue(String gsname) throws Exception {
        return gsname == null ? null : convertGlobalSource(gsname);
    }

    @Override
    public List saveOrUpdateGlobalSource(List srcObjList) {
        write(baseFile(DeployConstant.PublicDeploy_GLOBALSOURCE), srcObjList);
        return srcObjList;
    }

    @Override
    public List saveOrUpdateGlobalSource(String srcJsonStr) {
        return saveOrUpdateGlobalSource(JSONUtil.fromJson(srcJsonStr, List.class));
    }

    @Override
    public String findGlobalSourceJson() {
        return JSONUtil.toJson(findGlobalSourceList());
    }

    @Override
    public List findGlobalSourceList() {
        return findPublicDeployList(DeployConstant.PublicDeploy_GLOBALSOURCE);
    }

    /* ------------------------------------------------------------ mappings, file imports */

    /**
     * Saves a web service mapping, known by its "key": a new one (isAdd, the console's parameter)
     * must bring a key not yet used; otherwise it takes the place of the one with its key.
     */
    @Override
    public List saveOrUpdateWSAMapping(String mappingJson, boolean isAdd) {
        Map mapping = JSONUtil.fromJsonToMap(mappingJson);
        List list = findWebServiceMappingList();
        Map old = byKey(list, "key", mapping.get("key"));
        if (old != null && isAdd) {
            throw new RuntimeException("映射[" + mapping.get("key") + "]已存在");
        }
        if (old == null) {
            mapping.put("id", isEmpty(mapping.get("id")) ? newId() : mapping.get("id"));
            list.add(mapping);
        } else {
            list.set(list.indexOf(old), mapping);
        }
        return saveOrUpdateWSAMapping(list);
    }

    @Override
    public boolean deleteWSAMapping(String key) {
        List list = findWebServiceMappingList();
        boolean found = list.removeIf(m -> key != null && key.equals(((Map) m).get("key")));
        saveOrUpdateWSAMapping(list);
        return found;
    }

    @Override
    public List saveOrUpdateWSAMapping(List mappingIpList) {
        write(baseFile(DeployConstant.PublicDeploy_WEBSERVICEACTIONMAPPING), mappingIpList);
        cacheConfig.put("webServiceMappingConfig", mappingIpList);
        return mappingIpList;
    }

    @Override
    public List findWebServiceMappingList() {
        return findPublicDeployList(DeployConstant.PublicDeploy_WEBSERVICEACTIONMAPPING);
    }

    @Override
    public String findWebServiceMappingJson() {
        return JSONUtil.toJson(findWebServiceMappingList());
    }

    @Override
    public Map saveOrUpdateServletActionMapping(Map servletInfoMap) {
        List list = findPublicDeployList(DeployConstant.PUBLICDEPLOY_SERVLETACTIONMAPPING);
        upsert(list, servletInfoMap);
        write(baseFile(DeployConstant.PUBLICDEPLOY_SERVLETACTIONMAPPING), list);
        cacheConfig.put("servletMappingConfig", list);
        return servletInfoMap;
    }

    @Override
    public List AddVMPathToServletActionMappingList() {
        return findPublicDeployList(DeployConstant.PUBLICDEPLOY_SERVLETACTIONMAPPING);
    }

    @Override
    public Map saveOrUpdateVmFileImport(Map vmFileImportInfo) {
        List list = getVmFileImportList();
        upsert(list, vmFileImportInfo);
        write(baseFile(DeployConstant.PublicDeploy_VMFILEIMPORT), list);
        return vmFileImportInfo;
    }

    @Override
    public List<Map> getVmFileImportList() {
        return findPublicDeployList(DeployConstant.PublicDeploy_VMFILEIMPORT);
    }

    @Override
    public List saveOrUpdateDownloadSource(String downloadSourceJsonStr) {
        List list = JSONUtil.fromJson(downloadSourceJsonStr, List.class);
        write(baseFile(DeployConstant.PublicDeploy_DOWNLOADSOURCE), list);
        return list;
    }

    /**
     * Which BaseConfig files and warning settings refer to the interface (or, with a service id, to
     * that service): the result maps the file name (or "WarningInfo") to true or false.
     */
    @Override
    public Map<String, Boolean> isBeCited(String interfaceId, String serviceId) {
        Map<String, Boolean> result = new HashMap<>();
        Map i = findIntercaceById(interfaceId);
        String text = i == null ? null : (String) i.get("text");
        String[] files = { DeployConstant.PublicDeploy_WEBSERVICEACTIONMAPPING,
                DeployConstant.PUBLICDEPLOY_SERVLETACTIONMAPPING, DeployConstant.PublicDeploy_VMFILEIMPORT,
                DeployConstant.PublicDeploy_TIMINGTASK };
        for (String f : files) {
            result.put(f, cites(findPublicDeployList(f), interfaceId, text, serviceId));
        }
        Map warning = (Map) getSystemConfigMap().get("warningInfo");
        boolean cited = false;
        if (warning != null) {
            for (Object l : warning.values()) {
                cited |= l instanceof List && cites((List) l, interfaceId, text, serviceId);
            }
        }
        result.put("WarningInfo", cited);
        return result;
    }

    private static boolean cites(List entries, String interfaceId, String interfaceText, String serviceId) {
        for (Object o : entries) {
            Map m = (Map) o;
            boolean i = interfaceId.equals(m.get("interfaces")) || interfaceId.equals(m.get("interfaceId"))
                    || (interfaceText != null && interfaceText.equals(m.get("interfaceName")));
            boolean s = serviceId == null || serviceId.equals(m.get("services")) || serviceId.equals(m.get("service"))
                    || serviceId.equals(m.get("serviceId"));
            if (i && s) {
                return true;
            }
        }
        return false;
    }

    /* ------------------------------------------------------------ built XML (configs/) */

    /** The names of the interface folders built under dee_Config/configs. */
    @Override
    public List findAllInterfaceXML() {
        List names = new ArrayList();
        File[] folders = new File(configRoot() + "/" + DeployConstant.GENERATE_MULE_CONFIG_FOLDER_NAME).listFiles();
        if (folders != null) {
            for (File f : folders) {
                if (f.isDirectory()) {
                    names.add(f.getName());
                }
            }
        }
        return names;
    }

    /** Deletes the built folders of the interfaces named (texts, or maps with a "text"). */
    @Override
    public boolean deleteBuildXml(List arrs) {
        boolean ok = true;
        for (Object o : arrs) {
            String name = o instanceof Map ? (String) ((Map) o).get("text") : String.valueOf(o);
            ok &= FileUtils.deleteTree(new File(configRoot() + "/" + DeployConstant.GENERATE_MULE_CONFIG_FOLDER_NAME, name));
        }
        return ok;
    }

    /* ------------------------------------------------------------ copies, sync */

    /**
     * Copies an interface: interfaceMap is the copy's record, with the id of the interface copied
     * and, in "services", the services to copy ({id of the service copied, text of the copy}); all
     * of them when it names none. The copies get new ids.
     */
    @Override
    public boolean copyInterface(Map<String, String> serviceFlag, Map<String, String> interfaceMap, Map filtMap) {
        String sourceId = interfaceMap.get("id");
        Map target = new LinkedHashMap(interfaceMap);
        target.remove("id");
        target.remove("services");
        String newId = (String) saveOrUpdateInterface(target).get("id");
        List services = JSONUtil.fromJson(interfaceMap.get("services"), List.class);
        for (Object s : services == null || services.isEmpty() ? findAllServiceList(sourceId) : services) {
            Map service = (Map) s;
            copyService(newId, sourceId, (String) service.get("id"), "", (String) target.get("text"),
                    (String) service.get("text"), service);
        }
        return true;
    }

    /**
     * Copies a service (serviceMap, without its id and under its new text) with its processors
     * into the target interface; the processors get new ids and, when given, a text prefix.
     */
    @Override
    public boolean copyService(String targetInterfaceId, String sourceInterfaceId, String sourceServiceId,
            String prefix, String targetInterfaceName, String targetServiceName, Map serviceMap) {
        Map processors = JSONUtil.fromJsonToMap(JSONUtil.toJson(findServiceMessageProcessor(sourceInterfaceId, sourceServiceId)));
        Map service = new LinkedHashMap(serviceMap);
        service.remove("id");
        service.remove("old_text");
        service.put("text", targetServiceName);
        saveOrUpdateService(targetInterfaceId, service, null);
        for (Object mode : processors.values()) {
            if (mode instanceof List) {
                for (Object mp : (List) mode) {
                    ((Map) mp).put("id", newId());
                    ((Map) mp).put("parentId", service.get("id"));
                    if (!isEmpty(prefix) && ((Map) mp).get("text") != null) {
                        ((Map) mp).put("text", prefix + ((Map) mp).get("text"));
                    }
                }
            }
        }
        saveOrUpdateMessageProcessorList(targetInterfaceId, (String) service.get("id"), processors);
        return true;
    }

    @Override
    public boolean synService(String coreServerIp, String coreServerPort, Map synTarData, Map filMap) {
        throw new UnsupportedOperationException("synService");
    }

    @Override
    public String findSynchComboboxJson() {
        return readClasspath(DeployConstant.CORE_SYNCHCOMBOBOX);
    }

    @Override
    public String findSynchGrid(String sysName, ICoreDataAccess coreDataAccess, IDeployDataAccess deployDataAccess) {
        throw new UnsupportedOperationException("findSynchGrid");
    }

    /* ------------------------------------------------------------ operators, roles, permissions */

    private static File userFile(String type) {
        return new File(configRoot() + "/" + DeployConstant.STORE_PERMISSION_FOLDER + "/" + type + ".json");
    }

    @Override
    public String findOperatorJson() {
        return JSONUtil.toJson(findOperatorMap());
    }

    @Override
    public String findRoleJson() {
        return JSONUtil.toJson(findRoleMap());
    }

    @Override
    public Map findOperatorMap() {
        return readMap(userFile("operator"));
    }

    @Override
    public Map findRoleMap() {
        return readMap(userFile("role"));
    }

    /** Saves an operator or a role ("operator"/"role") under its id; a new one gets an id. */
    @Override
    public void saveOrUpdatePermission(Map permissionOptions, String type) {
        Map all = readMap(userFile(type));
        if ("operator".equals(type)) {
            for (Object o : all.values()) {
                Map m = (Map) o;
                if (m.get("loginname") != null && m.get("loginname").equals(permissionOptions.get("loginname"))
                        && !m.get("id").equals(permissionOptions.get("id"))) {
                    throw new RuntimeException("用户名[" + m.get("loginname") + "]已存在");
                }
            }
        }
        if (isEmpty(permissionOptions.get("id"))) {
            permissionOptions.put("id", newId());
        }
        all.put(permissionOptions.get("id"), permissionOptions);
        write(userFile(type), all);
    }

    @Override
    public Map deletePermission(String id, String type) {
        Map all = readMap(userFile(type));
        Map removed = (Map) all.remove(id);
        write(userFile(type), all);
        return removed;
    }

    @Override
    public String alterOperatorPassword(String operatorId, String oldPass, String newPassword) {
        Map all = findOperatorMap();
        Map operator = (Map) all.get(operatorId);
        if (operator == null) {
            return "用户不存在";
        }
        if (oldPass == null || !oldPass.equals(operator.get("password"))) {
            return "原密码错误";
        }
        operator.put("password", newPassword);
        write(userFile("operator"), all);
        return "success";
    }

    private static File permissionSettingsFile() {
        return baseFile(DeployConstant.PUBLICDEPLOY_PERMISSIONSETTING);
    }

    @Override
    public String findPermissionSettings() {
        return JSONUtil.toJson(readList(permissionSettingsFile()));
    }

    @Override
    public void savePermissionSettings(List permissionSettingList) {
        write(permissionSettingsFile(), permissionSettingList);
        cacheConfig.put("permissionSettingsConfig", permissionSettingList);
    }

    /** Sets one key's setting ({key, allow}), adding it when the key is new. */
    @Override
    public void updatePermissionSettings(Map permissionSettings) {
        List list = readList(permissionSettingsFile());
        Map m = byKey(list, "key", permissionSettings.get("key"));
        if (m == null) {
            list.add(permissionSettings);
        } else {
            m.putAll(permissionSettings);
        }
        savePermissionSettings(list);
    }

    /* ------------------------------------------------------------ timing tasks */

    @Override
    public List saveOrUpdateTimingTask(Map timingTaskMap) {
        List list = readList(getTimingTaskFile());
        upsert(list, timingTaskMap);
        return saveTimingTask(list);
    }

    @Override
    public List saveTimingTask(List list) {
        write(getTimingTaskFile(), list);
        return list;
    }

    /** The tasks with the names of their interface and service beside the ids. */
    @Override
    public List<Map> findTimingTaskJson() {
        List<Map> list = findTimingTaskJsonNoInterfaceName();
        List interfaces = findAllInterfaceList();
        for (Map m : list) {
            Map i = byKey(interfaces, "id", m.get("interfaces"));
            if (i != null) {
                m.put("interfaceName", i.get("text"));
                Map s = byKey(findAllServiceListByInterfaceName((String) i.get("text")), "id", m.get("service"));
                m.put("serviceName", s == null ? null : s.get("text"));
            }
        }
        return list;
    }

    @Override
    public List<Map> findTimingTaskJsonNoInterfaceName() {
        return readList(getTimingTaskFile());
    }

    @Override
    public List<Map> findTimingTaskCombobox() {
        List<Map> result = new ArrayList<>();
        for (Map m : findTimingTaskJsonNoInterfaceName()) {
            Map item = new HashMap();
            item.put("value", m.get("id"));
            item.put("displayField", m.get("taskname"));
            result.add(item);
        }
        return result;
    }

    @Override
    public Map findOneTimingTaskJson(String id) {
        return byKey(findTimingTaskJsonNoInterfaceName(), "id", id);
    }

    /** Throws when the text is not a Quartz cron expression. */
    @Override
    public void isValidExpression(String cronExpression) {
        if (!CronExpression.isValidExpression(cronExpression)) {
            throw new RuntimeException("cron表达式不正确:" + cronExpression);
        }
    }

    @Override
    public void deleteTiming(String id) {
        List list = findTimingTaskJsonNoInterfaceName();
        list.remove(byKey(list, "id", id));
        saveTimingTask(list);
    }

    @Override
    public File getTimingTaskFile() {
        return baseFile(DeployConstant.PublicDeploy_TIMINGTASK);
    }

    @Override
    public String getTimingTaskJson() {
        return JSONUtil.toJson(findTimingTaskJsonNoInterfaceName());
    }

    /**
     * Appends the run record of a system task to timingtasklog/&lt;jobtype&gt;/&lt;task id&gt;/&lt;yyyyMMdd&gt;/&lt;HH&gt;.txt,
     * where the console reads the task logs.
     */
    @Override
    public void systemTimingTaskLogRecord(Map obj) {
        Date now = new Date();
        String path = DeployConstant.LOG_TIMINGTASK_PATH + "/" + obj.get("jobtype") + "/" + obj.get("timingTaskId") + "/"
                + new SimpleDateFormat("yyyyMMdd").format(now) + "/" + new SimpleDateFormat("HH").format(now) + ".txt";
        append(new File(path), JSONUtil.toJson(obj) + "\n===================BokeDee===================\n\n");
    }

    private static boolean append(File f, String text) {
        try (OutputStream out = new FileOutputStream(FileUtils.createFile(f), true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /* ------------------------------------------------------------ custom processing templates */

    private static File templateFile() {
        return baseFile(DeployConstant.PUBLICDEPLOY_CUSTEMPROCESSTEMPLATE);
    }

    @Override
    public String findCustemProcessTemplateJson() {
        return JSONUtil.toJson(findCustemProcessTemplateList());
    }

    @Override
    public List findCustemProcessTemplateList() {
        return readList(templateFile());
    }

    @Override
    public void saveOrUpdateCustemProcessTemplate(Map map) {
        List list = findCustemProcessTemplateList();
        upsert(list, map);
        write(templateFile(), list);
    }

    @Override
    public void deleteCustemProcessTemplate(String id) {
        List list = findCustemProcessTemplateList();
        list.remove(byKey(list, "id", id));
        write(templateFile(), list);
    }

    /** The processors of a template: its "data", a JSON list. */
    @Override
    public List<Map> getOneCustemTemplateById(String id) {
        Map m = byKey(findCustemProcessTemplateList(), "id", id);
        return m == null ? null : JSONUtil.fromJson((String) m.get("data"), List.class);
    }

    /* ------------------------------------------------------------ simple-deploy records */

    private static File sdListFile() {
        return deployFile(DeployConstant.STORE_SDINTERFACES_FOLDERNAME, DeployConstant.PublicDeploy_SDINTERFACES);
    }

    @Override
    public List<Map> getAllSdInterfaces() {
        return readList(sdListFile());
    }

    @Override
    public File findDetailSdInterfacesJsonFile(String id, String type) {
        return deployFile(DeployConstant.STORE_SDINTERFACES_FOLDERNAME, type + "/" + id + ".json");
    }

    /** The wizard's own settings of a record (its "data"). */
    @Override
    public Map findSdInterfaceByIdAndType(String id, String type) {
        return readMap(findDetailSdInterfacesJsonFile(id, type));
    }

    @Override
    public Map findSdInterfaceDataById(String sdInterfaceId) {
        return byKey(getAllSdInterfaces(), "id", sdInterfaceId);
    }

    @Override
    public Map findSdInterfaceAllData(String id) {
        Map m = findSdInterfaceDataById(id);
        if (m != null) {
            m.put("data", findSdInterfaceByIdAndType(id, (String) m.get("type")));
        }
        return m;
    }

    /**
     * Saves a record: its "data" in SDInterfaces/&lt;type&gt;/&lt;id&gt;.json, the rest in the list of
     * records; a map without "data" only updates the list entry.
     */
    @Override
    public Map saveOrUpdateSdInterfaceInfo(Map sdBaseInfo) {
        List list = getAllSdInterfaces();
        Map base = new LinkedHashMap(sdBaseInfo);
        Object data = base.remove("data");
        Map old = byKey(list, "id", base.get("id"));
        if (old != null) {
            old.putAll(base);
            base = old;
        }
        upsert(list, base);
        sdBaseInfo.put("id", base.get("id"));
        if (data instanceof Map) {
            write(findDetailSdInterfacesJsonFile((String) base.get("id"), (String) base.get("type")), data);
        }
        write(sdListFile(), list);
        return sdBaseInfo;
    }

    @Override
    public boolean delSdInterface(String id, String type) {
        List list = getAllSdInterfaces();
        Map m = byKey(list, "id", id);
        list.remove(m);
        write(sdListFile(), list);
        findDetailSdInterfacesJsonFile(id, type).delete();
        return m != null;
    }

    /** Forgets the interface and services that the record built. */
    @Override
    public Map delSdInterfaceAndServiceId(String id) {
        List list = getAllSdInterfaces();
        Map m = byKey(list, "id", id);
        if (m != null) {
            m.remove("interfaces");
            write(sdListFile(), list);
        }
        return m;
    }

    /* ------------------------------------------------------------ system config, lucene, action log */

    @Override
    public Map getSystemConfigMap() {
        return readMap(baseFile(DeployConstant.PUBLICDEPLOY_SYSTEMCONFIG));
    }

    @Override
    public Map updateSystemConfigMap(Map dessystemconfig) {
        write(baseFile(DeployConstant.PUBLICDEPLOY_SYSTEMCONFIG), dessystemconfig);
        return dessystemconfig;
    }

    @Override
    public Map getLuceneuse() {
        return readMap(new File(DeployConstant.LOG_LUCENE_USE_PATH));
    }

    @Override
    public boolean updateLuceneuse(Map m) {
        return WorkConfigFileWrite.writeToFileOW(new File(DeployConstant.LOG_LUCENE_USE_PATH), JSONUtil.toJson(m));
    }

    @Override
    public boolean writeUseActionToLog(String log) {
        return append(new File(DeployConstant.LOG_USERACTIONLOG_PATH), log + "\n");
    }

    /* ------------------------------------------------------------ excel imports */

    private static File excelFile() {
        return baseFile(DeployConstant.EXCELIMPORTTOTABLE);
    }

    @Override
    public Map saveOrUpdateExcelInfo(Map obj) {
        List list = getAllExcel();
        upsert(list, obj);
        write(excelFile(), list);
        return obj;
    }

    @Override
    public List<Map> getAllExcel() {
        return readList(excelFile());
    }

    @Override
    public boolean delExcel(String id) {
        List list = getAllExcel();
        boolean found = list.remove(byKey(list, "id", id));
        write(excelFile(), list);
        return found;
    }

    @Override
    public Map findExcelById(String id) {
        return byKey(getAllExcel(), "id", id);
    }

    /* ------------------------------------------------------------ web service and http test logs */

    /**
     * The tester keeps its recent calls in the file its controller names
     * (logs/wsAndHttpTest/{wstest,httptest}.json): a list of the calls as the controller records
     * them, each under its "uuid"; saved ("persistence") entries have "isPersistence" "是".
     */
    private static final String TEST_LOG_KEY = "uuid", SAVED = "是";

    private Map writeTestLog(File f, Map log) {
        List list = readList(f);
        list.add(log);
        write(f, list);
        return log;
    }

    private List<Map> testLog(File f, boolean persistence) {
        List<Map> result = new ArrayList<>();
        for (Object o : readList(f)) {
            if (persistence == SAVED.equals(((Map) o).get("isPersistence"))) {
                result.add((Map) o);
            }
        }
        return result;
    }

    private List findTestLogs(File f, List ids) {
        List result = new ArrayList();
        for (Object o : readList(f)) {
            if (ids.contains(((Map) o).get(TEST_LOG_KEY))) {
                result.add(o);
            }
        }
        return result;
    }

    /** Marks the given entries ({uuid, ...}) as saved, with the fields they bring. */
    private List saveTestLogs(File f, List testLog) {
        List list = readList(f);
        for (Object o : testLog) {
            Map m = (Map) o;
            Map old = byKey(list, TEST_LOG_KEY, m.get(TEST_LOG_KEY));
            if (old == null) {
                old = new LinkedHashMap();
                list.add(old);
            }
            old.putAll(m);
            old.put("isPersistence", SAVED);
        }
        write(f, list);
        return testLog;
    }

    private boolean deleteTestLogs(File f, List ids) {
        List list = readList(f);
        boolean found = false;
        for (Iterator it = list.iterator(); it.hasNext();) {
            if (ids.contains(((Map) it.next()).get(TEST_LOG_KEY))) {
                it.remove();
                found = true;
            }
        }
        write(f, list);
        return found;
    }

    private static File wsLog() {
        return new File(DeployConstant.LOG_WSTEST_TEMP_FILE_PATH);
    }

    private static File httpLog() {
        return new File(DeployConstant.LOG_HTTPTEST_TEMP_FILE_PATH);
    }

    @Override
    public Map writeWsTestLog(Map log, String wsurl) {
        return writeTestLog(new File(wsurl), log);
    }

    @Override
    public List<Map> getWsTestLog() {
        return testLog(wsLog(), false);
    }

    @Override
    public List<Map> getWsPersistenceLog() {
        return testLog(wsLog(), true);
    }

    @Override
    public Map findWsTestLogById(String id) {
        return byKey(readList(wsLog()), TEST_LOG_KEY, id);
    }

    @Override
    public List findWsTestLogPersistence(List ids) {
        return findTestLogs(wsLog(), ids);
    }

    @Override
    public List saveWsTestLogInfo(List testLog) {
        return saveTestLogs(wsLog(), testLog);
    }

    @Override
    public boolean delWsTestLogInfo(List logIds) {
        return deleteTestLogs(wsLog(), logIds);
    }

    @Override
    public Map writeHttpTestLog(Map log, String httpurl) {
        return writeTestLog(new File(httpurl), log);
    }

    @Override
    public List<Map> getHttpTestLog() {
        return testLog(httpLog(), false);
    }

    @Override
    public List<Map> getHttpPersistenceLog() {
        return testLog(httpLog(), true);
    }

    @Override
    public Map findHttpTestLogById(String id) {
        return byKey(readList(httpLog()), TEST_LOG_KEY, id);
    }

    @Override
    public List findHttpTestLogPersistence(List ids) {
        return findTestLogs(httpLog(), ids);
    }

    @Override
    public List saveHttpTestLogInfo(List testLog) {
        return saveTestLogs(httpLog(), testLog);
    }

    @Override
    public boolean delHttpTestLogInfo(List logIds) {
        return deleteTestLogs(httpLog(), logIds);
    }
}
