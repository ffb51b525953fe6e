/*
 * Holds the working directory and an optional separate logs directory in one lazily created shared
 * instance, and prepares a workspace from them. setWorkDir stores the path and sets the config
 * root plus four log-path constants as system properties. It then asks FileUtils to create a fixed
 * layout of folders and JSON and log files, turning any IOException into a RuntimeException.
 * setLogsDir must be called before setWorkDir to move the logs tree, because the layout is built
 * only during setWorkDir. getWorkDir throws until setWorkDir has run.
 */
package com.vellelia.dee.web.deploy;

import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class DeeDeployWork {

    /**
     * Null until the first getInstance call and never reset, so every later call returns the same
     * object and all callers share its workDir and logsDir.
     */
    private static DeeDeployWork deeDeployWork = null;

    /**
     * Assigned before the system properties and folders are set up, so it keeps the new path even
     * when that setup throws.
     */
    private String workDir;

    /**
     * Optional. If it is non-null when setWorkDir runs, the logs tree goes under logsDir/logs
     * instead of inside the config root.
     */
    private String logsDir;

    /**
     * Private, so getInstance is the only way to get an object.
     */
    private DeeDeployWork() {
    }

    /**
     * Being static synchronized, the null check and creation run under the class lock, so two
     * threads making the first call together still get one instance.
     */
    public synchronized static DeeDeployWork getInstance() {
        if (deeDeployWork == null) {
            deeDeployWork = new DeeDeployWork();
        }
        return deeDeployWork;
    }

    /**
     * 获取当前工作目录
     * 
     * @return
     */
    public String getWorkDir() {
        // Throws an unchecked exception rather than returning null, so callers need not null-check
        // but must make sure setWorkDir ran first.
        if (workDir == null){
            throw new RuntimeException("当前工作目录为空，请设置工作目录");
        }
        return workDir;
    }

    /**
     * 设置当前工作目录
     * 
     * @param path
     */
    public void setWorkDir(String path) {
        this.workDir = path;
        // 设置系统属性
        setSystemProperties(this.workDir);

        // 初始化工作环境
        try {
            // Wrapping the IOException keeps setWorkDir free of a checked exception and puts the
            // failing path in the message.
            initWorkEnvironment(this.workDir);
        }
        catch (IOException e) {
            throw new RuntimeException("初始化工作目录出错:" + this.workDir, e);
        }
    }

    /**
     * 设置系统属性
     * 
     * @param path
     */
    private void setSystemProperties(String path) {
        // config-root receives the path exactly as given, not the dee_Config folder derived from
        // it later. For example, /opt/dee sets /opt/dee while the folders go under
        // /opt/dee/dee_Config.
        System.setProperty("bokedee.workspace.config-root", path);
        // 设置日志的系统属性
        System.setProperty("bokedee.logpath.runtimeLog", DeployConstant.LOG_RUNTIMELOG_PATH);
        // The log properties come from DeployConstant and never read logsDir, so setLogsDir
        // changes only where initWorkEnvironment creates the log folders.
        System.setProperty("bokedee.logpath.startLog", DeployConstant.LOG_STARTLOG_PATH);
        System.setProperty("bokedee.logpath.debugLog", DeployConstant.LOG_DEBUGLOG_PATH);
        System.setProperty("bokedee.logpath.timingtaskLog", DeployConstant.LOG_TIMINGTASK_PATH);
    }

    private void initWorkEnvironment(String workPath) throws IOException {
        File file;
        
        String dee_Config = "dee_Config";//包含configs文件夹和logs文件夹
        
        String dee_ConfigPath = "";
        // A path ending in "/" is used as the config root itself. Any other path gets a dee_Config
        // subfolder, so /opt/dee becomes /opt/dee/dee_Config.
        if (workPath.endsWith("/")) {
        	dee_ConfigPath = workPath;
		}else{
			dee_ConfigPath = workPath + "/" + dee_Config;
		}
        
        file = new File(dee_ConfigPath);
        // Throughout, each folder is requested before anything inside it, for example dee_Config
        // before configs, and deployConfig before BaseConfig and Interfaces.
        FileUtils.createFloder(file);
        
        String configsPath = dee_ConfigPath + "/" + "configs";        
        file = new File(configsPath);
        FileUtils.createFloder(file);
        
        String deployConfigPath = dee_ConfigPath + "/" + "deployConfig";        
        file = new File(deployConfigPath);
        FileUtils.createFloder(file);
        
        String logsPath = dee_ConfigPath + "/" + "logs"; 
        
        // logsDir is read only here, at setWorkDir time; setting it later does not move a layout
        // already built. For example, logsDir /var/dee gives /var/dee/logs/runtimeLog.
        if (getLogsDir() != null){
        	logsPath = getLogsDir() + "/" + "logs";
        }
               
        file = new File(logsPath);
        FileUtils.createFloder(file);
        //创建customTransformers文件夹
        String customTransformersPath = dee_ConfigPath + "/" + "customTransformers";
        // customTransformers stays under the config root even when logsDir moves the logs tree.
        file = new File(customTransformersPath);
        FileUtils.createFloder(file);
        
        /*文件夹-DeployConfig下对应base配置文件夹*/
        //创建BaseConfig文件夹
        String baseConfigPath = deployConfigPath + "/" + "BaseConfig";
        file = new File(baseConfigPath);
        FileUtils.createFloder(file);
        //创建Interfaces文件夹
        String interfacesPath = deployConfigPath + "/" + "Interfaces";
        file = new File(interfacesPath);
        FileUtils.createFloder(file);
        //创建luceneLog文件夹
        String luceneLogPath = logsPath + "/" + "luceneLog";
        file = new File(luceneLogPath);
        FileUtils.createFloder(file);
        //创建lastLuceneUse.json
        String luceneLogUseFilePath = logsPath + "/" + "luceneLog" + "/" + "lastLuceneUse.json";
        // lastLuceneUse.json is created after its luceneLog folder.
        file = new File(luceneLogUseFilePath);
        FileUtils.createFile(file);
        //创建debugLog文件夹
        String debugLogPath = logsPath + "/" + "debugLog";
        file = new File(debugLogPath);
        FileUtils.createFloder(file);
        //创建synchroniseLog文件夹
        String synLogPath = logsPath + "/" + "synchroniseLog";
        file = new File(synLogPath);
        FileUtils.createFloder(file);
        //创建runtimeLog文件夹
        String runtimeLogPath = logsPath + "/" + "runtimeLog";
        file = new File(runtimeLogPath);
        FileUtils.createFloder(file);
        //创建startLog文件夹
        String startLogPath = logsPath + "/" + "startLog";
        file = new File(startLogPath);
        FileUtils.createFloder(file);
        //创建timingtasklog文件夹
        String timingtasklogPath = logsPath + "/" + "timingtasklog";
        file = new File(timingtasklogPath);
        FileUtils.createFloder(file);
        //创建用户操作日志文件
        String log_useractionlog = logsPath + "/" + "userActionLog/action.txt";
        file = new File(log_useractionlog);
        FileUtils.createFile(file);
        //创建ws和http测试日志文件
        String log_wstest_temp_file = logsPath + "/" + "wsAndHttpTest/wstest.json";
        file = new File(log_wstest_temp_file);
        FileUtils.createFile(file);
        String log_httptest_temp_file = logsPath + "/" + "wsAndHttpTest/httptest.json";
        file = new File(log_httptest_temp_file);
        FileUtils.createFile(file);
        
        //自定义转换器
        
	    	//创建customTransformers里messageProcessorConfig文件夹
	    	String customTransformersStore = customTransformersPath + "/" + "messageProcessorConfig";
	        file = new File(customTransformersStore);
	        FileUtils.createFloder(file);
	        
	        //创建customTransformers里ftlConfig文件夹
	    	String customTransformersFtl = customTransformersPath + "/" + "ftlConfig";
	        file = new File(customTransformersFtl);
	        FileUtils.createFloder(file);
	        
        
	        //创建customTransformer配置文件
	      	String customTransformersStoreJsonPath = customTransformersStore + "/" + "Transformer.json";
	        // Transformer.json lives in the messageProcessorConfig folder created just above.
	        file = new File(customTransformersStoreJsonPath);
	        FileUtils.createFile(file);
        
        //创建connector.json文件        
        String connector_jsonPath = baseConfigPath + "/" + "Connector.json";
        // Each JSON file from here to custemProcessTemplate.json sits in deployConfig/BaseConfig,
        // for example /opt/dee/dee_Config/deployConfig/BaseConfig/Connector.json.
        file = new File(connector_jsonPath);
        FileUtils.createFile(file);

        String dataSource_jsonPath = baseConfigPath + "/" + "DataSource.json";
        file = new File(dataSource_jsonPath);
        FileUtils.createFile(file);
        
        String timingtask_jsonPath = baseConfigPath + "/" + "TimingTask.json";
        file = new File(timingtask_jsonPath);       
        FileUtils.createFile(file);
		
		String springBean_jsonPath = baseConfigPath + "/" + "SpringBean.json";
        file = new File(springBean_jsonPath);
        FileUtils.createFile(file);
		
		String globalSource_jsonPath = baseConfigPath + "/" + "GlobalSource.json";
        file = new File(globalSource_jsonPath);
        FileUtils.createFile(file);
        
        String excelimporttotable_jsonPath = baseConfigPath + "/" + "excelImportToTable.json";
        file = new File(excelimporttotable_jsonPath);
        FileUtils.createFile(file);
        
        String webserviceUrlMapping_jsonPath = baseConfigPath + "/" + "WebServiceActionMapping.json";
        file = new File(webserviceUrlMapping_jsonPath);
        FileUtils.createFile(file);
        
        String servletMapping_jsonPath = baseConfigPath + "/" + "ServletActionMapping.json";
        file = new File(servletMapping_jsonPath);
        FileUtils.createFile(file);

        String systemConfig_jsonPath = baseConfigPath + "/" + "SystemConfig.json";
        file = new File(systemConfig_jsonPath);
        FileUtils.createFile(file);
        
        String VmFileImport_jsonPath = baseConfigPath + "/" + "VmFileImport.json";
        file = new File(VmFileImport_jsonPath);
        FileUtils.createFile(file);
        
        String DownloadSource_jsonPath = baseConfigPath + "/" + "DownloadSource.json";
        file = new File(DownloadSource_jsonPath);
        FileUtils.createFile(file);
        
        String custemProcessTemplate_jsonPath = baseConfigPath + "/" + "custemProcessTemplate.json";
        file = new File(custemProcessTemplate_jsonPath);
        FileUtils.createFile(file);
        
        //创建USERINFO文件夹
        String userInfoPath = dee_ConfigPath + "/" + "userinfo";        
        // userinfo is created directly under the config root.
        file = new File(userInfoPath);
        FileUtils.createFloder(file);
        //操作员文件
        file = new File(DeployConstant.STORE_PERMISSION_OPERATOR);
        FileUtils.createFile(file);
        //角色文件
        file = new File(DeployConstant.STORE_PERMISSION_ROLE);
        FileUtils.createFile(file);
    	//configBack文件夹创建
        file = new File(DeployConstant.DEPLOY_MAIN_CONFIGBACK_PATH);
        FileUtils.createFloder(file);
    }

    /**
     * @return the logsDir
     */
    public String getLogsDir() {
        return logsDir;
    }

    /**
     * @param logsDir the logsDir to set
     */
    public void setLogsDir(String logsDir) {
        // Only stores the value. It affects the layout only when setWorkDir runs after it.
        this.logsDir = logsDir;
    }

}
