package com.vellelia.dee.mule.listofmap.strategy;

/**
 * A field of a layer: its dotted name, whether it is a real (detail) field rather than a parent of
 * others, and its formula.
 */
public class Field {

	private String name;

	private boolean detail;

	private String formula;

	public void setName(String name) {
		this.name = name;
	}

	public void setDetail(boolean detail) {
		this.detail = detail;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}
}
