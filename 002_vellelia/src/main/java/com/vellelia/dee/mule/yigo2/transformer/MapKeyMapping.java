/*
 * Copies a map or list of maps read from a message variable, adds fields to the copy whose values
 * come from expressions over existing keys, can drop the source keys, and saves the result under
 * another variable. transformMessage copies the data through recursiveConversion and
 * mapConversion, then handles each "field:expression" entry in list order. parserExp turns the
 * expression into a script, and one shared Engine defines it as a function. The execute overloads
 * then walk the copy and call addNewField on each target map. addNewField binds a map under
 * script_map before invoking the function, so a later entry can read a field that an earlier entry
 * added.
 */
package com.vellelia.dee.mule.yigo2.transformer;

import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.exp.ExpressionProcessor;
import com.vellelia.himalaya.exp.analyser.ExpressionTrunk;
import com.vellelia.himalaya.exp.analyser.ParseResult;
import com.vellelia.himalaya.util.reflect.ReflectUtil;
import com.vellelia.himalaya.util.script.Engine;
import com.vellelia.himalaya.util.script.EngineException;
import com.sun.istack.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

/**
 * 将map中的key映射为新的key,其中可以对旧的key对应的值使用表达式,可以使用yigo表达式方以表达映射关系
 */
public class MapKeyMapping extends AbstractMessageTransformer {

	// 源
	@NotNull
	private String source;
	/**
	 * Each element is cast to String as "newField:expression"; a "~" after the expression deletes
	 * the old key, and a dotted newField such as "a.b~h" names child list keys, with "h" after "~"
	 * meaning read from the parent.
	 */
	@NotNull
	private List fieldExpression;
	// 目标
	@NotNull
	private String target;
	
	/**
	 * Must match the name parserExp writes into scripts (script_map.get(...)), or the functions
	 * cannot find their data.
	 */
	private final String SCRIPT_MAP = "script_map";
	
	@Override
	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {
		
		// A null or NullPayload message is returned unchanged and no variable is written.
		if (null != message.getPayload() && !(message.getPayload() instanceof NullPayload)) {
			
			boolean isMap = false;
			List<Map<String, Object>> sourceList = null;
			Object sourceData = ReflectUtil.duplicateObject(VariableUtil.getVariable(message, source));
			// A single map is wrapped in a one-element list so both shapes take the list path;
			// isMap restores the shape on save.
			if (sourceData instanceof Map) {
				isMap = true;
				List l = new ArrayList();
				l.add(sourceData);
				sourceList = l;
			} else if (sourceData instanceof List) {
				sourceList = (List) sourceData;
			} else {
				throw new RuntimeException("不支持的数据类型！");
			}
			
			List<Map<String,Object>> targetList = new ArrayList<Map<String,Object>>();
			// targetList receives new HashMaps and ArrayLists, so the puts and removes below
			// change these copies rather than sourceList's containers.
			recursiveConversion(sourceList, targetList);
			
			// Each entry defines a global function named after its new field, e.g. "var total =
			// function(){ return ...; }", and invoke later calls it by that name.
			Engine engine = new Engine();
			for (Object fieldExp : fieldExpression) {
				String[] childNames = null;
				boolean isFromFather = false;
				boolean df = false;
				boolean isInChild = false;
				int level = 0;
				StringBuffer expValue = new StringBuffer();
				String fep = (String)fieldExp;
				// Trace "a.b~h:price~": field is "a.b~h", exp is "price~"; df becomes true and exp
				// is cut to "price".
				int index = fep.indexOf(":");
				String field = fep.substring(0, index);
				String exp = fep.substring(index+1);
				df = exp.contains("~");
				if (df) {
					index = exp.indexOf("~");
					exp = exp.substring(0, index);
				}
				isInChild = field.contains(".");
				if (isInChild) {
					// For "a.b~h" level is 2, childNames becomes ["a"] and field "b~h"; for
					// "a.c.d" childNames is ["a","c"] and field "d".
					level = field.split("\\.").length;
					childNames = new String[level - 1];
					for (int i = 1; i < level; i++) {
						index = field.indexOf(".");
						childNames[i-1] = field.substring(0, index);
						field = field.substring(index + 1);
					}
					// A dotted field with no "~" gives an index of -1. It then keeps its whole
					// name and reads from the child itself.
					index = field.indexOf("~");
					if (index >= 0) {
						// With "h", the parent map is bound as script_map, so the expression reads
						// parent keys while the value is still put into each child.
						isFromFather = field.substring(index+1).contains("h");
						field = field.substring(0, index);
					}
				}
				parserExp(exp,expValue);
				String code = "var " + field + " = function(){ return " + expValue.toString() + "; }";
				try {
					engine.evaluateString(code);
				} catch (EngineException e) {
					throw new RuntimeException(e);
				}
				// Only top-level maps whose first child key holds a non-null value are descended,
				// and that value is cast to List.
				if (null != childNames) {
					for (Map<String, Object> m : targetList) {
						if (m.containsKey(childNames[0]) && m.get(childNames[0]) != null) 
							execute((List)m.get(childNames[0]), m, childNames, engine, field, exp, isFromFather, 0, df);
					}
					
				} else {
					execute(targetList, engine, field, exp, null, df);
				}
			}
			
			if (isMap)
				VariableUtil.saveVariable(message, target, targetList.get(0));
			else
				VariableUtil.saveVariable(message, target, targetList);
			return message;
		}
		return message;
	}
	
	/**
	 * level indexes the childNames entry for the list being walked; lists nested directly inside
	 * it are walked one level deeper, and only the last element gets deleteFather true.
	 */
	private void execute(List sourceList, Map fatherData, String[] childNames, Engine engine, String newField, String oldField, boolean isFromFather, int level, boolean deleteOld) {
		int size = sourceList.size();
		for (int i = 0; i < size; i++) {
			Object o =  sourceList.get(i);
			if (o instanceof Map) {
				execute2(childNames, engine, newField, oldField, isFromFather, level, (Map)o, fatherData, deleteOld,  i == size-1);
			} else if (o instanceof List) {
				List<Map> l = (List) o;
				int size1 = l.size();
				for (int j = 0; j < size1; j++) {
					execute2(childNames, engine, newField, oldField, isFromFather, level, l.get(j), fatherData, deleteOld, j == size1 - 1);
				}
			}
		}
	}
	
	private void execute2(String[] childNames, Engine engine, String newField, String oldField, boolean isFromFather, int level, Map m, Map fatherData, boolean deleteOld, boolean deleteFather) {
		// For childNames ["a","c"], list "a" is walked at level 0, then each map's "c" list at
		// level 1, which equals length-1, so fields are added there with the "a" element as
		// father.
		if (childNames.length == (level + 1)) {
			// The parent's old key is removed only when its last child runs, so earlier children
			// can still read it; other children attempt removal on themselves.
			if (isFromFather)
				addNewField(engine, newField, oldField, m, fatherData, deleteOld, deleteFather);
			else
				addNewField(engine, newField, oldField, m, null, deleteOld, false);
		} else if (m.containsKey(childNames[level+1]) && m.get(childNames[level+1]) != null) {
			execute((List)m.get(childNames[level+1]), m, childNames, engine, newField, oldField, isFromFather, level+1, deleteOld);
		}
	}
	
	/**
	 * The only caller passes sm as null, so each map is its own script_map.
	 */
	private void execute(List lm, Engine engine, String newField, String oldField, Map sm, boolean deleteOld) {
		for (Object o : lm) {
			if (o instanceof Map) {
				addNewField(engine, newField, oldField, (Map)o, sm, deleteOld, false);
			} else if (o instanceof List) {
				List<Map> l = (List) o;
				for (Map m : l) {
					addNewField(engine, newField, oldField, m, sm, deleteOld, false);
				}
			}
		}
	}
	
	private void addNewField(Engine engine, String newField, String oldField, Map m, Map sm, boolean deleteOld, boolean deleteFather) {
		Object o = null;
		if (null == sm)
			o = m;
		else
			o = sm;
		// The function reads script_map at call time, so binding must come before invoke.
		engine.addObject(SCRIPT_MAP, o);
		try {
			m.put(newField, engine.invoke(newField, new Object[0]));
			// oldField is the expression text, so removal only matches a key when the expression
			// is a bare key name such as "price".
			if (deleteOld) {
				if (deleteFather)
					sm.remove(oldField);
				else
					m.remove(oldField);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	//表达式解析
	private void parserExp(String exp,StringBuffer expValue) {
		ExpressionProcessor processor = new ExpressionProcessor(1, 2);
        ParseResult res;
		try {
			res = processor.parse(exp);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    	ExpressionTrunk[] expTrunks = res.getTrunks();
    	
    	for (int i = 0; i < expTrunks.length; i++) {
    		String text = expTrunks[i].getText();
    		
            if (null != text) {
                // Trimming keeps spaces out of the key name placed inside get("...").
                expTrunks[i].setText(text.trim());
            }
        }
    	// Trunks of type 3 become lookups: "price" gives script_map.get("price"); a type 3 then
    	// type 0 pair is written as that lookup alone, otherwise the whole expression is rebuilt
    	// from rewritten trunks.
    	if (expTrunks.length == 2 && expTrunks[0].getType() == 3 && expTrunks[1].getType() == 0) {
    		expValue.append("script_map.get(\"" + expTrunks[0].getText() + "\")");
    	} else {
    		for (int i = 0; i < expTrunks.length; i++) {
    			int type = expTrunks[i].getType();
    			String text = expTrunks[i].getText();
    			if (type == 3)
    				expTrunks[i].setText("script_map.get(\"" + text + "\")");
    		}
    		expValue.append(res.rebuildExpression());
    	}
	}
	
	/**
     * 通过递归遍历List,将其中的所有Map和List复制为新的对象
     * 
     * @param source
     *          复制前的列表
     * @param target
     *          复制后的列表
     * @throws TransformerException
     */
    @SuppressWarnings("unchecked")
    private void recursiveConversion(List source, List target) throws TransformerException {
        for (Object s : source) {
        	if (s instanceof Map) {
        		Map<String, Object> sm = (Map) s;
                
                Map<String, Object> tm = new HashMap<String, Object>();
                mapConversion(sm, tm);
                target.add(tm);
        	} else if (s instanceof List) {
        		List newList = new ArrayList();
        		recursiveConversion((List) s, newList);
        		target.add(newList);
        	} else {
        		// Any element that is neither Map nor List aborts the transform, so a list of
        		// plain values is rejected.
        		throw new TransformerException(MessageFactory.createStaticMessage("IgnoreCaseListOfMap transformer 消息类型不正确！"));
        	}
        }
    }

    /**
     * 递归遍历map中的所有key,将其值复制到目标map中,其中的Map和List复制为新的对象
     * 
     * @param source
     *          源Map
     * @param target
     *          目标map
     * @throws TransformerException
     */
    @SuppressWarnings("unchecked")
    private void mapConversion(Map<String, Object> source, Map<String, Object> target) throws TransformerException { // 对象转换

    	Set<Entry<String, Object>> set = source.entrySet();
        for (Entry<String, Object> e : set) {
        	// Lists and maps become new containers at every depth; other values are put into the
        	// copy as they are.
        	if (e.getValue() instanceof List) {
        		List list = new ArrayList();
            	recursiveConversion((List) e.getValue(), list);
            	target.put(e.getKey(), list);
			} else if (e.getValue() instanceof Map) {
				target.put(e.getKey(), recursiveConversion((Map) e.getValue()));
			} else {
				target.put(e.getKey(), e.getValue());
			}
        }
    }
    
    private Map recursiveConversion(Map source) throws TransformerException {
    	Map<String, Object> sm = source;
    	
    	Map<String, Object> tm = new HashMap<String, Object>();
		mapConversion(sm, tm);
		return tm;
    }

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public List getFieldExpression() {
		return fieldExpression;
	}

	public void setFieldExpression(List fieldExpression) {
		this.fieldExpression = fieldExpression;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
