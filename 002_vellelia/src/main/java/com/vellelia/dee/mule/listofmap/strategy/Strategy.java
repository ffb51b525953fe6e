package com.vellelia.dee.mule.listofmap.strategy;

import java.util.ArrayList;
import java.util.List;

import com.vellelia.dee.mule.variables.VariableUtil;

/**
 * One step of a mapping: the operator (delete, ungroup, select, group, join, split), the variables
 * it reads and writes (the current payload unless set), the data path it works at and its fields.
 */
public class Strategy {

	private String operator;

	private String source = VariableUtil.CURRENT;

	private String target = VariableUtil.CURRENT;

	private String dataPath;

	private List<String> fields = new ArrayList<String>();

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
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
}
