/*
 * Converts the reference fields of processor and public configuration maps between two forms. The
 * ValueLookUp methods replace a stored value with the "id" of the matching public deploy entry,
 * and the IdLookUp methods replace an id with that entry's "text". Each method reads the attribute
 * descriptions for the map's type through ICoreDataAccess. For each described attribute present in
 * the map, it looks up the entry in a json file named after the attribute type and overwrites the
 * field in place. Fields with no matching entry keep their value.
 */
package com.vellelia.dee.web.data.access;

import com.vellelia.dee.web.deploy.constant.MpRefTypeConstant;

import java.util.List;
import java.util.Map;

public class DeployDataFieldValueLookUp {
	
	/**
	 * <p>Description: 映射公有加工配置项字段值(将值领域地址转换为ID) </p>
	 * @param map
	 * @return
	 */
	public static Map publicDeployFieldValueLookUp(Map map,ICoreDataAccess coreDataAccess,IDeployDataAccess deployDataAccess){
		String bigType = (String)map.get("bigType");
		String smallType = (String)map.get("smallType");
		List descAttrs = null;
		// Public descriptions are grouped by bigType; the entry whose "type" equals smallType,
		// ignoring case, supplies the attribute list.
		List plubicDesc = coreDataAccess.findPdPropDescribe(bigType);
		if(plubicDesc != null){
			for(int i = 0 ; i < plubicDesc.size() ; i++){
				if(((String)((Map)plubicDesc.get(i)).get("type")).equalsIgnoreCase(smallType)){
					descAttrs = (List)((Map)plubicDesc.get(i)).get("attr");
					break;
				}
			}
			if(descAttrs != null){
				for(int i = 0 ; i < descAttrs.size() ; i++){
					String attrName = (String)((Map)descAttrs.get(i)).get("name");
					String attrType = (String)((Map)descAttrs.get(i)).get("type");
					if(map.containsKey(attrName)){
						Map pbMap = null;
						// Unlike the processor variant, every described attribute with a non-null
						// type is treated as a reference here, with no filter on the type.
						if(attrType != null){
							// The attribute type names the file to search: "abc_x" reads
							// "abc.json" and "abc" reads "abc.json" as well.
							if(attrType.split("_").length > 1){
								pbMap = deployDataAccess.findPublicDeployMap((String)map.get(attrName), attrType.split("_")[0] + ".json");
							}else{
								pbMap = deployDataAccess.findPublicDeployMap((String)map.get(attrName), attrType + ".json");
							}
							if(pbMap != null){
								// The caller's map is edited directly, so the map returned is the
								// same object that was passed in.
								map.put(attrName, pbMap.get("id"));
							}
							
						}
					}
				}
			}
			return map;
		}else{
			return map;
		}
	}
	/**
	 * Applies the single-map value lookup to each element of the list; a null or empty list is
	 * returned unchanged.
	 */
	public static List mpDeployFieldValueLookUp(List<Map> mpList, ICoreDataAccess coreDataAccess,
			IDeployDataAccess deployDataAccess){
		if(mpList != null && !mpList.isEmpty()){
			for(int i = 0; i < mpList.size(); i++){
				Map fvMap = mpDeployFieldValueLookUp(mpList.get(i),coreDataAccess,deployDataAccess);
				// The single-map call has already updated this element and returned it, so putAll
				// brings in nothing new.
				mpList.get(i).putAll(fvMap);
			}
		}
		return mpList;
	}
	/**
	 * <p>Description: 映射加工配置项字段值(将值领域地址转换为ID) </p>
	 * @param map
	 * @return
	 */
	public static Map mpDeployFieldValueLookUp(Map map ,ICoreDataAccess coreDataAccess,IDeployDataAccess deployDataAccess){
		String smallType = (String)map.get("smallType");
		List descAttrs = null;
		// The description is found by smallType alone, checking transformers first, then IEPS,
		// then OEPS, and the first non-null one is used.
		Map mpDesc = coreDataAccess.findTransformerByTypeMap(smallType);

		if(mpDesc == null){
			mpDesc = coreDataAccess.findIEPSByTypeMap(smallType);
		}
		if(mpDesc == null){
			mpDesc = coreDataAccess.findOEPSByTypeMap(smallType);
		}
		if(mpDesc != null){
			descAttrs = (List)mpDesc.get("attr");
			if(descAttrs != null){
				for(int i = 0 ; i < descAttrs.size() ; i++){
					String attrName = (String)((Map)descAttrs.get(i)).get("name");
					String attrType = (String)((Map)descAttrs.get(i)).get("type");
					// Only attribute types listed in MpRefTypeConstant.GGPZ_TYPE are treated as
					// references to public deploy entries; other attributes keep their values.
					if(MpRefTypeConstant.GGPZ_TYPE.contains(attrType)){
						if(map.containsKey(attrName)){
							Map pbMap = null;
							if(attrType.split("_").length > 1){
								pbMap = deployDataAccess.findPublicDeployMap((String)map.get(attrName), attrType.split("_")[0] + ".json");
							}else{
								pbMap = deployDataAccess.findPublicDeployMap((String)map.get(attrName), attrType + ".json");
							}
							if(pbMap != null){
								map.put(attrName, pbMap.get("id"));
							}
						}
					}
				}
			}
			return map;
		}else{
			return map;
		}
	}
	
	
	
	/**
	 * <p>Description:  映射加工配置项字段值(将值ID转为领域地址)</p>
	 * @param mpList
	 * @param coreDataAccess
	 * @param deployDataAccess
	 * @return
	 */
	public static List mpDeployFieldIdLookUp(List<Map> mpList,ICoreDataAccess coreDataAccess,IDeployDataAccess deployDataAccess){
		if(mpList != null && !mpList.isEmpty()){
			for(int i = 0; i < mpList.size(); i++){
				Map fvMap = mpDeployFieldIdLookUp(mpList.get(i),coreDataAccess,deployDataAccess);
				mpList.get(i).putAll(fvMap);
			}
		}
		// A null or empty list is returned as is; otherwise each element is converted in place.
		return mpList;
	}
	/**
	 * <p>Description:  映射加工配置项字段值(将值ID转为领域地址) </p>
	 * @param map
	 * @param coreDataAccess
	 * @param deployDataAccess
	 * @return
	 */
	public static Map mpDeployFieldIdLookUp(Map map, ICoreDataAccess coreDataAccess, IDeployDataAccess deployDataAccess) {
		String smallType = (String) map.get("smallType");
		String bigType = (String) map.get("bigType");
		List descAttrs = null;
		// In this direction the description comes from a single lookup keyed by both bigType and
		// smallType.
		Map mpDesc = coreDataAccess.findMpConfigMap(bigType,smallType);
		if(mpDesc != null){
			descAttrs = (List)mpDesc.get("attr");
			if(descAttrs != null){
				for(int i = 0 ; i < descAttrs.size() ; i++){
					String attrType = (String)((Map)descAttrs.get(i)).get("type");
					if(MpRefTypeConstant.GGPZ_TYPE.contains(attrType)){
						String attrName = (String)((Map)descAttrs.get(i)).get("name");
						if(map.containsKey(attrName)){
							Map pbMap = null;
							if(attrType.split("_").length > 1){
								// findAllPublicDeployMap takes the file name first and the id
								// second, the reverse of the findPublicDeployMap calls above.
								pbMap = deployDataAccess.findAllPublicDeployMap(attrType.split("_")[0] + ".json", (String)map.get(attrName));
							}else{
								pbMap = deployDataAccess.findAllPublicDeployMap(attrType + ".json",(String)map.get(attrName));
							}
							if(pbMap != null){
								// The stored id is replaced by the entry's "text"; if no entry
								// matches, the id stays.
								map.put(attrName, pbMap.get("text"));
							}
						}
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * <p>Description: 映射公有加工配置项字段值(将值ID转为领域地址)  </p>
	 * @param map
	 * @param coreDataAccess
	 * @param deployDataAccess
	 * @return
	 */
	public static Map publicDeployFieldIdLookUp(Map map,ICoreDataAccess coreDataAccess,IDeployDataAccess deployDataAccess){
		String bigType = (String)map.get("bigType");
		String smallType = (String)map.get("smallType");
		List descAttrs = null;
		// Mirrors publicDeployFieldValueLookUp in how it chooses attributes and files, but it
		// turns ids back into "text" values.
		List plubicDesc = coreDataAccess.findPdPropDescribe(bigType);
		if(plubicDesc != null){
			for(int i = 0 ; i < plubicDesc.size() ; i++){
				if(((String)((Map)plubicDesc.get(i)).get("type")).equalsIgnoreCase(smallType)){
					descAttrs = (List)((Map)plubicDesc.get(i)).get("attr");
					break;
				}
			}
			if(descAttrs != null){
				for(int i = 0 ; i < descAttrs.size() ; i++){
					String attrName = (String)((Map)descAttrs.get(i)).get("name");
					String attrType = (String)((Map)descAttrs.get(i)).get("type");
					if(map.containsKey(attrName)){
						Map pbMap = null;
						if(attrType != null){
							if(attrType.split("_").length > 1){
								pbMap = deployDataAccess.findAllPublicDeployMap(attrType.split("_")[0] + ".json", (String)map.get(attrName));
							}else{
								pbMap = deployDataAccess.findAllPublicDeployMap(attrType + ".json",(String)map.get(attrName));
							}
							if(pbMap != null){
								map.put(attrName, pbMap.get("text"));
							}
							
						}
					}
				}
			}
			return map;
		}else{
			return map;
		}
	}
}
