/*
 * Converts a source and a target field tree, each given as flat maps linked by parent ids, into an
 * ordered list of Strategy steps that reshape source data into the target shape. analyzeStructure
 * groups the fields into Layers keyed by dotted parent path and links each target layer to the
 * source layers its field names point at. parseStructure then emits delete steps for source fields
 * missing from the target, followed by ungroup, select/group/join, nested group or split steps
 * chosen per target layer, shallowest first. The alreadyParsed list keeps a layer handled by one
 * branch from being handled again.
 */
package com.vellelia.dee.mule.listofmap.strategy;

import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StrategyParser {

	/**
	 * Name of the working data set used as source or target of a step; generated ids name the
	 * intermediate results of select and group.
	 */
	private static final String DEFAULT = "CURRENT";
	
	private static UUIDHexGenerator generator = new UUIDHexGenerator();
	
	/**
	 * Keys read from each field map: ID and PARENT_ID link a field to its container, NAME is the
	 * field name and FORMULA is copied onto the Field.
	 */
	private static final String ID = "_ID";
	
	private static final String PARENT_ID = "parentId";
	
	private static final String NAME = "name";
	
	private static final String FORMULA = "formula";
	
	public static List<Strategy> parseStructure(Structure s) {
		List<Strategy> strategics = new ArrayList<Strategy>();
		// Source layers are built first because analyzing the target looks up source layers by
		// path to fill fromLayer and toLayer.
		List<Layer> sourceLayers = analyzeStructure(s.getSourceStructure(),true,null);
		List<Layer> targetLayers = analyzeStructure(s.getTargetStructure(),false,sourceLayers);
		
		// Orders by depth (null path 0, "a" 1, "a.b" 2), so a parent layer is handled before its
		// children and can mark them in alreadyParsed.
		Collections.sort(targetLayers, new Comparator<Layer>() {

			public int getLayerNum(Layer layer) {
				if (layer.getLayerPath() == null) {
					return 0;
				}
				return layer.getLayerPath().split("\\.").length;
			}

			public int compare(Layer l1, Layer l2) {
				return getLayerNum(l1) - getLayerNum(l2);
			}
		});
		
		List<Layer> alreadyParsed = new ArrayList<Layer>();
		List<String> targetFields = new ArrayList<String>();
		//获取target所有实体字段
		for(Layer layer : targetLayers) {
			for(String field : layer.getRealFields()) {
				targetFields.add(field);
			}
		}
		//delete操作获取
		for(Layer layer : sourceLayers) {
			List<String> deleteFields = new ArrayList<String>();
			for(String field : layer.getRealFields()) {
				String path = layer.getLayerPath();
				String targetField = field;
				// Top-level source fields are compared by bare name, nested ones qualified with
				// the layer path, e.g. field "x" in layer "a.b" is kept only if the target has a
				// real field "a.b.x".
				if(path != null) {
					targetField = path + "." + field;
				}
				if(!targetFields.contains(targetField)) {
					deleteFields.add(field);
				}
			}
			if(deleteFields.size() > 0) {
				Strategy su = new Strategy();
				su.setOperator("delete");
				su.setFields(deleteFields);
				su.setDataPath(layer.getLayerPath());
				strategics.add(su);
			}
		}
		
		
		
		
		for(Layer layer:targetLayers){
			if(alreadyParsed.contains(layer)) {
				continue;
			}
			// A non-null parent means the target layer draws from one source layer and from its
			// direct children, so each child is ungrouped into it.
			Layer parentLayer = getParent(layer.getFromLayer());
			if(parentLayer != null) {	
				alreadyParsed.add(layer);
				for(Layer l:layer.getFromLayer()) {
						if(!l.equals(parentLayer)) {
							Strategy su = new Strategy();
							su.setOperator("ungroup");
							strategics.add(su);
							su.getFields().addAll(l.getFieldNames());
							su.setDataPath(l.getLayerPath());
						}
				}
			}
			//如果target子layer的源头只有一个，且target子layer字段数小于source父layer字段数，则说明有group和split操作
			else if(layer.getFromLayer().size() == 1 && layer.getFieldNames().size() < layer.getFromLayer().get(0).getFieldNames().size()){
				Layer sourceLayer = layer.getFromLayer().get(0);
				List<Layer> toLayers = sourceLayer.getToLayer();
				// Group and split apply only when the single source layer feeds more than one
				// target layer.
				if(toLayers.size()>1) {
					List<Layer> groupchildLayers = getGroupLayers(layer);
					//如果layer的子Layer大于1，则肯定有group操作
					if(groupchildLayers.size() > 1) {
						List<String> operatorResult = new ArrayList<String>();
						for(Layer groupLayer:groupchildLayers) {
							//select操作获取
							String target = generator.generate().toString();
							Strategy strategic =  new Strategy();
							strategic.setSource(DEFAULT);
							strategic.setTarget(target);
							strategic.setOperator("select");
							// The selection holds the grouping keys (this layer's real fields)
							// plus every real field under the group child, collected recursively.
							strategic.getFields().addAll(layer.getRealFields());
							strategic.getFields().addAll(getAllChildrenFields(groupLayer));
							strategics.add(strategic);
							
							//group操作获取
							GroupStrategy groupStra = new GroupStrategy();
							groupStra.setOperator("group");
							groupStra.setSource(target);
							groupStra.setTarget(target);
							groupStra.getFields().addAll(layer.getRealFields());
							strategics.add(groupStra);
							groupStra.setDetailField(groupLayer.getLayerPath());
							
							operatorResult.add(target);
						}
						alreadyParsed.add(layer);
						//join操作获取
						JoinStrategy join = new JoinStrategy();
						// At least two results exist here because this branch needs more than one
						// group child.
						join.setLeft(operatorResult.get(0));
						join.setRight(operatorResult.get(1));
						join.setTarget(DEFAULT);
						join.getFields().addAll(layer.getRealFields());
						strategics.add(join);
						
						// Results past the second are joined one by one onto DEFAULT, which
						// already holds the first join.
						if(operatorResult.size() > 2) {
							for(int i=2;i<operatorResult.size();i++) {
								JoinStrategy joinStra = new JoinStrategy();
								joinStra.setLeft(DEFAULT);
								joinStra.setRight(operatorResult.get(i));
								joinStra.setTarget(DEFAULT);
								joinStra.getFields().addAll(layer.getRealFields());
								strategics.add(joinStra);
							}
						}
					}
					
					if(groupchildLayers.size() == 1) {
						List<Layer> stateLayer = new ArrayList<Layer>();
						stateLayer.add(layer);
						Layer childLayer = groupchildLayers.get(0);
						stateLayer.add(childLayer);
						// Follows the chain while each stage has exactly one group child,
						// collecting layers from shallowest to deepest.
						while (true) {
							List<Layer> groups = getGroupLayers(childLayer);
							if (groups.size() == 1) {
								childLayer = groups.get(0);
								stateLayer.add(childLayer);
							} else {
								break;
							}
						}

						// Fields are reduced to their last name segment so they match the stage
						// fields removed below.
						List<String> fields = new ArrayList<String>();

						for (Layer stage : stateLayer) {
							for (String field : stage.getRealFields()) {
								fields.add(getLastName(field));
							}
						}

						// Groups from the deepest stage up; e.g. stages with fields [a,b], [x],
						// [y] give group by [a,b,x] with detail from the deepest stage's path,
						// then group by [a,b] with detail from the middle stage's path.
						for (int i = stateLayer.size() - 1; i > 0; i--) {
							Layer l = stateLayer.get(i);
							GroupStrategy strategic = new GroupStrategy();
							strategic.setDataPath(layer.getLayerPath());
							strategic.setOperator("group");
							strategic.setDetailField(getLastName(l.getLayerPath()));
							for (String field : l.getRealFields()) {
								fields.remove(getLastName(field));
							}
							strategic.setFields(new ArrayList<String>(fields));
							strategics.add(strategic);
							alreadyParsed.add(l);
						}

					}
					
					//只有target为相邻的Layer才有可能为split
					if(isNeighborLayer(toLayers)) {
						SplitStrategic st = new SplitStrategic();
						st.setSource(DEFAULT);
						st.setTarget(DEFAULT);
						st.setDataPath(sourceLayer.getLayerPath());
						st.setOperator("split");
						alreadyParsed.addAll(toLayers);
						strategics.add(st);
						// The split map is keyed by the last segment of each target layer path,
						// with that layer's field names cut to their last segment.
						st.getFields().addAll(sourceLayer.getFieldNames());
						for(Layer l:toLayers) {
							String layerPath = l.getLayerPath();
							String path = getLastName(layerPath);
							List<String> fields = new ArrayList<String>();
							for(String field:l.getFieldNames()) {
								fields.add(getLastName(field));
							}
							st.getSplitMap().put(path, fields);
						}
					}
				}
			}
		}
		return strategics;
	}
	
	/**
	 * Returns the layer's real fields followed by those of every descendant, depth first.
	 */
	private static List<String> getAllChildrenFields(Layer layer) {
		List<String> list = new ArrayList<String>();

		list.addAll(layer.getRealFields());

		for (Layer cl : layer.getChildren()) {
			list.addAll(getAllChildrenFields(cl));
		}
		return list;
	}
	
	/**
	 * Returns the text after the last dot, e.g. "a.b.c" gives "c"; a name with no dot is returned
	 * whole and null stays null.
	 */
	private static String getLastName(String layerPath) {
		if (null == layerPath) {
			return null;
		}
		int tag = layerPath.lastIndexOf(".");

		String path = null;
		if (tag == -1) {
			path = layerPath;
		} else {
			path = layerPath.substring(tag + 1);
		}
		return path;
	}
	
	//获取layer在targete是代表的所有group子Layers
	private static List<Layer> getGroupLayers(Layer layer) {
		// Target layers fed by the same source layer count as group children only when they have
		// one source layer and this layer as their parent.
		List<Layer> toLayers = layer.getFromLayer().get(0).getToLayer();
		List<Layer> groupchildLayers = new ArrayList<Layer>();
		for(Layer toLayer:toLayers) {
			if(toLayer.getFromLayer().size() == 1 && layer.equals(toLayer.getParentLayer())) {
				groupchildLayers.add(toLayer);
			}
		}
		return groupchildLayers;
	}
	
	
	/**
	 * Returns the layer that is the parent of all the others in the list, or null if the list has
	 * fewer than two entries or no such layer exists.
	 */
	private static Layer getParent(List<Layer> layers) {
		if(layers.size() < 2) {
			return null;
		}
		Layer parent = null;
		int parentIdx = 0;
		Layer firstLayer = layers.get(0);
		int layerDept = 0;
		// A layer with a null path is the root and wins outright; otherwise the shallowest path
		// wins, and on equal depth the earlier layer is kept.
		if(firstLayer.getLayerPath() != null) {
			layerDept = firstLayer.getLayerPath().split("\\.").length;
			parent = firstLayer;
			for(int i=1;i<layers.size();i++) {
				Layer layer = layers.get(i);
				if(null == layer.getLayerPath()) {
					parentIdx = i;
					parent = layer;
					break;
				}
				if(layer.getLayerPath() != null) {
					if(layerDept == 0) {
						layerDept = layer.getLayerPath().split("\\.").length;
					}else {
						if(layer.getLayerPath().split("\\.").length < layerDept) {
							layerDept = layer.getLayerPath().split("\\.").length;
							parentIdx = i;
							parent = layer;
						}
					}
				}
			}
		}else {
			parent = firstLayer;
		}
		
		// Every layer except the chosen one must have it as its parentLayer.
		for(int i=0;i<layers.size();i++) {
			if(i == parentIdx) {
				continue;
			}else if(!parent.equals(layers.get(i).getParentLayer())){
				return null;
			}
		}
		return parent;
	}
	
	/**
	 * True when all layers share the first layer's parent, or all have no parent; an empty list
	 * gives true.
	 */
	private static boolean isNeighborLayer(List<Layer> layers) {
		Layer parent = null;
		boolean isNeighbor = true;
		if(layers.size() > 0) {
			parent = layers.get(0).getParentLayer();
		}
		for(Layer layer:layers) {
			if(parent != null) {
				isNeighbor = isNeighbor && parent.equals(layer.getParentLayer());
			}else {
				isNeighbor = isNeighbor && layer.getParentLayer() == null;
			}
		}
		return isNeighbor;
	}
	
	/**
	 * Builds the dotted path by walking parent ids and prepending each name, e.g. pid "2" (name
	 * "b", parent "1", name "a") gives "a.b"; it stops at a null or unknown id.
	 */
	private static void getPath(String pid,List<Map<String,String>> fields,StringBuffer path) {
		if(pid == null) {
			return;
		}
		for(Map<String,String> field:fields) {
			if(!(pid.equals(field.get(ID)))) {
				continue;
			}else {
				if(path.length() > 0) {
					path.insert(0, ".");
				}
				path.insert(0, field.get(NAME));
				getPath(field.get(PARENT_ID),fields,path);
			}
			break;
		}
	}
	
	private static List<Layer> analyzeStructure(List<Map<String,String>> fields,boolean isSourceLayer,List<Layer> sourceLayers){
		List<Layer> layers = new ArrayList<Layer>();
		// Ids that some field names as its parent are containers; every other field is a real
		// field.
		Set<String> detailField = new HashSet<String>();
		
		for(Map<String,String> field:fields) {
			String pid = field.get(PARENT_ID);
			if(pid != null) {
				detailField.add(pid);
			}
		}
		for (Map<String,String> field:fields) {
			String name = field.get(NAME);
			String pid = field.get(PARENT_ID);
			boolean isRealField = !detailField.contains(field.get(ID));
			Field f = new Field();
			String path = null;
			// A null or empty parentId puts the field in the root layer, whose path is null.
			if(pid != null  && pid.length() != 0) {
				StringBuffer p = new StringBuffer();
				getPath(pid,fields,p);
				path = p.toString();
			}
			Layer layer = getAndCreateLayer(path,layers);
			f.setName(name);
			
			// For a target real field, the part of its name before the last dot is the path of the
			// source layer it comes from; "x" points to the source root layer.
			if(!isSourceLayer && isRealField) {
				String parentPath = null;
				int lastIdx = name.lastIndexOf('.');
				if(lastIdx != -1) {
					parentPath = name.substring(0, lastIdx);
				}
				Layer sourceLayer = getLayerByPath(parentPath, sourceLayers);
				if(sourceLayer == null) {
					// Thrown when a target field points to a source path that has no layer.
					throw new RuntimeException("传入的数据格式有误,请检查数据");
				}
				if(!layer.getFromLayer().contains(sourceLayer)) {
					layer.getFromLayer().add(sourceLayer);
					sourceLayer.getToLayer().add(layer);
				}
			}
			
			layer.setSourceLayer(isSourceLayer);
			// fieldNames lists every field of the layer, containers included, while realFields
			// holds only the real ones.
			layer.getFieldNames().add(name);
			if(isRealField) {
				layer.getRealFields().add(name);
				f.setDetail(true);
			}
			f.setFormula(field.get(FORMULA));
			layer.getFields().add(f);
		}
		
		// Links parent and children once all layers exist: a one-segment path hangs under the root
		// layer, a deeper one under its prefix path.
		for(Layer layer:layers) {
			String path = layer.getLayerPath();
			if(path != null) {
				Layer parentLayer = null;
				if(path.indexOf(".") == -1) {
					parentLayer = getLayerByPath(null, layers);
					layer.setParentLayer(parentLayer);
				}else {
					String parentPath = path.substring(0,path.lastIndexOf("."));
					parentLayer = getLayerByPath(parentPath, layers);
					layer.setParentLayer(parentLayer);
				}
				if(!parentLayer.getChildren().contains(layer)) {
					parentLayer.getChildren().add(layer);
				}
			}
		}
		
		return layers;
	}
	
	/**
	 * Returns the layer for the path, creating and appending one on first use so each path maps to
	 * a single Layer.
	 */
	private static Layer getAndCreateLayer(String path,List<Layer> layers) {
		Layer layer = getLayerByPath(path, layers);
		if(layer == null) {
			layer = new Layer();
			layer.setLayerPath(path);
			layers.add(layer);
		}
		return layer;
	}
	
	/**
	 * Matches equal paths, or two null paths, so the root layer can be found with a null path.
	 */
	private static Layer getLayerByPath(String path,List<Layer> layers) {
		for(Layer lay:layers) {
			if(path != null && path.equals(lay.getLayerPath())) {
				return lay;
			}else if(path == lay.getLayerPath()) {
				return lay;
			}
		}
		return null;
	}
}
