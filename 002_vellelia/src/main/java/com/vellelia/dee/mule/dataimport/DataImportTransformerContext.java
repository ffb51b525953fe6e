/*
 * Carries the data being imported through the import transformers, together with info, warning and
 * error beans. Each kind of bean is kept in a map from transformer name to the list of beans that
 * transformer added, in order. The add methods create a transformer's list when its first bean
 * arrives, and the remove methods drop a transformer's whole list. The map getters return the live
 * maps, so callers see the stored lists and can change them.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.dee.mule.dataimport.msgbean.AbstractMessageBean;
import com.vellelia.dee.mule.dataimport.msgbean.ErrorBean;
import com.vellelia.dee.mule.dataimport.msgbean.InfoBean;
import com.vellelia.dee.mule.dataimport.msgbean.WarnBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据采集（数据导入）的处理上下文
 * 
 *
 */
public class DataImportTransformerContext implements Serializable{
	
	private static final long serialVersionUID = -5711479528898403008L;

	/**
	 * Keys are the transformer names passed by callers; AbstractDataImportTransformer passes its
	 * own getName().
	 */
	private Map<String,List<AbstractMessageBean>> infosMap = new HashMap<String,List<AbstractMessageBean>>();
	
	private Map<String,List<AbstractMessageBean>> warnsMap = new HashMap<String,List<AbstractMessageBean>>();
	
	private Map<String,List<AbstractMessageBean>> errorsMap = new HashMap<String,List<AbstractMessageBean>>();
	
	private Object data;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void addInfo(String transformerName, InfoBean infoBean){
		// A null transformerName is a valid HashMap key, so beans added with a null name are
		// grouped under null.
		if(infosMap.get(transformerName)==null){
			List<AbstractMessageBean> infos = new ArrayList<AbstractMessageBean>();
			infos.add(infoBean);
			infosMap.put(transformerName, infos);
		}else{
			infosMap.get(transformerName).add(infoBean);
		}
	}
	
	public void addWarn(String transformerName, WarnBean warnBean){
		if(warnsMap.get(transformerName)==null){
			List<AbstractMessageBean> warns = new ArrayList<AbstractMessageBean>();
			warns.add(warnBean);
			warnsMap.put(transformerName, warns);
		}else{
			warnsMap.get(transformerName).add(warnBean);
		}
	}
	
	public void addError(String transformerName, ErrorBean errorBean){
		if(errorsMap.get(transformerName)==null){
			List<AbstractMessageBean> errors = new ArrayList<AbstractMessageBean>();
			errors.add(errorBean);
			errorsMap.put(transformerName, errors);
		}else{
			errorsMap.get(transformerName).add(errorBean);
		}
	}
	
	/**
	 * Removing a name that has no entries does nothing.
	 */
	public void removeInfo(String transformerName){
		infosMap.remove(transformerName);
	}
	
	public void removeWarn(String transformerName){
		warnsMap.remove(transformerName);
	}
	
	public void removeError(String transformerName){
		errorsMap.remove(transformerName);
	}
	
	public Map<String, List<AbstractMessageBean>> getErrorsMap() {
		return errorsMap;
	}

	public Map<String, List<AbstractMessageBean>> getInfosMap() {
		return infosMap;
	}

	public Map<String, List<AbstractMessageBean>> getWarnsMap() {
		return warnsMap;
	}
}
