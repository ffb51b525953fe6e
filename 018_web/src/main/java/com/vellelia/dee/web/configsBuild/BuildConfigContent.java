package com.vellelia.dee.web.configsBuild;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.BuildContentConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the XML fragments of one interface's configuration while ConfigFileCompileUtil walks its
 * services: each processor becomes a fragment of its flow mode ("normal", "exception",
 * "response") from the template named after its smallType, and each public config it refers to
 * (connector, data source, Spring bean) becomes, once per interface, a fragment of
 * "common-config" from the template "&lt;bigType&gt;_&lt;smallType&gt;" (or "&lt;bigType&gt;").
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BuildConfigContent {

    private final ICoreDataAccess coreDataAccess;

    private final IDeployDataAccess deployDataAccess;

    private final GenerateAndCreateBokeDeeConfig createBokeDeeConfig;

    public BuildConfigContent(ICoreDataAccess coreDataAccess, IDeployDataAccess deployDataAccess,
            BusinessDataProcess businessDataProcess, GenerateAndCreateBokeDeeConfig createBokeDeeConfig) {
        this.coreDataAccess = coreDataAccess;
        this.deployDataAccess = deployDataAccess;
        this.createBokeDeeConfig = createBokeDeeConfig;
    }

    /**
     * Adds the public config to "common-config" unless publicNames already holds its id; returns
     * its id, the bean id the templates give it (null for no config).
     */
    public String buildPublicContentSection(List publicNames, Map contentCollection, Map publicConfigMap)
            throws Exception {
        if (publicConfigMap == null) {
            return null;
        }
        String id = (String) publicConfigMap.get("id");
        if (!publicNames.contains(id)) {
            publicNames.add(id);
            Map data = new HashMap(publicConfigMap);
            String bigType = String.valueOf(data.get("bigType")).replace(".json", "");
            Object smallType = data.get("smallType");
            String ftl = smallType == null || "".equals(smallType) ? bigType : bigType + "_" + smallType;
            append(contentCollection, BuildContentConstant.COMMON_CONFIG,
                    createBokeDeeConfig.buildXmlSection(data.get("text"), data, ftl));
        }
        return id;
    }

    /**
     * Adds the processor's fragment to its flow mode, after the public configs that its
     * attributes of a public-config type name.
     */
    public void buildMessageProcessorContent(List publicNames, Map contentCollection, Map processorMap,
            String flowMode) throws Exception {
        Map mpConfig = coreDataAccess.findMpConfigMap((String) processorMap.get("bigType"),
                (String) processorMap.get("smallType"));
        List attrs = mpConfig == null ? null : (List) mpConfig.get("attr");
        if (attrs != null) {
            for (Object o : attrs) {
                Map attr = (Map) o;
                String type = (String) attr.get("type");
                String fileName = type == null || type.contains("/") ? null
                        : BuildContentConstant.REFTYPE_BIGTYPE_MAPPING.get(type);
                Object ref = processorMap.get(attr.get("name"));
                if (fileName != null && ref != null && !"".equals(ref)) {
                    buildPublicContentSection(publicNames, contentCollection,
                            deployDataAccess.findPublicDeployMapWithoutConvertBDParameter(fileName, ref.toString()));
                }
            }
        }
        append(contentCollection, flowMode,
                createBokeDeeConfig.buildXmlSection(processorMap.get("text"), processorMap, (String) processorMap.get("smallType")));
    }

    private static void append(Map contentCollection, String key, String section) {
        StringBuffer sb = (StringBuffer) contentCollection.get(key);
        if (sb == null) {
            sb = new StringBuffer();
            contentCollection.put(key, sb);
        }
        sb.append(section).append("\n");
    }
}
