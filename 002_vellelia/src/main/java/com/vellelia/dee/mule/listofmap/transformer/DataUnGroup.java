/*
 * Flattens a child list into its parent rows inside a list-of-maps flow variable. transformMessage
 * reads the source variable, then lookup walks down the path segments parsed from dataPath, and
 * process un-groups the rows found at the last segment. The result is stored under the target
 * variable, and the message itself is returned as it came in.
 */
package com.vellelia.dee.mule.listofmap.transformer;

import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.dee.mule.util.Utils;
import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class DataUnGroup  extends AbstractMessageTransformer{
	private String dataPath;
	private String source;
	private List<String>  fields;
	private String target;
	
	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException {
		
		// dataPath 如   OptCheckBOTP.OptCheckBODtlList.DefectMasterDtlList ,或者   OptCheckBOTP  ,或者  OptCheckBOTP.OptCheckBODtlList
		List<String> tablepaths = Utils.parseTablePath(this.dataPath);
		// The source variable must hold a List of Maps; any other shape fails on this cast.
		List<Map> sourceObject = ( List<Map>) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, this.source));
		List<Map> processedData = this.lookup(tablepaths,sourceObject);
		VariableUtil.saveVariable(message, this.target, processedData);
		
		
		return message;
	}

	/**
	 * Each row must hold a List under unGroupField; each Map in it, or each Map inside a nested
	 * List, becomes one new row. For example, row {id:1, items:[{a:2},{a:3}]} with field items
	 * yields {id:1,a:2} and {id:1,a:3}. A row whose list is empty produces no output rows.
	 */
	private List<Map> process(List<Map> targetList, String unGroupField) {
		List<Map> transfer = new ArrayList<Map>();
		for(Map m: targetList){
			Object child = m.get(unGroupField);
			if(child instanceof List){
				Map<String,Object> newValue = null;
				List childList = (List) child;
				for(Object o : childList){
					if(o instanceof Map){
						newValue = new CaseInsensitiveHashMap<Object>();
						newValue.putAll(m);
						// Child entries are put after the parent's, so a child key overrides a
						// parent key of the same name.
						newValue.putAll((Map)o);
						// Removed after both putAll calls, so the grouped list is dropped even if
						// a child map also carries that key.
						newValue.remove(unGroupField);
						transfer.add(newValue);
					} else {
						if(o instanceof List){
							List lol = (List)o;
							for(Object co: lol){
								if(co instanceof Map){
									newValue = new CaseInsensitiveHashMap<Object>();
									newValue.putAll(m);
									newValue.putAll((Map)co);
									newValue.remove(unGroupField);
									transfer.add(newValue);
								}  else{
									throw new RuntimeException("UnGroup transformer 消息类型不正确！");
								}
							}
						} else {
							throw new RuntimeException("UnGroup transformer 消息类型不正确！");
						}
						
					}
				}
			} else {
				// A null or non-List child value also ends here, failing the whole transform.
				throw new RuntimeException("UnGroup transformer 消息类型不正确！");
			}
		}
		
		return transfer;
	}

	/**
	 * Recurses one path segment per level: with one segment left it un-groups the rows here;
	 * otherwise it replaces each row's list under the first segment with the recursed result. Rows
	 * without a List under that segment are left untouched.
	 */
	private List<Map> lookup(List<String> tablePaths, List<Map> sourceObject)
			throws TransformerException {

		
		// Copying matters because remove(0) below would otherwise shrink the caller's list, which
		// the caller still reuses for its remaining sibling rows.
		List<String> remainedPaths = new ArrayList<String>();
		remainedPaths.addAll(tablePaths);
		if( remainedPaths.size()<2 ){
			List<Map> processedData =  this.process(sourceObject,remainedPaths.get(0));
			return processedData;
		} else {
			String nextTable = remainedPaths.get(0);
			remainedPaths.remove(0);
			for(Map<String,Object> dataLine : sourceObject){
				Object detailItem = dataLine.get(nextTable);
				if(detailItem!=null && detailItem instanceof List){
					List detailList = (List) detailItem;
					List<Map> processedData =  this.lookup(remainedPaths, detailList);
					dataLine.put(nextTable, processedData);
				} 
			}
		}
		
		
		// The same list is returned, its rows updated in place.
		return sourceObject;
	}

	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}


	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
