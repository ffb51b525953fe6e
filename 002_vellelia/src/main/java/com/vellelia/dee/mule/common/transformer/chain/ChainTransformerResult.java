/*
 * Holds a named transformer's results in the order added and exposes the most recent one as the
 * current result.
 */
package com.vellelia.dee.mule.common.transformer.chain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 串连消息内Transformer的结果集<br>
 * 
 *
 */
public class ChainTransformerResult implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String transformerName;
	
	private List<Object> results = new ArrayList<Object>();
	
	public String getTransformerName() {
		return transformerName;
	}

	public void setTransformerName(String transformerName) {
		this.transformerName = transformerName;
	}

	public List<Object> getResults() {
		// Returns a read-only view, so callers must go through addResult to append.
		return Collections.unmodifiableList(results);
	}
	
	/**
	 * Gives the last-added entry, or null when no result has been added yet.
	 */
	public Object getResult(){
		if(results.size()>0){
			return results.get(results.size()-1);
		}
		return null;
	}

	public void addResult(Object result) {
		this.results.add(result);
	}

}
