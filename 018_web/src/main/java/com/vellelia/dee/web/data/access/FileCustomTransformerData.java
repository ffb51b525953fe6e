/*
 * Reads user-added transformer definitions and FTL templates from dee_Config/customTransformers
 * under the deploy work directory, for FileCoreDataAccess to merge with its bundled ones.
 */
package com.vellelia.dee.web.data.access;

import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从本地文件中获取自定义转换器信息及ftl。
 *
 */
public class FileCustomTransformerData {
	public static List fileCustomTransformer(){
		// The path is rebuilt on each call from the current work directory.
		File file =new File(DeeDeployWork.getInstance().getWorkDir()+"/"+"dee_Config"+"/"+"customTransformers"+"/"+"messageProcessorConfig"+"/"+"Transformer.json");
		String customTransformerContent=FileReadUtil.readContent(file,"UTF-8");
		// An empty or whitespace-only file yields null, which allTransformerSList treats as no
		// custom transformers.
		if(customTransformerContent !=null && customTransformerContent.trim().length()>0){
			return JSONUtil.fromJson(customTransformerContent, List.class);
		}else{
			return null;
		}
	}
	
	public static Map<String, String> fileCustomFtlConfig() throws IOException{
		Map<String, String> map = new HashMap<String, String>();
		String path = DeeDeployWork.getInstance().getWorkDir()+"/"+"dee_Config"+"/"+"customTransformers"+"/"+"ftlConfig";
		File[] files = new File(path).listFiles();
		String fileName = "";
		// listFiles gives null when the ftlConfig directory is missing, and then the empty map is returned.
		if (files == null) {
			return map;
		}
		for (File file : files) {
			if ((fileName = file.getName()).endsWith(".ftl")) {
				// Custom templates are decoded as GBK, unlike the bundled ones read as UTF-8, and
				// are keyed by file name.
				map.put(fileName, FileUtils.readFileToString(file, "GBK"));
			}
		}
		return map;
	}
}
