package com.vellelia.dee.web.data.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The deploy model kept as files in the workspace that DeeDeployWork lays out. */
@SuppressWarnings({ "rawtypes", "unchecked" })
class FileDeployDataAccessTest {

    private static Map map(String json) {
        return JSONUtil.fromJsonToMap(json);
    }

    @Test
    void interfaceServiceAndProcessorsRoundTripThroughTheWorkspaceFiles(@TempDir Path ws) {
        DeeDeployWork.getInstance().setWorkDir(ws.toString());
        FileDeployDataAccess dda = new FileDeployDataAccess();
        assertTrue(dda.getSystemConfigMap().isEmpty());
        assertTrue(dda.findPublicDeployList("Connector.json").isEmpty());

        String ifId = (String) dda.saveOrUpdateInterface(map("{\"text\":\"Orders\"}")).get("id");
        List services = new ArrayList();
        services.add(map("{\"text\":\"Pull\",\"enable\":\"true\"}"));
        Map defaults = map("{\"normal\":[{\"bigType\":\"inbound\",\"smallType\":\"Http\"}],\"exception\":[]}");
        String svcId = (String) ((Map) dda.saveOrUpdateServices(ifId, services, defaults).get(0)).get("id");

        File folder = ws.resolve("dee_Config/deployConfig/Interfaces/Orders").toFile();
        assertTrue(new File(folder, "Pull_MessageProcessor.json").isFile());
        Map inbound = (Map) dda.findMessageProcessorList(ifId, svcId, "normal").get(0);
        assertEquals(svcId, inbound.get("parentId"));

        Map step = map("{\"bigType\":\"transformer_au\",\"smallType\":\"JsonTransformer\",\"id\":\"\"}");
        step.put("upNode", inbound.get("id"));
        String stepId = (String) dda.saveOrUpdateMessageProcessor(ifId, svcId, step, "normal").get("id");
        assertEquals(stepId, ((Map) dda.findMessageProcessorList(ifId, svcId, "normal").get(1)).get("id"));
        assertEquals(1, dda.getServiceListByInboudType(ifId, "http", null).size());
        assertEquals("Pull", dda.findServiceMap("Orders", svcId).get("text"));
        assertEquals(2, dda.findMessageProcessorListByInterfaceName(null, "Orders", svcId, "normal").size());

        // a renamed service keeps its processors
        Map svc = dda.findServiceMapByInterfaceId(ifId, svcId);
        svc.put("text", "Fetch");
        List renamed = new ArrayList();
        renamed.add(svc);
        dda.saveOrUpdateServices(ifId, renamed, defaults);
        assertEquals(2, dda.findMessageProcessorList(ifId, svcId, "normal").size());
        assertFalse(new File(folder, "Pull_MessageProcessor.json").exists());
        // the list saved is the whole of them: a service left out goes with its processors
        dda.saveOrUpdateServices(ifId, new ArrayList(), defaults);
        assertTrue(dda.findAllServiceList(ifId).isEmpty());
        assertFalse(new File(folder, "Fetch_MessageProcessor.json").exists());

        assertThrows(RuntimeException.class, () -> dda.saveOrUpdateInterface(map("{\"text\":\"Orders\"}")));
        assertEquals("Orders", dda.deleteInterface(ifId).get("text"));
        assertNull(dda.findIntercaceById(ifId));
        assertFalse(folder.exists());
    }

    /** FileCoreDataAccess's transformer list, read while another lookup runs, stays as it is. */
    @Test
    void transformerListIsNotChangedWhileRead(@TempDir Path ws) {
        DeeDeployWork.getInstance().setWorkDir(ws.toString());
        FileCoreDataAccess core = new FileCoreDataAccess();
        for (Object transformer : core.allTransformerSList()) {
            assertEquals(transformer, core.findTransformerByTypeMap((String) ((Map) transformer).get("type")));
        }
    }

    @Test
    void publicConfigsResolveGlobalSourceReferences(@TempDir Path ws) throws Exception {
        DeeDeployWork.getInstance().setWorkDir(ws.toString());
        FileDeployDataAccess dda = new FileDeployDataAccess();
        List sources = new ArrayList();
        sources.add(map("{\"key\":\"db.url\",\"value\":\"jdbc:h2:mem:x\",\"description\":\"\"}"));
        dda.saveOrUpdateGlobalSource(sources);
        Map ds = new HashMap(map("{\"bigType\":\"DataSource.json\",\"text\":\"main\",\"url\":\"${db.url}\"}"));
        String id = (String) dda.saveOrUpdatePublicDeploy(ds).get("id");

        assertEquals("jdbc:h2:mem:x", dda.findAllPublicDeployMap("DataSource.json", id).get("url"));
        assertEquals("${db.url}", dda.findPublicDeployMapWithoutConvertBDParameter("DataSource.json", id).get("url"));
        Map sameName = new HashMap(map("{\"bigType\":\"DataSource.json\",\"text\":\"main\"}"));
        assertThrows(RuntimeException.class, () -> dda.saveOrUpdatePublicDeploy(sameName));
    }
}
