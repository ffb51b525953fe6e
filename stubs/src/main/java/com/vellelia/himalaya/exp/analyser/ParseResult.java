// Stand-in for the maker's helper library: com.vellelia.himalaya.exp.analyser.ParseResult (the pieces of a parsed expression).
package com.vellelia.himalaya.exp.analyser;

public class ParseResult {

	private final ExpressionTrunk[] trunks;

	public ParseResult(ExpressionTrunk[] trunks) {
		this.trunks = trunks;
	}

	public ExpressionTrunk[] getTrunks() {
		return trunks;
	}

	/** The expression again from the pieces' current texts, a space between pieces. */
	public String rebuildExpression() {
		StringBuilder sb = new StringBuilder();
		for (ExpressionTrunk t : trunks) {
			if (t.getText() != null && t.getText().length() > 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(t.getText());
			}
		}
		return sb.toString();
	}
}
