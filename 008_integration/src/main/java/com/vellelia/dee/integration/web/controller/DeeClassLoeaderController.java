/*
 * Dispatches on the actionType parameter to manage a class loader and a directory of extension
 * JARs named by the extend_path system property. Uploads, deletes and listings work on that
 * directory. Two JSON sidecar files in it are read and rewritten on each call: IgnoreInfo maps a
 * file name to an ignore status, and remarks.json maps an absolute path to remark text.
 * refreshIgnoreInfo keeps IgnoreInfo in step with uploads and deletes. Most actions answer
 * "success" as plain text, the listing answers a JSON array, and any exception's message becomes
 * the response.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.classloader.DeeClassLoaderHelper;
import com.vellelia.dee.integration.web.controller.util.HttpUtils;
import com.vellelia.dee.web.util.WorkConfigFileWrite;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DeeClassLoeaderController {

	/**
	 * Action names are compared case-sensitively with actionType, except DELETE_FILE_LIST, which
	 * is the name of the request parameter holding the JSON list of paths to delete.
	 */
	private final String RELEASE_CLASSLOADER = "releaseCLassLoader";
	private final String RESET_CLASSLOADER = "resetCLassLoader";
	private final String UPLOAD_JAR = "uploadJar";
	private final String DELETE_JAR = "deleteJar";
	private final String GET_JAR_LIST = "getJarList";
	private final String DELETE_FILE_LIST = "deleteFileList";
	private final String REFRESH_IGNOREINFO = "refreshIgnoreInfo";
	private final String SAVEREMARKS = "saveRemarks";

	
	@RequestMapping(path = "deeClassLoeaderController.do", produces = "text/plain;charset=UTF-8", method = {
			RequestMethod.GET, RequestMethod.POST })
	public String handleMessage(HttpServletRequest request, @RequestParam("actionType") String actionType) {
		String result = "success";

		try {
			// Each branch returns when it matches, so one action runs per call; an unknown
			// actionType falls through and still answers "success".
			if (RELEASE_CLASSLOADER.equals(actionType)) {
				DeeClassLoaderHelper.releaseLoader();
				return result;
			}
			if (RESET_CLASSLOADER.equals(actionType)) {
				// The old loader is released before getClassLoader is called again, in that order.
				DeeClassLoaderHelper.releaseLoader();
				DeeClassLoaderHelper.getClassLoader();
				return result;
			}
			if (UPLOAD_JAR.equals(actionType)) {
				String extend_path = System.getProperty("extend_path");
				// Without extend_path the upload is skipped but still reports success. The parsed
				// file is copied under its own name into the directory, replacing a same-named
				// JAR, then recorded in IgnoreInfo with status 0.
				if (StringUtils.isNotEmpty(extend_path)) {
					Map map = HttpUtils.parseResquet(request);
					Object file = map.get("file");
					FileUtils.copyFile((File) file,
							new File(System.getProperty("extend_path") + "/" + ((File) file).getName()));
					refreshIgnoreInfo(((File) file).getName(), 0);
				}
				return result;
			}
			if (DELETE_JAR.equals(actionType)) {
				String deleteFileList = request.getParameter(DELETE_FILE_LIST);
				List fileList = (List) JSONUtil.fromJson(deleteFileList, List.class);
				for (Object o : fileList) {
					File f = new File((String) o);
					// Each path is checked before deletion. A path that canonicalizes outside
					// extend_path, or to the directory itself, stops the rest of the list, and its
					// message becomes the response. Entries handled before it stay deleted.
					if (!isInExtendPath(f)) {
						throw new RuntimeException("JAR can not be delete!");
					}
					if (f.exists())
						if (!f.delete()) {
							throw new RuntimeException("JAR can not be delete!");
						}
					// Status 2 drops the name from IgnoreInfo; this also happens for paths that
					// never existed.
					if(!f.exists()) {
						refreshIgnoreInfo(f.getName(),2);
					}
				}
				return result;
			}
			if (GET_JAR_LIST.equals(actionType)) {
				List<Map<String,Object>> fileList = new ArrayList<Map<String,Object>>();;
				String extend_path = System.getProperty("extend_path");
				if(StringUtils.isNotEmpty(extend_path)) {
					File rootDir = new File(extend_path);
					if(rootDir.isDirectory()) {
						try {
							// Only names ending in ".jar" are listed, so IgnoreInfo and
							// remarks.json never appear.
							File[] ext_files = rootDir.listFiles(new FilenameFilter() {
					            @Override
					            public boolean accept(File dir, String name) {
					                return name.endsWith(".jar");
					            }
					        });
									// Without IgnoreInfo every JAR reports ignoreStatus 0.
									Map<String,Integer> msi = null;
									File ignoreInfo = new File(extend_path+"/IgnoreInfo");
									if(ignoreInfo.exists()) {
										String fileStr = FileUtils.readFileToString(ignoreInfo, StandardCharsets.UTF_8);
										msi = JSONUtil.fromJsonToMap(fileStr);
									}else {
										msi = new HashMap<String,Integer>();
									}
									//增加备注显示
									File rf = new File(extend_path + "/remarks.json");
									// Remarks are looked up by absolute path, but ignore status by
									// bare file name.
									Map rm = rf.exists()?JSONUtil.fromJsonToMap(FileUtils.readFileToString(rf, "UTF-8")):new HashMap();
									
					        // For a.jar with no IgnoreInfo entry and no remark, the entry is {url:
					        // its absolute path, ignoreStatus: 0, remarks: ""}. A read or parse
					        // error leaves the entries built so far, and they are still returned.
					        for(int i = 0 ;i<ext_files.length;i++) {
					        	Map<String,Object> m = new HashMap<>();
					        	m.put("url", ext_files[i].getAbsolutePath());
					        	m.put("ignoreStatus", msi.get(ext_files[i].getName())==null?0:msi.get(ext_files[i].getName()));
					        	m.put("remarks", rm.get(ext_files[i].getAbsolutePath())==null?"":rm.get(ext_files[i].getAbsolutePath()));
					        	fileList.add(m);
					        }
						}catch (Exception e) {}
					}
				}
				// Returns "[]" when extend_path is unset or not a directory.
				return JSONUtil.toJson(fileList);
			}
			if (REFRESH_IGNOREINFO.equals(actionType)) {
				String filePath =  request.getParameter("fileName");
				String ignoreInfo =  request.getParameter("ignoreStatus");
				// Only the last path segment is used, so "/x/y/a.jar" updates the a.jar entry. A
				// non-numeric ignoreStatus throws, and its message is returned.
				refreshIgnoreInfo(new File(filePath).getName(),Integer.valueOf(ignoreInfo));
					return result;
			}
			
			// The remark map is read, the url key is set to the new text, and the whole map is
			// rewritten as formatted JSON. Errors replace "success" with their message.
			if(SAVEREMARKS.equals(actionType)) {
				String fileName = request.getParameter("url");
				String remarks = request.getParameter("remarks");
				try {
					File rf = new File(System.getProperty("extend_path") + "/remarks.json");
					boolean flag = rf.exists();
					Map rm = flag ? JSONUtil.fromJsonToMap(FileUtils.readFileToString(rf, "UTF-8")) : new HashMap();
					rm.put(fileName, remarks);
					if (!flag) {
						com.vellelia.dee.web.util.FileUtils.createFile(rf);
					}
					WorkConfigFileWrite.writeToFileOW(rf, JavaFormatJson.formatJson(JSONUtil.toJson(rm)));
				} catch (Exception e) {
					result = e.getMessage();
				}
			}

		} catch (Exception e) {
			result = e.getMessage();
		}

		return result;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing, so "ext/../other.jar" counts as
	 * outside. Path.startsWith compares whole name elements, so "/ext2/a.jar" is not inside
	 * "/ext".
	 */
	private boolean isInExtendPath(File f) throws IOException {
		File base = new File(StringUtils.defaultString(System.getProperty("extend_path"))).getCanonicalFile();
		File target = f.getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

	/**
	 * Read-modify-write of IgnoreInfo: creates it empty when missing, applies the change, then
	 * overwrites it as JSON. Does nothing without extend_path. I/O and parse errors are swallowed,
	 * so callers never see a failure here.
	 */
	private void refreshIgnoreInfo(String fileName,int ignoreStatus) {
		String extend_path = System.getProperty("extend_path");
		if(StringUtils.isNotEmpty(extend_path)) {
			File ignoreInfo = new File(extend_path+"/IgnoreInfo");
			try {
				Map<String,Integer> msi = null;
				if(!ignoreInfo.exists()) {
					ignoreInfo.createNewFile();
					msi = new HashMap<String,Integer>();
				}else {
					String fileStr = FileUtils.readFileToString(ignoreInfo, StandardCharsets.UTF_8);
					msi = JSONUtil.fromJsonToMap(fileStr);
				}
				// status 2 removes the entry, any other status is stored
				if(ignoreStatus == 2) {
					msi.remove(fileName);
				}else {
					msi.put(fileName,ignoreStatus);
				}
				// false overwrites the file instead of appending.
				FileUtils.writeByteArrayToFile(ignoreInfo, JSONUtil.toJson(msi).getBytes(StandardCharsets.UTF_8),false);
			}catch (Exception e) {
			}
		}
	}

}
