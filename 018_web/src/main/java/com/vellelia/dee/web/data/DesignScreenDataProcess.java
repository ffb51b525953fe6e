/*
 * Moves one message processor a single place within a screen's list of a given type and saves the
 * result. Each move reads the typed list through the injected deploy data access and swaps the
 * matching entry with its neighbour. It then puts the list back into the screen's full processor
 * map under the same type key. Finally it overwrites the service file with that whole map as JSON.
 */
package com.vellelia.dee.web.data;

import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.WorkConfigFileWrite;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("designScreenDataProcess")
public class DesignScreenDataProcess {
	
	@Autowired
	private IDeployDataAccess deployDataAccess;
	
	public void mpMoveDown(String interfaceId,String screenId, String mpId, String type) throws IOException{
		List<Map> list = deployDataAccess.findMessageProcessorList(interfaceId,screenId,type);
		int size = list.size();
		Map m = null;
		for(int i = 0; i < size; i++){
			if(list.get(i).get("id").equals(mpId)){
				// A processor already at the end returns without writing anything; if no id
				// matches, the loop ends and the unchanged list is still written to the file.
				if(i == size - 1){//最后  不移动直接返回
					return;
				}
				// Example: ids [a,b,c], moving b removes index 1 and reinserts it at index 2,
				// giving [a,c,b].
				m = list.remove(i);
				list.add(i + 1, m);
				break;
			}
		}
		Map map = deployDataAccess.findAllMessageProcessorMap(interfaceId,screenId);
		map.put(type, list);
		File f = new File(deployDataAccess.findServiceFilePath(interfaceId, screenId));
		WorkConfigFileWrite.writeToFileOW(f, JSONUtil.toJson(map));
	}
	
	public void mpMoveUp(String interfaceId,String screenId, String mpId, String type) throws IOException{
		List<Map> list = deployDataAccess.findMessageProcessorList(interfaceId,screenId,type);
		int size = list.size();
		Map m = null;
		for(int i = 0; i < size; i++){
			if(list.get(i).get("id").equals(mpId)){
				m = list.remove(i);
				// For index 0 the method returns before the file is rewritten, so the saved order
				// stays as it was.
				if(i == 0){//第一个  不移动直接返回
					return;
				}
				// Example: ids [a,b,c], moving c removes index 2 and inserts it at index 1, giving
				// [a,c,b].
				list.add(i - 1, m);
				break;
			}
		}
		Map map = deployDataAccess.findAllMessageProcessorMap(interfaceId,screenId);
		map.put(type, list);
		File f = new File(deployDataAccess.findServiceFilePath(interfaceId, screenId));
		WorkConfigFileWrite.writeToFileOW(f, JSONUtil.toJson(map));
	}
}
