/*
 * Converts lists of field descriptions, each a string map, by replacing type codes with names from
 * the lookup table that coreDataAccess returns. One method targets XML and the other Excel.
 * Neither changes its input maps, because each result entry is a copy.
 */
package com.vellelia.dee.web.simpleDeploy.util;

import com.vellelia.dee.web.data.access.ICoreDataAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YigoFieldTypeMapping {

	/**
	 * Each input map holding fieldType or dataType yields one copy per key found. A map with both
	 * keys gives two entries, each converted on its own key only. Maps with neither key are
	 * dropped, and codes absent from the table stay as they were.
	 */
	public static List<Map<String, String>> yigoTypeToXmlType(ICoreDataAccess coreDataAccess, List<Map<String,String>> listMap){
		List<Map<String, String>> list = new ArrayList<>();
		Map<String, String> typeMap = coreDataAccess.getYigoFieldTypeMap();
		for (Map<String, String> map : listMap) {
			if (map.containsKey("fieldType")){
				Map<String, String> map2 = new HashMap<String, String>(map);
				String fieldType = map2.get("fieldType").toString();
				if (typeMap.containsKey(fieldType)){
					map2.put("fieldType", typeMap.get(fieldType));
				}
				list.add(map2);
			}
			
			if (map.containsKey("dataType")) {
				Map<String, String> map2 = new HashMap<String, String>(map);
				String fieldType = map2.get("dataType").toString();
				if (typeMap.containsKey(fieldType)){
					map2.put("dataType", typeMap.get(fieldType));
				}
				list.add(map2);
			}
		}
		return list;
	}

	public static List<Map<String, String>> yigoTypeToExcelType(ICoreDataAccess coreDataAccess, List<Map<String,String>> listMap){
		List<Map<String, String>> list = new ArrayList<>();
		Map<String, String> typeMap = coreDataAccess.getYigoFieldTypeMap();
		for (Map<String, String> map : listMap) {
			if (map.containsKey("type")){
				Map<String, String> map2 = new HashMap<String, String>(map);
				String fieldType = map2.get("type").toString();
				if (typeMap.containsKey(fieldType)){
					// Only codes found in the table reach the renaming below, so an unknown code
					// is copied unchanged.
					String type = typeMap.get(fieldType);

					//自定义EXCEL取值时的类型默认值
					if (type.equals("TimeStamp")) {
						type = "Date";
					}
					else if (type.equals("Int")) {
						type = "Integer";
					}
					else if (type.equals("double")) {
						type = "Double";
					}

					map2.put("type", type);

				}

				list.add(map2);
			}
		}
		return list;
	}
	
}
