/*
 * Adds computed fields to every row of a list-of-map message variable and saves the result under
 * the target variable. transformMessage rebuilds the source rows as new HashMaps. For each
 * "field:expression" entry it turns the expression into a script function with parserExp and
 * defines it on one shared Engine. It then calls that function per row through the execute
 * overloads and addNewField, which first binds the row or its parent as script_map. A dotted field
 * path walks nested child lists. Entries run in list order, so a later expression can read a field
 * that an earlier one added.
 */
package com.vellelia.dee.mule.listofmap;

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
import java.util.Set;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

/**
 * <b>Mapping transformer</b>
 * <p>
 * 将表达式转换成javascript代码执行
 * 
 */
public class Mapping extends AbstractMessageTransformer {

	@NotNull
	private String source;
	@NotNull
	private List fieldExpression;
	@NotNull
	private String target;

	/**
	 * This is the name bound to the current row in the engine and used by parserExp in generated
	 * lookups.
	 */
	private final String SCRIPT_MAP = "script_map";

	@SuppressWarnings("unchecked")
	@Override
	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {
		// Only the payload is checked here, although the rows come from the source variable.
		if (null == message.getPayload() || message.getPayload() instanceof NullPayload) {
			return message;
		}
		// 查询源数据以及校验
		List<Map<String, Object>> sourceList = (List<Map<String, Object>>) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, source));
		List<Map<String, Object>> targetList = new ArrayList<Map<String, Object>>();

		// Rows are rebuilt before any field is added, so new fields are written into targetList
		// and not into sourceList.
		recursiveConversion(sourceList, targetList);
		Engine engine = new Engine();
		String code = "";

		String childNames[] = null;
		String field;
		String exp;
		boolean isInChild = false;
		boolean isFromFather = false;
		int level = 0;
		for (Object fieldExp : fieldExpression) {
			childNames = null;
			isInChild = false;
			isFromFather = false;
			level = 0;
			StringBuffer expValue = new StringBuffer();
			// The text before the first ':' is the field path and the rest is the expression,
			// which may itself contain ':'.
			String fep = (String) fieldExp;
			int index = fep.indexOf(":");
			field = fep.substring(0, index);
			exp = fep.substring(index + 1);
			isInChild = field.contains(".");
			if (isInChild) {
				// Example: "items.sub.price~h" gives level 3, childNames ["items","sub"] and field
				// "price"; the 'h' after '~' sets isFromFather, so the script reads the parent
				// row.
				level = field.split("\\.").length;
				childNames = new String[level - 1];
				for (int i = 1; i < level; i++) {
					index = field.indexOf(".");
					childNames[i - 1] = field.substring(0, index);
					field = field.substring(index + 1);
				}
				index = field.indexOf("~");
				isFromFather = field.substring(index + 1).contains("h") ? true : false;
				field = field.substring(0, index);
			}
			parserExp(exp, expValue);
			// Field names become script variable names, and addNewField invokes the function by
			// that name for each row.
			code = "var " + field + " = function(){ " + "return " + expValue.toString() + "; }";
			try {
				engine.evaluateString(code);
			} catch (EngineException e) {
				throw new RuntimeException(e);
			}
			// Rows whose first child key is missing or null are skipped; the descent starts at
			// level 0 with the top row as father.
			if (null != childNames) {
				for (Map<String, Object> m : targetList) {
					if (m.containsKey(childNames[0]) && null != m.get(childNames[0])) {
						execute((List<Object>) m.get(childNames[0]), m, childNames, engine, field, isFromFather, 0);
					}
				}
				continue;
			}
			execute(targetList, engine, field, null);
		}
		VariableUtil.saveVariable(message, target, targetList);
		return message;
	}

	/**
	 * A list element that is itself a list is unwrapped one level; other element types are
	 * ignored.
	 */
	@SuppressWarnings("unchecked")
	private void execute(List sourceList, Map fatherData, String childNames[], Engine engine, String newField, boolean isFromFather, int level) {
		for (Object o : sourceList) {
			if (o instanceof Map) {
				execute2(childNames, engine, newField, isFromFather, level, (Map<String, Object>) o, fatherData);
			} else if (o instanceof List) {
				List<Map<String, Object>> l = (List<Map<String, Object>>) o;
				for (Map<String, Object> m : l) {
					execute2(childNames, engine, newField, isFromFather, level, m, fatherData);
				}
			}
		}
	}

	/**
	 * At the last segment the field goes into child row m; otherwise the walk descends with m as
	 * father, so isFromFather reads the immediate parent row.
	 */
	@SuppressWarnings("unchecked")
	private void execute2(String[] childNames, Engine engine, String newField, boolean isFromFather, int level, Map m, Map fatherData) {
		if (childNames.length == (level + 1)) {
			if (isFromFather) {
				addNewField(engine, newField, m, fatherData);
			} else {
				addNewField(engine, newField, m, null);
			}
		} else if (m.containsKey(childNames[level + 1]) && null != m.get(childNames[level + 1])) {
			execute((List<Object>) m.get(childNames[level + 1]), m, childNames, engine, newField, isFromFather, level + 1);
		}
	}

	@SuppressWarnings("unchecked")
	private void execute(List lm, Engine engine, String newField, Map sm) {
		for (Object o : lm) {
			if (o instanceof Map) {
				addNewField(engine, newField, (Map<String, Object>) o, sm);
			} else if (o instanceof List) {
				List<Map<String, Object>> l = (List<Map<String, Object>>) o;
				for (Map<String, Object> m : l) {
					addNewField(engine, newField, m, sm);
				}
			}
		}
	}

	/**
	 * The result is stored in m even when script_map is bound to the parent; script failures
	 * become RuntimeException.
	 */
	@SuppressWarnings("unchecked")
	private void addNewField(Engine engine, String newField, Map m, Map sm) {
		Object o = null;
		if (null == sm) {
			o = m;
		} else {
			o = sm;
		}
		engine.addObject(SCRIPT_MAP, o);
		try {
			m.put(newField, engine.invoke(newField, new Object[0]));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Trims each trunk, then rewrites trunks of type 3 as script_map lookups and rebuilds the
	 * expression; a type 3 trunk followed by one type 0 trunk is emitted directly as a single
	 * lookup.
	 */
	private void parserExp(String exp, StringBuffer expValue) {
		ExpressionProcessor processor = new ExpressionProcessor(1, 2);
		ParseResult res;
		try {
			res = processor.parse(exp);
		} catch (Exception e){
			throw new RuntimeException(e);
		}
		ExpressionTrunk[] expTrunks = res.getTrunks();
		// 去掉前后空格
		for (int i = 0; i < expTrunks.length; i++) {
			String text = expTrunks[i].getText();
			if (null != text) {
				expTrunks[i].setText(text.trim());
			}
		}
		// 修复只有一个标示符的情况
		if (expTrunks.length == 2 && expTrunks[0].getType() == 3 && expTrunks[1].getType() == 0) {
			expValue.append(SCRIPT_MAP + ".get(\"" + expTrunks[0].getText() + "\")");
			return;
		}
		// 将变量替换为从script_map中取值
		for (int i = 0; i < expTrunks.length; i++) {
			int type = expTrunks[i].getType();
			String text = expTrunks[i].getText();
			if (type == 3) {
				expTrunks[i].setText(SCRIPT_MAP + ".get(\"" + text + "\")");
			}
		}
		expValue.append(res.rebuildExpression());
	}

	/**
	 * Maps are rebuilt as HashMaps and nested lists keep their nesting; any other element throws
	 * TransformerException.
	 */
	@SuppressWarnings("unchecked")
	private void recursiveConversion(List source, List target) throws TransformerException {
		for (Object s : source) {
			if (s instanceof Map) {
				Map<String, Object> sm = (Map<String, Object>) s;
				Map<String, Object> tm = new HashMap<String, Object>();
				mapConversion(sm, tm);
				target.add(tm);
			} else if (s instanceof List) {
				List newList = new ArrayList<Object>();
				recursiveConversion((List) s, newList);
				target.add(newList);
			} else {
				throw new TransformerException(MessageFactory.createStaticMessage("IgnoreCaseListOfMap transformer 消息类型不正确！"));
			}
		}
	}

	/**
	 * Values that are lists or maps are rebuilt as well; other values are put as they are.
	 */
	@SuppressWarnings("unchecked")
	private void mapConversion(Map<String, Object> source, Map<String, Object> target) throws TransformerException {
		Set<java.util.Map.Entry<String, Object>> set = source.entrySet();
		for (java.util.Map.Entry<String, Object> e : set) {
			if (e.getValue() instanceof List) {
				List list = new ArrayList<Object>();
				recursiveConversion((List) e.getValue(), list);
				target.put(e.getKey(), list);
			} else if (e.getValue() instanceof Map) {
				target.put(e.getKey(), recursiveConversion((Map) e.getValue()));
			} else {
				target.put(e.getKey(), e.getValue());
			}
		}
	}

	@SuppressWarnings("unchecked")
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
