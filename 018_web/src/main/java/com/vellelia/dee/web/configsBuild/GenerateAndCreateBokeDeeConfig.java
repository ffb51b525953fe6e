/*
 * Renders XML sections for integration nodes from FreeMarker templates and writes the assembled
 * config files under the deploy work directory. buildXmlSection loads the template store and the
 * header/footer fragments from the data access layer on first use. It prepares the node map, then
 * renders the node's own template, prefixed by a channel or transformer template chosen by
 * bigType. The file-writing methods wrap content in the header and footer that buildXmlSection
 * loads, so a build call is expected before any write.
 */
package com.vellelia.dee.web.configsBuild;

import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.BuildContentConstant;
import com.vellelia.dee.web.util.WorkConfigFileCreate;
import com.vellelia.dee.web.util.WorkConfigFileWrite;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.freemarker.FreeMarkerEngine;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GenerateAndCreateBokeDeeConfig {
	/**
	 * Template text keyed by file name (for example ftl + "_integration.ftl"), filled on the first
	 * buildXmlSection call and shared by every later call on this Spring component.
	 */
	private Map<String, String> ftlStore = new HashMap<String, String>();
	
	/**
	 * Holds the "header" and "footer" fragments that every written file is wrapped in; it is
	 * filled only inside buildXmlSection.
	 */
	private Map<String, String> integrationFixInfo = new HashMap<String, String>();
	
	/**
	 * Keys whose String values are HTML-escaped before rendering; matching is exact and
	 * case-sensitive, so a key such as "Password" is left as is.
	 */
	@SuppressWarnings("serial")
	private List<String> escapeHtmlKey = new ArrayList<String>(){
		{
			add("password");
			add("PASSWORD");
			add("passphrase");
			add("trust_store_password");
			add("privateKeyPassphrase");
		}
	};
	
	/**
	 * Model name under which templates read the current node's data.
	 */
	private final String FREEMARKERDATA = "freeMarkerData";
	
	/**
	 * Created on first use and reused, so the models set by one call remain in the engine until
	 * the next call replaces them.
	 */
	private FreeMarkerEngine engine;
	
	@Autowired
	private ICoreDataAccess coreDataAccess;
	
	private WorkConfigFileCreate workConfigFileCreate = null;
	
	/**
	 * Builds the helper from the work dir as it is on the first call; later changes to the work
	 * dir are not seen by this cached instance.
	 */
	public WorkConfigFileCreate getWorkConfigFileCreate(){
		if(workConfigFileCreate == null){
			workConfigFileCreate = new WorkConfigFileCreate(DeeDeployWork.getInstance().getWorkDir());
		}
		return workConfigFileCreate;
	}
	
	/**
	 * mpName is used only in the error message; for templates other than "configuration" and
	 * "ref", obj must be a Map because its bigType is read through a cast.
	 */
	public String buildXmlSection(Object mpName,Object obj,String ftl) throws Exception {
		try{
			if(engine == null){
				engine = new FreeMarkerEngine();
			}
			// Reloaded only while empty, so an empty result from the data access layer is queried
			// again on the next call.
			if(ftlStore.isEmpty()){
				ftlStore = coreDataAccess.findAllFTL();
			}
			if(integrationFixInfo.isEmpty()){
				integrationFixInfo = coreDataAccess.findIntegrationFixInfo();
			}
			
			/**
	     	 * 特殊处理connector：非Jdbc的connector，将data中的json信息合并到节点数据中
	     	 */
			if(obj instanceof Map){
				// For a non-Jdbc connector, keys parsed from the JSON in "data" overwrite
				// same-named node keys; for example data {"host":"h"} adds or replaces host.
				if("Connector.json".equals(((Map<?,?>)obj).get("bigType")) && !"Jdbc".equals(((Map<?,?>)obj).get("smallType"))){
					((Map<Object, Object>)obj).putAll(JSONUtil.fromJsonToMap((String)((Map<?,?>)obj).get("data")));
				}
			//对特殊字符进行转义
		    	Iterator keyit = ((Map) obj).keySet().iterator();
		    	while(keyit.hasNext()){
		    		String key = (String) keyit.next();
		    		if(escapeHtmlKey.contains(key)){
		    			if(((Map) obj).get(key) instanceof String){
		    				((Map) obj).put(key, StringEscapeUtils.escapeHtml((String)((Map) obj).get(key)));
		    			}
		    		}
		    	}
			}
		    // Exposes static class members to templates through the "statics" model.
		    engine.setModel("statics", BeansWrapper.getDefaultInstance().getStaticModels());
		    engine.setModel(FREEMARKERDATA, obj);
			
			//configuration与ref节点直接按自身模板生成，其他节点按类型拼接通道模板
			if(!"configuration".equals(ftl) && !"ref".equals(ftl)){
				if("inbound".equals(((Map<?,?>)obj).get("bigType"))){
					return parseInbound(engine,ftlStore,ftl,obj);
				}else if("outbound".equals(((Map<?,?>)obj).get("bigType"))){
					return parseOutbound(engine,ftlStore,ftl);
				}else if ("transformer_custom".equals(((Map<?,?>)obj).get("bigType")) ||//对transformer所有类型统一处理
						"transformer_au".equals(((Map<?,?>)obj).get("bigType")) ||
						"transformer_unau".equals(((Map<?,?>)obj).get("bigType"))) {
					// ExceptionMessageTransformer gets no transformer prefix and falls through to
					// its own template alone.
					if(!"ExceptionMessageTransformer".equals(((Map<?,?>)obj).get("smallType"))){
						return parseTransformer(engine,ftlStore,ftl);
					}
				}
					
			}
			return engine.parseString(ftlStore.get(ftl+"_integration.ftl"));
		}catch(Exception e){
			// Any failure is rethrown with the node name added and the original exception kept as
			// the cause.
			throw new Exception("处理节点名称为["+mpName+"]时出现异常，请仔细检查。错误信息为["+e.getMessage()+"]", e);
		}
	}
	
	/**
	 * Three templates, all rendered against the same model, are joined by newlines in a fixed
	 * order: channel, common transformer, then the node's own.
	 */
	private String parseTransformer(FreeMarkerEngine engine,Map<String, String> ftlStore, String ftl) throws TemplateException  {
		/**
		 * transformer由通道模板、公共transformer模板及自身模板拼接而成
		 */
		return engine.parseString(ftlStore.get("outbound_transformer_channel_integration.ftl"))
				+ "\n"
				+ engine.parseString(ftlStore.get("CommonTransformer_integration.ftl"))
				+ "\n"
				+ engine.parseString(ftlStore.get(ftl+"_integration.ftl"));
	}
	
	private String parseOutbound(FreeMarkerEngine engine, Map<String, String> ftlStore, String ftl) throws TemplateException {
		return engine.parseString(ftlStore.get("outbound_transformer_channel_integration.ftl"))
				+ "\n"
				+ engine.parseString(ftlStore.get(ftl+"_integration.ftl"));
	}

	private String parseInbound(FreeMarkerEngine engine,Map<String, String> ftlStore,String ftl,Object obj) throws TemplateException {
		return engine.parseString(ftlStore.get("inbound_channel_integration.ftl"))
				+ "\n"
				+ engine.parseString(ftlStore.get(ftl+"_integration.ftl"));
	}
	
	/**
	 * 创建dee文件
	 * @param  interfaceName 接口
	 * @param  serviceName 服务
	 * @param  contentCollection 文件内容
	 * @return boolean
	 */
	public boolean createBokeDeeConfigFile(String interfaceName,String serviceName, Map contentCollection) {
		// Target is <workDir>/dee_Config/configs/<interfaceName>/<serviceName>.bokedee.xml.
		String path = DeeDeployWork.getInstance().getWorkDir()+"/"+"/dee_Config/configs"+"/"+interfaceName+"/"+serviceName+"."+"bokedee.xml";
		// Nothing is written and false is returned when the names resolve outside the configs
		// directory, for example interfaceName "../x".
		if(!isInsideConfigsDir(path)){
			return false;
		}
		File file = getWorkConfigFileCreate().createFile(path);
		String responseContent = "";
		String exceptionContent = "";
		// The response and exception parts are optional StringBuffers and become empty strings
		// when absent.
		if(contentCollection.get("response") != null){
			responseContent = ((StringBuffer)contentCollection.get("response")).toString();
		}
		if(contentCollection.get("exception") != null){
			exceptionContent = ((StringBuffer)contentCollection.get("exception")).toString();
		}
		// Content order is header, response, normal, exception, footer.
		String allContent = integrationFixInfo.get("header")
				+ "\n"
				+ responseContent
				+ contentCollection.get("normal")
				+ exceptionContent	+ "\n"
				+ integrationFixInfo.get("footer");
		return WorkConfigFileWrite.writeToFileOW(file, allContent);
	}
	
	/**
	 * 创建全局配置的配置文件文件
	 * @param  content 文件内容
	 * @return boolean
	 */
	public boolean createGlobalPropertiesFile(String content) throws Exception {
		// The global config folder must exist first; a failure to create it is thrown, not
		// returned as false.
		if(!getWorkConfigFileCreate().createBokeDeeGlobalConfigFolder(true)){
			throw new Exception("创建globalConfig文件目录失败");
		}
		File file = getWorkConfigFileCreate().createFile(BuildContentConstant.GLOBAL_CONFIG_PATH);
		return WorkConfigFileWrite.writeToFileOW(file, content);
	}
	
	/**
	 * 创建特殊配置的配置文件文件
	 * @param  interfaceName 接口
	 * @param  content 文件内容
	 * @return boolean
	 */
	public boolean createSpecialPropertiesFile(String interfaceName, String content) {
		// Goes into the interface's own folder and uses the same containment check as the service
		// files.
		String path = DeeDeployWork.getInstance().getWorkDir()+"/"+"/dee_Config/configs"+"/"+interfaceName+"/"+"special-config.properties";
		if(!isInsideConfigsDir(path)){
			return false;
		}
		File file = getWorkConfigFileCreate().createFile(path);
		return WorkConfigFileWrite.writeToFileOW(file, content);
	}
	
	/**
	 * 创建中间件定时配置文件
	 * @param  url 文件路径
	 * @param  content 文件内容
	 * @return boolean
	 */
	public boolean createTimeTaskConfigFile(String url, String content) {
		// The given url is written as the path with no check, wrapped in the shared header and
		// footer.
		File file = new File(url);
		return WorkConfigFileWrite.writeToFileOW(file, integrationFixInfo.get("header") + content + integrationFixInfo.get("footer"));
	}
	
	/**
	 * 创建公用xml文件
	 * @param  interfaceName 接口
	 * @param  content 文件内容
	 * @return boolean
	 */
	public boolean createCommonConfigFile(String interfaceName, String content) {
		// One common-config.bokedee.xml per interface folder.
		String path = DeeDeployWork.getInstance().getWorkDir()+"/"+"/dee_Config/configs"+"/"+interfaceName+"/"+"common-config"+"."+"bokedee.xml";
		if(!isInsideConfigsDir(path)){
			return false;
		}
		File file = getWorkConfigFileCreate().createFile(path);
		return WorkConfigFileWrite.writeToFileOW(file, integrationFixInfo.get("header") + content + integrationFixInfo.get("footer"));
	}
	
	private boolean isInsideConfigsDir(String path) {
		try {
			// Canonical paths resolve "." and ".." segments, so the comparison is made on real
			// locations and not on the text that was passed in.
			String base = new File(DeeDeployWork.getInstance().getWorkDir()+"/"+"/dee_Config/configs").getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator suffix rejects sibling names such as "configsX" and the base directory
			// itself, so only paths strictly below configs pass.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}
}
