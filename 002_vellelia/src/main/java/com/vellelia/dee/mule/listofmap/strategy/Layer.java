/*
 * Node in a tree of field groups built by StrategyParser, with one node per distinct path of
 * parent entries; the root has a null path. Besides parentLayer and children inside one tree,
 * fromLayer and toLayer cross-link a target layer with the source layers its fields come from.
 * Equality uses layerPath alone, so list lookups such as contains find a layer by its path.
 */
package com.vellelia.dee.mule.listofmap.strategy;

import java.util.ArrayList;
import java.util.List;

public class Layer {

	private String layerPath;
	
	private String operatorPath;
	
	/**
	 * Holds every entry name in this layer, including entries that are parents of others;
	 * realFields keeps only the names that are parents of none.
	 */
	private List<String> fieldNames = new ArrayList<String>();;
	
	private List<Field> fields = new ArrayList<Field>();
	
	private List<String> realFields = new ArrayList<String>();

	
	private boolean isSourceLayer;
	
	private Layer parentLayer;
	
	/**
	 * For a target layer, the source layers its real fields come from; toLayer is the reverse list
	 * on a source layer.
	 */
	private List<Layer> fromLayer = new ArrayList<Layer>();
	
	private List<Layer> toLayer = new ArrayList<Layer>();
	
	private List<Layer> children = new ArrayList<Layer>();

	public List<Layer> getChildren() {
		return children;
	}

	public void setChildren(List<Layer> children) {
		this.children = children;
	}


	public List<Layer> getToLayer() {
		return toLayer;
	}

	public void setToLayer(List<Layer> toLayer) {
		this.toLayer = toLayer;
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(List<String> fields) {
		this.fieldNames = fields;
	}

	public boolean isSourceLayer() {
		return isSourceLayer;
	}

	public void setSourceLayer(boolean isSourceLayer) {
		this.isSourceLayer = isSourceLayer;
	}


	public String getLayerPath() {
		return layerPath;
	}

	public void setLayerPath(String layerPath) {
		this.layerPath = layerPath;
	}

	public List<Layer> getFromLayer() {
		return fromLayer;
	}

	public void setFromLayer(List<Layer> fromLayer) {
		this.fromLayer = fromLayer;
	}

	public Layer getParentLayer() {
		return parentLayer;
	}

	public void setParentLayer(Layer parentLayer) {
		this.parentLayer = parentLayer;
	}
	
	
	/**
	 * Two layers are equal when their paths are equal or both null; null and non-Layer objects are
	 * never equal.
	 */
	@Override
    public boolean equals(Object obj){
       if(obj == null) return this==null;
       
       if(obj instanceof Layer){
    	   Layer thisLayer = this;
           String thisLayerPath = thisLayer.getLayerPath();
           String layerPath = ((Layer) obj).getLayerPath();
           
           if (thisLayerPath == null) {
             return layerPath == null;
            }
           return thisLayerPath.equals(layerPath);
        }
        return false;
    }

	public List<String> getRealFields() {
		return realFields;
	}

	public void setRealFields(List<String> realFields) {
		this.realFields = realFields;
	}

	public String getOperatorPath() {
		return operatorPath;
	}

	public void setOperatorPath(String operatorPath) {
		this.operatorPath = operatorPath;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}
	
}
