/*
 * Backs up the deployment configuration folder into zip files named by timestamp, lists the
 * backups and their remarks, restores from a stored or uploaded zip, schedules periodic backups,
 * and sends an export zip for download. handleRequest dispatches on the actionType parameter. The
 * backup folder and its remarks.json, a map from backup name to remark, are shared by the listing,
 * delete and remark actions. A restore empties the config root, unzips, and then calls
 * configBackLoad to rebuild the compiled files and refresh the contexts and cached mappings. The
 * scheduled task handle lives in TimingTaskContextManage, so rescheduling cancels the previous
 * task first.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.integration.timingtask.ConfigBackRunnable;
import com.vellelia.dee.integration.timingtask.TimingTaskContextManage;
import com.vellelia.dee.integration.util.ZipOperateUtil;
import com.vellelia.dee.integration.web.controller.util.HttpUtils;
import com.vellelia.dee.web.configsBuild.GenerateAndCreateBokeDeeConfig;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.ConfigFileCompileUtil;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.WorkConfigFileWrite;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 配置文件定期备份及备份还原Controller
 * <pre>
 * 这个类主要是对部署配置目录进行备份（压缩为zip压缩包）及从备份还原
 * </pre>
 */
@RestController
public class ConfigBackOperationController{
	// 日志输出工具
	protected Log logger = LogFactory.getLog(this.getClass());
	@Autowired
	public IDeployDataAccess deployDataAccess;
	@Autowired
	private ICoreDataAccess coreDataAccess;
	@Autowired
	private BusinessDataProcess businessDataProcess;
	@Autowired
	private GenerateAndCreateBokeDeeConfig createBokeDeeConfig;
	/**
	 * Holds the one scheduled backup future together with its scheduler; saveConfigBackCycle
	 * cancels that future and replaces it.
	 */
	@Autowired
	private TimingTaskContextManage ttm;
	/**
	 * Used after a restore to reload every integration context from the restored files.
	 */
	@Autowired
	private IntegrationContextManage icm;

	/**
	 * 请求分发--开始
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping(path = "configBackOperationController.do", produces = "text/plain;charset=UTF-8", method = {RequestMethod.GET,
			RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Each branch returns its own text result; a missing or unknown actionType falls through
		// to null.
		String actionType = request.getParameter("actionType");
		if ("saveConfigBackCycle".equals(actionType)) {// 设置自动备份周期任务
			String result = "success";
			String backCycle = request.getParameter("backCycle");
			try {
				// The cycle code is stored in the system config map, which is created when absent,
				// so findConfigBackCycleInfo can report it later.
				Map map = deployDataAccess.getSystemConfigMap();
				if(map==null) {
					map = new HashMap();
				}
				map.put("backCycle", backCycle);
				deployDataAccess.updateSystemConfigMap(map);
				
				// 停止已有的定时任务，重新添加定时任务
				ScheduledFuture<?> future = ttm.getFuture();
				ThreadPoolTaskScheduler threadPoolTaskScheduler = ttm.getThreadPoolTaskScheduler();
				if (future != null) {
					// Cancelling before scheduling keeps at most one backup task; without it each
					// save would add another. The true flag interrupts a backup that is already
					// running.
					future.cancel(true);
				}
				
				// Codes 1, 2 and 3 pick daily, weekly and monthly triggers; any other value, such
				// as 0, leaves no task scheduled after the cancel above.
				if ("1".equals(backCycle)) {
					ttm.setFuture(threadPoolTaskScheduler.schedule(new ConfigBackRunnable(), new CronTrigger("0 0 0 */1 * ?")));//每天凌晨
				} else if ("2".equals(backCycle)) {
		            ttm.setFuture(threadPoolTaskScheduler.schedule(new ConfigBackRunnable(), new CronTrigger("0 0 0 ? * SUN")));//每周星期天凌晨
				} else if ("3".equals(backCycle)) {
		            ttm.setFuture(threadPoolTaskScheduler.schedule(new ConfigBackRunnable(), new CronTrigger("0 0 1 1 * ?")));//每月1号凌晨
				}
			} catch (Exception e) {
				// The cycle is saved before scheduling, so if a later step fails the stored cycle
				// can differ from what is scheduled, and the caller gets the exception message.
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if ("findConfigBackCycleInfo".equals(actionType)) {// 获取备份周期、所有配置备份文件
			Map info = new HashMap();
			List<String> fileNames = new ArrayList<String>();
			List<Map> cbs = new ArrayList<Map>();
			
			Map map = deployDataAccess.getSystemConfigMap();
			// A missing map or key is reported as "0".
			Object backCycle = map==null?null:map.get("backCycle");
			info.put("backCycle", backCycle==null?"0":String.valueOf(backCycle));
			
			File file = new File(DeployConstant.DEPLOY_MAIN_CONFIGBACK_PATH);
			if (file.exists()) {
				File[] files = file.listFiles((dir, name) -> {
					return name.endsWith(".zip");
				});
				// Only the part before the first dot is kept, so a backup named by its
				// yyyyMMddHHmmss time yields just those 14 digits.
				Stream.of(files).forEach(f -> fileNames.add(f.getName().split("\\.")[0]));
			}
			
			File rf =new File(DeployConstant.DEPLOY_MAIN_CONFIGBACK_PATH+"/remarks.json");
			Map rm = rf.exists()?JSONUtil.fromJsonToMap(FileUtils.readFileToString(rf, "UTF-8")):new HashMap();
			
			// Sorted descending, ignoring case; for the 14-digit timestamp names this puts the
			// newest backup first.
			Collections.sort(fileNames, (first, second) -> second.compareToIgnoreCase(first));
			for(String fileName:fileNames) {
				Map tm = new HashMap();
				tm.put("time", fileName);
				// Backups without a remark get an empty string rather than null.
				tm.put("remarks", rm.get(fileName)!=null?rm.get(fileName):"");
				cbs.add(tm);
			}
			info.put("data", cbs);
			
			return JSONUtil.toJson(info);
		} else if ("saveConfigBackPoint".equals(actionType)) {// 立即备份配置并添加备份还原点
			String result = "success";
			File file = new File(DeployConstant.DEE_DEPLOYCONFIG_ROOT);
			// The timestamp becomes the backup name, which is also the key in remarks.json and the
			// name that configBackFile resolves.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			// When the config root is absent no zip is made, yet success is still returned.
			if (file.exists()) {
				String fileName = sdf.format(new Date());
				try {
					ZipOperateUtil.toZip(DeployConstant.DEE_DEPLOYCONFIG_ROOT, DeployConstant.DEPLOY_MAIN_CONFIGBACK_PATH + "/" + fileName + ".zip");
				} catch (Exception e) {
					result = e.getMessage();
					logger.error(e.getMessage(), e);
				}
			}
			return result;
		} else if ("configBackForTime".equals(actionType)) {// 选择某个时间的备份文件进行还原
			String result = "success";
			String fileName = request.getParameter("fileName");
			// A backup outside the backup folder, missing or not a whole zip is refused before the
			// old configuration is deleted, which is then left as it was.
			try {
				new ZipFile(configBackFile(fileName)).close();
			} catch (Exception e) {
				return e.getMessage();
			}
			// Deletes each child of the config root but keeps the root folder itself.
			String OldPath = DeployConstant.DEE_DEPLOYCONFIG_ROOT;
			File file = new File(OldPath);
			if (file.exists()) {
				File[] files = file.listFiles();
				for (File config : files) {
					FileUtils.deleteTree(config);
				}
			}
			
			try {
				// If extraction fails the old files are already gone, and the reload below still
				// runs on whatever was extracted.
				ZipOperateUtil.fromZip(configBackFile(fileName), DeployConstant.DEE_CONFIG);
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			
			// 重新加载数据至缓存
			configBackLoad();
			
			return result;
		} else if ("configImport".equals(actionType)) {// 选择导入配置进行还原
			String result = "success";
			
			// The uploaded zip is taken from the "file" field; a null, a value that is not a File,
			// or a broken zip fails in the ZipFile check and only its message is returned.
			Map map = HttpUtils.parseResquet(request);
			Object file = map.get("file");
			try {
				new ZipFile((File) file).close();
			} catch (Exception e) {
				return e.getMessage();
			}
			
			String OldPath = DeployConstant.DEE_DEPLOYCONFIG_ROOT;
			File OldFile = new File(OldPath);
			if (OldFile.exists()) {
				File[] files = OldFile.listFiles();
				for (File config : files) {
					FileUtils.deleteTree(config);
				}
			}
			try {
				// The upload was opened as a zip above, so "file" holds a File here.
				ZipOperateUtil.fromZip((File) file, DeployConstant.DEE_CONFIG);
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			
			// 重新加载数据至缓存
			configBackLoad();
			
			return result;
		} else if ("deleteConfigBackFile".equals(actionType)) {// 删除配置备份文件
			String result = "success";
			// fileNames is a JSON array of backup names without the .zip extension.
			List<String> list = (List<String>)JSONUtil.fromJson(request.getParameter("fileNames"), List.class);
			try {
				File rf =new File(DeployConstant.DEPLOY_MAIN_CONFIGBACK_PATH+"/remarks.json");
				boolean flag = rf.exists();
				Map rm = flag?JSONUtil.fromJsonToMap(FileUtils.readFileToString(rf, "UTF-8")):new HashMap();
				
				for(String fileName:list) {
					// A name that resolves outside the backup folder throws, which stops the loop
					// and skips the rewrite of remarks.json; earlier deletions stay done. A
					// missing file is not an error here.
					configBackFile(fileName).delete();
					rm.remove(fileName);
				}
				// The file is created when missing so the rewrite below has a file to write into.
				if(!flag) {
					FileUtils.createFile(rf);
				}
				// The whole remaining map is written back as formatted JSON, replacing the old
				// content.
				WorkConfigFileWrite.writeToFileOW(rf, JavaFormatJson.formatJson(JSONUtil.toJson(rm))); 
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		} else if ("saveRemarks".equals(actionType)) {// 备注
			String result = "success";
			String time = request.getParameter("time");
			String remarks = request.getParameter("remarks");
			try {
				File rf =new File(DeployConstant.DEPLOY_MAIN_CONFIGBACK_PATH+"/remarks.json");
				boolean flag = rf.exists();
				Map rm = flag?JSONUtil.fromJsonToMap(FileUtils.readFileToString(rf, "UTF-8")):new HashMap();
				// The time parameter is the backup name used as the key; an existing remark is
				// replaced, and the name is not checked against existing backups.
				rm.put(time, remarks);
				if(!flag) {
					FileUtils.createFile(rf);
				}
				WorkConfigFileWrite.writeToFileOW(rf, JavaFormatJson.formatJson(JSONUtil.toJson(rm))); 
			} catch (Exception e) {
				result = e.getMessage();
				logger.error(e.getMessage(), e);
			}
			return result;
		}
		return null;
	}

	/**
	 * 配置文件导出--开始
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping(path = "configExport.do", produces = "multipart/form-data", method = { RequestMethod.GET,
			RequestMethod.POST })
	public ResponseEntity<byte[]> configExport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String actionType = request.getParameter("actionType");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		
		// Only the configExport action produces a download; any other value returns null.
		if ("configExport".equals(actionType)) {
			File file = new File(DeployConstant.DEE_DEPLOYCONFIG_ROOT);
			
			String fileName = sdf.format(new Date());	
			// Written to the temp folder, so a restore point taken in the same second is not overwritten.
			String newFilePath = System.getProperty("java.io.tmpdir") + "/" + fileName + ".zip";
			if (file.exists()) {
				// The export zip is only for the download and is deleted in the finally below.
				ZipOperateUtil.toZip(DeployConstant.DEE_DEPLOYCONFIG_ROOT, newFilePath);
			}		

			File newFile = new File(newFilePath);
			// If the config root was missing no zip exists here, and the method returns null.
			if (newFile.exists()) {
				try{
					InputStream is = null;
					byte[] body = null;
					try  {
						is = new FileInputStream(newFile);
						// 创建一个byte[] 数组
						body = new byte[is.available()];
						// 读取流中的所有字节，并存储到字节数组中
						is.read(body);
						// 设置头部
						HttpHeaders headers = new HttpHeaders();
						// 设置文件在浏览器端展示的文件名
						headers.add("Content-Disposition", "attchement;filename=licence");
						HttpStatus statusCode = HttpStatus.OK;
						ResponseEntity<byte[]> entity = new ResponseEntity<byte[]>(body, headers, statusCode);
						// The return value is fixed before the finally blocks run, so the bytes
						// already read are sent even though the stream is then closed and the temp
						// zip deleted.
						return entity;
					} finally {
						if (is != null) {
							is.close();
						}
					} 
				} catch (Exception e) {
					// Read errors are logged and the method falls through to return null, after
					// the temp zip is deleted.
					logger.error("\u914d\u7f6e\u5bfc\u51fa\u5931\u8d25", e);
				} finally {
					// 删除临时zip文件
					newFile.delete();
				}
			}
		}
		
		return null;
	}

	/**
	 * 获取备份目录下指定名称的备份文件
	 * @param fileName 备份文件名称（不含扩展名）
	 * @return 备份文件
	 * @throws Exception 
	 */
	private File configBackFile(String fileName) throws Exception {
		File baseDir = new File(DeployConstant.DEPLOY_MAIN_CONFIGBACK_PATH);
		File file = new File(DeployConstant.DEPLOY_MAIN_CONFIGBACK_PATH + "/" + fileName + ".zip");
		// Both paths are made canonical so that ".." and links are resolved before the prefix
		// test. Adding the separator stops a sibling folder whose name merely starts with the
		// backup folder's name from passing. For example, the name "../x" resolves to the parent
		// folder and is refused.
		String baseCanonical = baseDir.getCanonicalPath();
		String fileCanonical = file.getCanonicalPath();
		if (!fileCanonical.startsWith(baseCanonical + File.separator)) {
			throw new Exception(fileName + "不在备份目录内");
		}
		return file;
	}

	/**
	 * 重新加载数据至缓存
	 */
	private void configBackLoad(){
		// 删除配置文件方法
		ConfigFileCompileUtil.deleteConfigFile();
		// 重新编译配置文件
		logger.info("\u914d\u7f6e\u8fd8\u539f\u914d\u7f6e\u6587\u4ef6\u7f16\u8bd1\u4fe1\u606f[" + ConfigFileCompileUtil.buildConfigFile(deployDataAccess, coreDataAccess, businessDataProcess, createBokeDeeConfig, "build_run", deployDataAccess.findAllInterfaceList()) + "]");
		// 加载所有接口配置至缓存
		icm.reloadAllIntegrationContext();
		// 重新加载需要缓存的内容配置
		List servletMappingConfig = deployDataAccess.findPublicDeployList("ServletActionMapping.json");
		// Runs after the compiled files are rebuilt and the contexts reloaded, so the mappings
		// read here come from the restored configuration.
		List webServiceMappingConfig = deployDataAccess.findPublicDeployList("WebServiceActionMapping.json");
		String permissionSettingsConfig =  deployDataAccess.findPermissionSettings();
		// The map from getCacheConfig is updated in place and is not passed back to
		// deployDataAccess.
		Map cacheConfig = deployDataAccess.getCacheConfig();
		cacheConfig.put("servletMappingConfig", servletMappingConfig);
		cacheConfig.put("webServiceMappingConfig", webServiceMappingConfig);
		// Permission settings are read as a JSON string and cached as a parsed List.
		cacheConfig.put("permissionSettingsConfig", JSONUtil.fromJson(permissionSettingsConfig,List.class));
	}
}
