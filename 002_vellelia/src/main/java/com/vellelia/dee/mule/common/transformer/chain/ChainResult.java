/*
 * Holds the original input of a transformer chain plus every result the chain's transformers add,
 * kept two ways: by transformer name and by order of addition. addResult keeps both views in step,
 * and the getters expose them read-only.
 */
package com.vellelia.dee.mule.common.transformer.chain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 串连消息内随带的结果集<br>
 * 
 *
 */
public class ChainResult implements Serializable{

	
	private static final long serialVersionUID = 1830438744106577265L;
	
	private Map<String,ChainTransformerResult> resultMap= new HashMap<String,ChainTransformerResult>();
	
	/**
	 * Gets one entry per addResult call. A transformer that adds twice appears twice here, both
	 * times as the same ChainTransformerResult object that resultMap holds for its name.
	 */
	private List<ChainTransformerResult> resultList = new ArrayList<ChainTransformerResult>();
	
	private Object input;
	
	public ChainResult(Object input){
		this.input = input;
	}
	/**
	 * 添加结果
	 * 
	 * @param transformer
	 * @param result
	 */
	public void addResult(AbstractChainTransformer transformer, Object result){
		String transName = transformer.getName();
		ChainTransformerResult tr = null;
		if(resultMap.get(transName)==null){
			tr = new ChainTransformerResult();
			tr.setTransformerName(transName);
			tr.addResult(result);
			resultMap.put(transName, tr);
		}else{
			tr = resultMap.get(transName);
			tr.addResult(result);
		}
		resultList.add(tr);
	}
	
	public Object getInput(){
		return input;
	}
	
	/**
	 * Returns null when nothing has been added yet.
	 */
	public ChainTransformerResult getLastResult(){
		int size = resultList.size();
		if(size>0){
			return resultList.get(size-1);
		}
		return null;
	}
	
	public ChainTransformerResult getResult(String name){
		return resultMap.get(name);
	}
	
	public ChainTransformerResult getResult(int index){
		// Unlike getLastResult, this throws IndexOutOfBoundsException for an index outside 0 to
		// size-1 instead of returning null.
		return resultList.get(index);
	}
	
	public Map<String, ChainTransformerResult> getResultMap() {
		return Collections.unmodifiableMap(resultMap);
	}
	
	public List<ChainTransformerResult> getResultList(){
		return Collections.unmodifiableList(resultList);
	}
	

}
