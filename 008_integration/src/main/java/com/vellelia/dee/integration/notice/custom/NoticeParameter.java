/*
 * Holds one parameter definition: a validated name, a label, one of four input kinds, a required
 * flag and, for the select kind only, a list of option maps.
 */
package com.vellelia.dee.integration.notice.custom;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.util.Assert;

public class NoticeParameter {

	private String name;

	private String label;

	private paramType type;

	public enum paramType {
		STRING, NUMBER, PASSWORD, SELECT
	}

	private boolean required = false;

	private List<Map<String, String>> sv;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// The name must be a letter followed by at least one word character, so "a" alone is
		// rejected while "a1" and "host_name" pass.
		if (Pattern.matches("^[a-zA-Z]\\w+$", name)) {
			this.name = name;
		} else {
			throw new RuntimeException("parameter name is not allow");
		}

	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {

		this.label = label;
	}

	public String getType() {
		// Switching on a null enum throws NullPointerException, so setType must be called before
		// this.
		switch (this.type) {
		case STRING:
			return "String";
		case NUMBER:
			return "Number";
		case PASSWORD:
			return "Password";
		case SELECT:
			return "Select";
		default:
			throw new RuntimeException("error type!");
		}
	}

	public void setType(paramType type) {
		this.type = type;
	}

	public boolean getRequire() {
		return required;
	}

	public void setRequire(boolean require) {
		this.required = require;
	}

	public void setSelectValue(List<Map<String, String>> lm) {
		// setType(SELECT) must run first; otherwise Spring's Assert throws
		// IllegalArgumentException and the list is not stored.
		Assert.isTrue(type == paramType.SELECT,"SelectValue only need by type Select!");
		this.sv = lm;
	}

	public List<Map<String, String>> getSelectValue() {
		return this.sv ;
	}

}
