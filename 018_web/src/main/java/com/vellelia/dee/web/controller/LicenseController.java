/*
 * Serves the licence page. "reloadLic" reads the licence text from the first file in the work
 * directory whose name ends in "lic", or failing that from the "bokedeelic" environment variable.
 * It stores the text in the system property BokeDee_Lic_Info and then runs LicUtils' licInfo and
 * parsedLicInfo. "getLicInfo" reports the project name, end date and whole days remaining from
 * LicInfoSingleton as JSON, or its error message when no end date is set.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.lic.parse.LicInfoSingleton;
import com.vellelia.dee.lic.parse.LicUtils;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.WorkConfigFileRead;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LicenseController {
	/**
	 * Name of the environment variable used when the work directory has no licence file.
	 */
	private final String BOKEDEELIC = "bokedeelic";
	
	protected transient Log logger = LogFactory.getLog(this.getClass());
	
	@RequestMapping(path = "licenseController.do", produces = { "text/plain;charset=UTF-8" }, method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {		
		String actionType = request.getParameter("actionType");
		if("reloadLic".equals(actionType)){
			setLicInfo();
			
			// The success text is returned whenever setLicInfo does not throw.
			return "证书加载成功";
		} else if("getLicInfo".equals(actionType)){
			// 证书未能加载（无结束日期）时显示其错误信息
			if (LicInfoSingleton.getInstance().getEndDate() == null) {
				return LicInfoSingleton.getInstance().getErrorMessage();
			}
			Map data = new HashMap();
			data.put("projectName", LicInfoSingleton.getInstance().getProjectName());
			data.put("endDate", new SimpleDateFormat("yyyy-MM-dd").format(LicInfoSingleton.getInstance().getEndDate()));
			// Whole days left are truncated by integer division. An end 9.5 days away gives 9, and
			// a passed end date gives zero or a negative number.
			data.put("remainingDays", ((LicInfoSingleton.getInstance().getEndDate().getTime() - System.currentTimeMillis()) / 1000 / 60 / 60 / 24));
			return JSONUtil.toJson(data);
		}
		// Any other actionType gets a null reply.
		return null;
	}
	
	private void setLicInfo(){
		WorkConfigFileRead wcfr = new WorkConfigFileRead(DeeDeployWork.getInstance().getWorkDir());
		File workDirFile = wcfr.readFileByPath(DeeDeployWork.getInstance().getWorkDir());
		// The name test is a plain suffix, so both "x.lic" and "xlic" match. When several files
		// match, the first one in listing order is used.
		File[] workDirSubFiles = workDirFile.listFiles();
		String fileLic = null;
		if(workDirSubFiles != null && 
				workDirSubFiles.length > 0){
			for(File workDirSubFile:workDirSubFiles){
				if(workDirSubFile.getName().endsWith("lic")){
					fileLic = FileReadUtil.readContent(workDirSubFile);
					break;
				}
			}
		}
		
		// 工作目录下没有证书文件时，改用环境变量中的证书
		if(fileLic == null){
			// If neither a file nor the variable is present, BokeDee_Lic_Info keeps whatever value
			// it already had before the LicUtils calls run.
			if(System.getenv(BOKEDEELIC) != null){
				System.setProperty("BokeDee_Lic_Info", System.getenv(BOKEDEELIC));
			}
		} else {
			System.setProperty("BokeDee_Lic_Info", fileLic);
		}
		
		// These two calls run only after the property is set, so they see the licence text just
		// loaded.
		LicUtils.licInfo();
		LicUtils.parsedLicInfo();
	}
}
