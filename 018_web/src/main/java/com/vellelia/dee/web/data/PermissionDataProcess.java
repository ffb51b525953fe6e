/*
 * Merges several permission trees of the same shape into one, and turns a checked tree into a map
 * of selected actions. integratePermission uses the first tree as the base and pairs each top node
 * with the node of equal "text" in every other tree through findSameNode. integrateNode then
 * merges each group recursively, so a merged node is checked if any node in its group is checked.
 * convertTreeToPermission walks the module, entity and action levels and keeps only the checked
 * entries.
 */
package com.vellelia.dee.web.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PermissionDataProcess {
	protected transient Log logger = LogFactory.getLog(getClass()); 
	/**
	 * 将多个node整合成同一个node
	 * @param tempList
	 * @return
	 */
	private Map integrateNode(List<Map> tempList){
		// The group's first node becomes the merged node and is changed in place; its "checked"
		// flag can only be raised to true here, never cleared.
		Map node1 = tempList.remove(0);
		//循环查找需要整合到这个点的点,只要为true，就置为true
		for(int i = 0;i<tempList.size();i++){
			Map node2 = tempList.get(i);
			if((Boolean)node2.get("checked")){
				node1.put("checked", true);
				break;
			}
		}
		List children = new ArrayList();
		List<Map> children1 = (List<Map>)node1.get("children");
		if(children1!=null && children1.size()>0){
			for(int i = 0;i<children1.size();i++){
				//整合孩子节点
				List forGroup = new ArrayList();
				forGroup.add(children1.get(i));
				for(int j = 0;j<tempList.size();j++){
					Map node2 = tempList.get(j);
					// findSameNode throws if another tree lacks a child with this text, so every
					// tree must carry the same labels at each level.
					forGroup.add(findSameNode((String) children1.get(i).get("text"),(List<Map>)node2.get("children")));
				}
				children.add(integrateNode(forGroup));
			}
		}
		node1.put("children", children);
		return node1;
	}
	/**
	 * 从多个同结构的权限中整合得到一份权限树
	 * @param permissions
	 * @return
	 */
	public List integratePermission(List<List> permissions){
		// A single tree is returned as it is; with two or more, remove(0) below takes the base
		// tree out of the caller's list.
		if(permissions.size()<2 && permissions.size()>0){
			return permissions.get(0);
		}else if(permissions.size()==0){
			return new ArrayList();
		}
		List list = new ArrayList();
		//循环处理
		List<Map> tempList1 = permissions.remove(0);
		//外层循环
		for(int i = 0;i < tempList1.size();i++){
			List forGroup = new ArrayList();
			forGroup.add(tempList1.get(i));
			for(int j = 0;j<permissions.size();j++){
				forGroup.add(findSameNode((String) tempList1.get(i).get("text"),(List) permissions.get(j)));
			}
			list.add(integrateNode(forGroup));
		}
		return list;
	}
	/**
	 * 根据text在一个List中找到相对应的node
	 * @param text
	 * @param nodes
	 * @return
	 */
	private Map findSameNode(String text,List<Map> nodes){
		for(int i = 0 ; i < nodes.size() ; i++){
			// Matching is by exact text, and with duplicate texts the first node wins.
			if(text.equals((String)nodes.get(i).get("text"))){
				return nodes.get(i);
			}
		}
		throw new RuntimeException("找不到相同的node");
	}
	/**
	 * 把selected取得的json数据转化为选中内容的map
	 * @param nodes
	 * @return
	 */
	public Map convertTreeToPermission(List<Map> nodes) {
		//循环数组
		Map result = new HashMap();
		// Any failure, such as a module without "children" or an action without "checked", is
		// logged and the partly filled result is returned.
		try {
			for (int i = 0; i < nodes.size(); i++) {
				Map module = nodes.get(i);
				List<Map> entityList = (List) module.get("children");
				List allDataList = new ArrayList();
				for (int j = 0; j < entityList.size(); j++) {
					List dataList = new ArrayList();
					Map entity = entityList.get(j);
					Map actionMap = new HashMap();
					List<Map> actionList = (List<Map>) entity.get("children");
					if (actionList != null) {
						for (int k = 0; k < actionList.size(); k++) {
							Map action = actionList.get(k);
							if ((Boolean) action.get("checked")) {
								dataList.add(action.get("actionType"));
							}
						}
					} else {
						// An entity with no action children is recorded with an empty action list
						// when it is itself checked.
						if ((Boolean) entity.get("checked")) {
							actionMap.put(entity.get("actionType"), dataList);
							allDataList.add(actionMap);
						}
					}
					// Example: entity actionType "user" with actions "add" checked and "del"
					// unchecked adds {"user":["add"]} to the module's list.
					if (dataList.size() > 0) {
						actionMap.put(entity.get("actionType"), dataList);
						allDataList.add(actionMap);
					}
				}
				if (allDataList.size() > 0) {
					// Each module key maps to a list of one-entry maps, one per entity that has a
					// selection.
					result.put(module.get("key"), allDataList);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}
}
