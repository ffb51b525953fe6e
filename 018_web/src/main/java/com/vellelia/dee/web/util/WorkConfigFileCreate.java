/*
 * Builds and resets folders under a settable work directory: deploy, interface, base and mule
 * config folders beneath dee_Config, plus a log folder, and global and web service folders whose
 * paths come from constants. Each create method joins a path as a string, checks whether it
 * exists, and then calls mkdirs. The methods differ when the folder already exists: some return
 * true, some return false, and some clear its contents when asked. Every path built from workDir
 * uses the value from the latest setWorkDir.
 */
package com.vellelia.dee.web.util;

import com.vellelia.dee.web.deploy.constant.BuildContentConstant;
import com.vellelia.dee.web.deploy.constant.DeployConstant;

import java.io.File;
import java.io.IOException;

public class WorkConfigFileCreate {
	private String workDir;


	public WorkConfigFileCreate(String workDir){
		this.workDir = workDir;
	}

	public boolean createDeployFolder(){
		String mainDeployDir = workDir + "/dee_Config/deployConfig";
		File file = new File(mainDeployDir);
		if(!file.exists()){
			return file.mkdirs();
		}
		return true;
	}
	
	public boolean createInterfacesFolder(){
		String mainInterfacesDir = workDir + "/dee_Config/deployConfig/Interfaces";
		File file = new File(mainInterfacesDir);
		if(!file.exists()){
			return file.mkdirs();
		}
		return true;
	}
	
	/**
	 * Returns the folder only when this call created it, so an existing folder or a failed mkdirs
	 * gives null.
	 */
	public File createInterfaceFolder(String interfaceName){
		String mainInterfacesDir = workDir + "/dee_Config/deployConfig/Interfaces" + "/" + interfaceName;
		File file = new File(mainInterfacesDir);
		if(!file.exists() && file.mkdirs()){
			return file;
		}
		return null;
	}
	
	
	public boolean isInterfaceFolderExist(String interfaceName){
		String mainInterfacesDir = workDir + "/dee_Config/deployConfig/Interfaces" + "/" + interfaceName;
		File file = new File(mainInterfacesDir);
		if(!file.exists()){
			return false;
		}
		return true;
	}
	

	
	public boolean createBaseConfigFolder(){
		String mainBaseConfigDir = workDir + "/dee_Config/deployConfig/BaseConfig";
		File file = new File(mainBaseConfigDir);
		if(!file.exists()){
			return file.mkdirs();
		}
		return true;
	}
	
	public boolean createMuleConfigFolder(){
		String mainMuleConfigDir = workDir + "/dee_Config/configs";
		File file = new File(mainMuleConfigDir);
		if(!file.exists()){
			return file.mkdirs();
		}
		return true;
	}
	
	
	public boolean createLogFolder(){
		String mainLogDir = workDir + DeployConstant.LOG_PATH;
		File file = new File(mainLogDir);
		if(!file.exists()){
			return file.mkdirs();
		}
		// Unlike the sibling methods, this returns false for an existing log folder.
		return false;
	}


	// 创建全局配置目录
	public boolean createBokeDeeGlobalConfigFolder(boolean isDeleteExistFolder){
		// The path comes from the constant alone and ignores workDir.
		String dir = BuildContentConstant.GLOBAL_CONFIG_FOLDER;
		File file = new File(dir);
		if(file.exists() && isDeleteExistFolder){
			return deleteSubFiles(file);
		}else if(file.exists() && !isDeleteExistFolder){
			return false;
		}else{
			return file.mkdirs();
		}
	}

	// 创建发布webservice时生成的目录
	public boolean createBokeDeeWebServiceFolder(boolean isDeleteExistFolder){
		String dir = BuildContentConstant.WEBSERVICEMAPPING_CONFIG_FOLDER;
		File file = new File(dir);
		if(file.exists() && isDeleteExistFolder){
			return deleteSubFiles(file);
		}else if(file.exists() && !isDeleteExistFolder){
			return false;
		}else{
			return file.mkdirs();
		}
	}

	// 创建接口config目录
	public boolean createBokeDeeInterfaceFolder(String interfaceName, boolean isDeleteExistFolder){
		// An existing folder with isDeleteExistFolder false returns false.
		String dir = workDir + "/dee_Config/configs" + "/" + interfaceName;
		File file = new File(dir);
		if(file.exists() && isDeleteExistFolder){
			return  deleteSubFiles(file);
		}else if(!file.exists()){
			return file.mkdirs();
		}
		return false;
	}

	// 删除目录下的子文件
	public boolean deleteSubFiles(File file){
		// Only direct children are deleted and each delete result is ignored, so this reports true
		// even when a non-empty subfolder remains.
		File[] subFiles = file.listFiles();
		for(File subFile : subFiles){
			subFile.delete();
		}
		return true;
	}

	// 根据相对路径创建目录
	public boolean createFolderByRelativePath(String relativePath, boolean isDeleteExistFolder){
		// relativePath is appended without a separator, so "/logs" with workDir "/opt/w" gives
		// "/opt/w/logs".
		String dir = workDir + relativePath;
		File file = new File(dir);
		if(file.exists() && isDeleteExistFolder){
			// After FileUtils.deleteTree, control falls through to mkdirs, so the mkdirs result is
			// returned.
			FileUtils.deleteTree(file);
		}else if(file.exists() && !isDeleteExistFolder){
			return false;
		}
		return file.mkdirs();
	}

	public File createFile(String path){
		try {
			File file = new File(path);
			// An existing path is returned unchanged, and an IOException from FileUtils.createFile
			// is rethrown wrapped in a RuntimeException.
			if(file.exists()){
				return file;
			}
			file = FileUtils.createFile(path);
			return file;
		} catch (IOException e) {
			throw  new RuntimeException(e);
		}
	}


	public String getWorkDir() {
		return workDir;
	}

	public void setWorkDir(String workDir) {
		this.workDir = workDir;
	}

}
