// Stand-in for the maker's helper library: com.vellelia.himalaya.exp.analyser.ExpressionTrunk (one piece of a parsed expression).
package com.vellelia.himalaya.exp.analyser;

public class ExpressionTrunk {

	/** The end marker that closes every parse. */
	public static final int END = 0;
	public static final int NUMBER = 1;
	public static final int STRING = 2;
	/** A name that the expression reads, such as a field. */
	public static final int IDENTIFIER = 3;
	/** An operator or a bracket. */
	public static final int OPERATOR = 4;
	/** A keyword, a called function's name or a member after a dot: kept as written. */
	public static final int NAME = 5;

	private String text;

	private final int type;

	public ExpressionTrunk(String text, int type) {
		this.text = text;
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getType() {
		return type;
	}
}
