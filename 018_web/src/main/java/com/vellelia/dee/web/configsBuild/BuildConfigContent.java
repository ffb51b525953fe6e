package com.vellelia.dee.web.configsBuild;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.BuildContentConstant;
import com.vellelia.dee.web.deploy.constant.MpRefTypeConstant;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the XML fragments of one interface's configuration while ConfigFileCompileUtil walks its
 * services: each processor becomes a fragment of its flow mode ("normal", "exception",
 * "response") from the template named after its smallType (a transformer without one uses
 * "Transformer"), and each public config it refers to (connector, data source, Spring bean)
 * becomes, once per interface, a fragment of "common-config" from the template
 * "Connector_&lt;smallType&gt;" or "&lt;bigType&gt;".
 * <p>
 * A node's channel is its id; it hands its message on to "&lt;id&gt;_next", which the next node of
 * its flow takes as an alias. The last node of the normal and exception flows hands on to the
 * first node of the reply flow (the send-and-receive node the build adds), whose answer, and that
 * of the last reply node, goes back to the caller ("isReply" Y) or nowhere ("N"). The exception
 * flow starts at "&lt;first normal node&gt;_errorChannel", the inbound gateway's error channel. A
 * transaction node of the normal flow (GGPZTransformer) runs the rest of the flow inside its
 * transaction, whose last node answers it, and hands the answer to the reply flow.
 * A node that dispatches to a VM service (an attribute of type comboxService_vm, the service's id)
 * gets that service's request channel instead. "responseTransformer_refs" keeps, for the service
 * being built, the last node of each flow and the first of the normal and reply flows.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BuildConfigContent {

    private static final String REFS = "responseTransformer_refs";

    private final ICoreDataAccess coreDataAccess;

    private final IDeployDataAccess deployDataAccess;

    private final BusinessDataProcess businessDataProcess;

    private final GenerateAndCreateBokeDeeConfig createBokeDeeConfig;

    private Set<String> ftlNames;

    public BuildConfigContent(ICoreDataAccess coreDataAccess, IDeployDataAccess deployDataAccess,
            BusinessDataProcess businessDataProcess, GenerateAndCreateBokeDeeConfig createBokeDeeConfig) {
        this.coreDataAccess = coreDataAccess;
        this.deployDataAccess = deployDataAccess;
        this.businessDataProcess = businessDataProcess;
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
            Object dataSourceRef = publicConfigMap.get("dataSourceRef");
            if (dataSourceRef != null && !"".equals(dataSourceRef)) {
                buildPublicContentSection(publicNames, contentCollection, deployDataAccess
                        .findPublicDeployMapWithoutConvertBDParameter("DataSource.json", dataSourceRef.toString()));
            }
            Map data = new HashMap(publicConfigMap);
            if (data.get("data") instanceof String) { // fields kept as JSON text (the ERP → XML wizard's FTP connector)
                data.putAll(JSONUtil.fromJsonToMap((String) data.get("data")));
            }
            String bigType = String.valueOf(data.get("bigType")).replace(".json", "");
            String ftl = BuildContentConstant.CONNECTOR_BIGTYPE.equals(bigType + ".json")
                    ? bigType + "_" + data.get("smallType") : bigType;
            append(contentCollection, BuildContentConstant.COMMON_CONFIG,
                    createBokeDeeConfig.buildXmlSection(data.get("text"), data, ftl));
        }
        return id;
    }

    /**
     * Adds the processor's fragment to its flow mode, after the public configs that its
     * attributes of a public-config type name, and links it to the nodes before and after it.
     */
    public void buildMessageProcessorContent(List publicNames, Map contentCollection, Map processorMap,
            String flowMode) throws Exception {
        String bigType = (String) processorMap.get("bigType");
        String smallType = (String) processorMap.get("smallType");
        Map mpConfig = coreDataAccess.findMpConfigMap(bigType, smallType);
        List attrs = mpConfig == null ? null : (List) mpConfig.get("attr");
        if (attrs != null) {
            for (Object o : attrs) {
                Map attr = (Map) o;
                String type = (String) attr.get("type");
                String fileName = type == null || type.contains("/") ? null
                        : BuildContentConstant.REFTYPE_BIGTYPE_MAPPING.get(type);
                Object ref = processorMap.get(attr.get("name"));
                if (MpRefTypeConstant.CONNECTOR_JDBC_QUERIES.equals(type) && ref != null && !"".equals(ref)) {
                    Map query = businessDataProcess.findJDBCQueryMapByQueryID(ref.toString());
                    processorMap.put("query", query == null ? null : query.get("value"));
                }
                if ("comboxService_vm".equals(type) && ref != null && !"".equals(ref)) {
                    String channel = vmRequestChannel(ref.toString());
                    if (channel != null) {
                        processorMap.put(attr.get("name"), channel);
                    }
                }
                if (fileName != null && ref != null && !"".equals(ref)) {
                    buildPublicContentSection(publicNames, contentCollection,
                            deployDataAccess.findPublicDeployMapWithoutConvertBDParameter(fileName, ref.toString()));
                }
            }
        }

        Map refs = (Map) contentCollection.get(REFS);
        if (refs == null) {
            refs = new HashMap();
            contentCollection.put(REFS, refs);
        }
        String id = (String) processorMap.get("id");
        String previous = (String) refs.put(flowMode, id);
        String channelId = id;
        if (previous == null && "exception".equals(flowMode)) {
            channelId = refs.get("normalFirst") + "_errorChannel";
            processorMap.put("isStartNode", "true");
        } else if (previous == null) {
            refs.put(flowMode + "First", id);
        }
        processorMap.put("channelId", channelId);
        processorMap.put("serviceId", processorMap.get("parentId"));
        Object isReply = processorMap.get("isReply");
        boolean transaction = "GGPZTransformer".equals(bigType) && "normal".equals(flowMode);
        if (transaction) {
            // the rest of the normal flow runs inside the transaction and answers it
            refs.put("transaction", id);
            processorMap.put("outputChannel", refs.get("responseFirst"));
            processorMap.put("errorChannel", refs.get("normalFirst") + "_errorChannel");
        } else if ("ResponseOut".equals(processorMap.get("channelMark")) && "normal".equals(flowMode)
                && refs.get("transaction") != null) {
            processorMap.remove("outputChannel");
        } else if (isReply == null) {
            processorMap.put("outputChannel", id + "_next");
        } else if ("N".equals(isReply)) {
            processorMap.put("outputChannel", "nullChannel");
        } else {
            processorMap.remove("outputChannel");
        }

        StringBuilder links = new StringBuilder();
        if (previous != null) {
            links.append(alias(channelId, previous + "_next"));
        }
        if ("ResponseOut".equals(processorMap.get("channelMark")) && processorMap.containsKey("outputChannel")) {
            links.append(alias((String) refs.get("responseFirst"), id + "_next"));
        }
        String section = "";
        if ("GGPZTransformer".equals(bigType)) {
            section = createBokeDeeConfig.buildXmlSection(processorMap.get("text"), processorMap,
                    "outbound_transformer_channel") + "\n";
        }
        String ftl = smallType;
        if (bigType != null && bigType.startsWith("transformer") && !ftlNames().contains(ftl + "_integration.ftl")) {
            ftl = "Transformer";
        }
        append(contentCollection, flowMode,
                section + createBokeDeeConfig.buildXmlSection(processorMap.get("text"), processorMap, ftl) + links);
    }

    /** The request channel of the VM service whose id is serviceId (its first node's), or null. */
    private String vmRequestChannel(String serviceId) {
        for (Object i : deployDataAccess.findAllInterfaceList()) {
            String interfaceId = (String) ((Map) i).get("id");
            for (Object s : deployDataAccess.findAllServiceList(interfaceId)) {
                if (serviceId.equals(((Map) s).get("id"))) {
                    List first = deployDataAccess.findMessageProcessorList(interfaceId, serviceId, "normal");
                    return first == null || first.isEmpty() ? null : (String) ((Map) first.get(0)).get("request_channel");
                }
            }
        }
        return null;
    }

    private Set<String> ftlNames() throws Exception {
        if (ftlNames == null) {
            ftlNames = coreDataAccess.findAllFTL().keySet();
        }
        return ftlNames;
    }

    private static String alias(String name, String alias) {
        return "\t<alias name=\"" + name + "\" alias=\"" + alias + "\"/>\n";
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
