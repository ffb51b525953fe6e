/*
 * Merges the bundled default connectors from the classpath into the work directory's BaseConfig
 * Connector.json. It parses the existing file when it is not blank, and appends each default
 * connector whose id is not already present, leaving existing entries untouched. It then
 * overwrites the file with the formatted JSON of the merged list.
 */
package com.vellelia.dee.web.data;

import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.WorkConfigFileRead;
import com.vellelia.dee.web.util.WorkConfigFileWrite;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 官方预集成connector操作类
public class DefaultBaseConfigProcess {
	public static void addDefaultConnector() {
		WorkConfigFileRead workConfigFolderRead = new WorkConfigFileRead(DeeDeployWork.getInstance().getWorkDir());
		String connector_json = "Connector.json";
		File file = workConfigFolderRead.readFileByPath(DeeDeployWork.getInstance().getWorkDir()+"/dee_Config/deployConfig/BaseConfig" + "/"
				+connector_json);
		String data = FileReadUtil.readContent(file);
		List<Map> list = new ArrayList<Map>();
		// A blank file is treated as an empty list, so every default connector is written.
		if(data.trim().length()!=0) {
			list = (List<Map>) JSONUtil.fromJson(data, List.class);
		}
		List<Map> defaultConnector = getDefaultConnector();
		//检查connector与default中存在id相同的,
		if(list.size()!=0) {
			// A default connector is appended only when no existing entry has the same id, so
			// entries the user has already configured are left as they are.
			for (Map m : defaultConnector) {
				Object id = m.get("id");
				boolean isExist = false;
				for(Map obj : list) {
					if(id.equals(obj.get("id"))) {
						isExist = true;
						break;
					}
				}
				if(!isExist) {
					list.add(m);
				}
			}
		}
		else {
			list.addAll(defaultConnector);
		}
		
		WorkConfigFileWrite.writeToFileOW(file, JavaFormatJson.formatJson(JSONUtil.toJson(list)));
	}
	
	private static List<Map> getDefaultConnector(){
		
		String defaultConnector=FileReadUtil.readFileWithCl("coreConfig/fixConfig/defaultConnector.json");
		List<Map> list = (ArrayList<Map>) JSONUtil.fromJson(defaultConnector, List.class);
		return list;
	}
}
