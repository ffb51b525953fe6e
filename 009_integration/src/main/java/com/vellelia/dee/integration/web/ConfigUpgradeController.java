/*
 * Serves one servlet endpoint that either runs a one-time conversion of an older deploy
 * configuration into the work directory or returns the HTML upgrade log. The upgrade path
 * validates the input directory and refuses to run if the target Interfaces folder already has
 * files, a log already exists, or the old version is above 5. It then hands the target version and
 * a transformer attribute cache to UpgradeUtil before calling its upgrade. Finally it re-reads the
 * mapping and permission configs into the map that getCacheConfig returns.
 */
package com.vellelia.dee.integration.web;

import com.vellelia.dee.integration.util.UpgradeUtil;
import com.vellelia.dee.web.configsBuild.GenerateAndCreateBokeDeeConfig;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 配置－升级控制器
 */
@RestController
@PropertySource(value = {"classpath:parameter.properties"})
public class ConfigUpgradeController {

    // Target version read from parameter.properties and handed to UpgradeUtil before every upgrade
    // run.
    @Value("${configVersion}")
    private String configVersion;

    @Autowired
    private GenerateAndCreateBokeDeeConfig createBokeDeeConfig;

    @Autowired
    private ICoreDataAccess iCoreDataAccess;

    @Autowired
    private IDeployDataAccess deployDataAccess;

    @Autowired
    private BusinessDataProcess businessDataProcess;

    @RequestMapping(path = "configUpgradeController.do", produces = {"text/plain;charset=UTF-8"}, method = {RequestMethod.GET,RequestMethod.POST})
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) {
        String actionType = request.getParameter("actionType");
        // A missing or unrecognised actionType does no work and still answers "success".
        String result = "success";
        String workDir = DeeDeployWork.getInstance().getWorkDir();
        // The log file also acts as the marker that an upgrade has already been done.
        String upgrade = workDir + "/dee_Config/upgradeLog/configUpgrade.html";
        File upgradeFile = new File(upgrade);
        if ("configUpgrade".equals(actionType)) {
            // Without an input parameter this becomes "null/deployConfig", which then fails the
            // existence check below.
            String input = request.getParameter("input") + "/deployConfig";
            String outDir = workDir + "/dee_Config/deployConfig";
            String interfaceDir = outDir + "/Interfaces";
            File file = new File(interfaceDir);
            File inputFile = new File(input);
            if (!inputFile.exists() || !inputFile.isDirectory()) {
                return "配置目录不存在或者是非文件夹类型";
            } else {
                // The version is taken from the input configuration, and any value above 5 is
                // treated as current.
                int oldVersion = UpgradeUtil.getOldConfigVersion(input);
                // Checking isDirectory first means listFiles is only reached for an existing
                // directory.
                if(file.isDirectory() && file.exists() && file.listFiles().length > 0){
                    return "配置目录中存在旧配置，升级操作只能针对空的配置目录进行！";
                }else if (upgradeFile.exists()){
                    return "升级日志已经存在，升级操作只能进行一次，如需再次升级请先删除升级日志！";
                }else if (oldVersion > 5) {
                    return "配置文件不需要升级！";
                }
                // Any exception in the steps below, caching included, collapses to "fail" with no
                // further detail.
                try {
                    //设置版本号
                    UpgradeUtil.setConfigVersion(this.configVersion);
                    //缓存插件配置对象
                    if (UpgradeUtil.getTransformerAttCahe() == null) {
                        this.cacheTransformerAtt();
                    }
                    //调用升级方法
                    UpgradeUtil.configUpgrade(input, outDir, oldVersion, createBokeDeeConfig, iCoreDataAccess, businessDataProcess);
                    //缓存相关配置文件
                    List servletMappingConfig = deployDataAccess.findPublicDeployList("ServletActionMapping.json");
                    List webServiceMappingConfig = deployDataAccess.findPublicDeployList("WebServiceActionMapping.json");
                    String permissionSettingsConfig = deployDataAccess.findPermissionSettings();
                    Map cacheConfig = deployDataAccess.getCacheConfig();
                    cacheConfig.put("servletMappingConfig", servletMappingConfig);
                    cacheConfig.put("webServiceMappingConfig", webServiceMappingConfig);
                    // The permission settings arrive as a JSON string and are stored parsed into a
                    // List.
                    cacheConfig.put("permissionSettingsConfig", JSONUtil.fromJson(permissionSettingsConfig, List.class));
                } catch (Exception e) {
                    result = "fail";
                }
            }
        } else if ("getUpgradeLog".equals(actionType)) {
            if (upgradeFile.exists()) {
                // The log is read as UTF-8, and a missing log yields an empty string rather than
                // an error.
                result = FileReadUtil.readContent(upgradeFile, "UTF-8");
            } else {
                result = "";
            }

        }
        return result;
    }

    /**
     * 按插件类型缓存插件的属性配置，只保留 comboxBoolean 和 integer 类型的属性
     */
    private void cacheTransformerAtt() {
        List list = iCoreDataAccess.allTransformerSList();
        Map transformerAttMap = new HashMap();
        for (Object o : list) {
            // The attribute list is duplicated so removals below leave the list from the data
            // access untouched.
            List attr = (List) ReflectUtil.duplicateObject(((Map) o).get("attr"));
            // Walking backwards keeps the indexes still to be visited valid after a removal. With
            // three entries, removing index 2 leaves indexes 0 and 1 where they were.
            for (int i = attr.size() - 1; i >= 0; i--) {
                String type = (String) ((Map) attr.get(i)).get("type");
                if (!"comboxBoolean".equals(type) && !"integer".equals(type)) {
                    attr.remove(i);
                }
            }
            // Keyed by transformer type, so a repeated type keeps only the last entry's
            // attributes.
            transformerAttMap.put(((Map) o).get("type"), attr);
        }
        UpgradeUtil.setTransformerAttCahe(transformerAttMap);
    }

}
