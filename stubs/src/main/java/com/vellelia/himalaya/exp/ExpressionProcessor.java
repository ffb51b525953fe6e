// Stand-in for the maker's helper library: com.vellelia.himalaya.exp.ExpressionProcessor (splits a script expression into pieces).
package com.vellelia.himalaya.exp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.vellelia.himalaya.exp.analyser.ExpressionTrunk;
import com.vellelia.himalaya.exp.analyser.ParseResult;

/**
 * Splits an expression into numbers, quoted strings, operators, names and identifiers, and ends
 * the list with an END piece. Identifiers are the names the expression reads; keywords, called
 * functions and members after a dot are not identifiers.
 */
public class ExpressionProcessor {

	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("true", "false", "null",
			"undefined", "new", "typeof", "instanceof", "in", "this", "NaN", "Infinity", "Math", "String",
			"Number", "Date", "parseInt", "parseFloat", "isNaN"));

	private static final String[] OPERATORS = { "===", "!==", "==", "!=", "<=", ">=", "&&", "||", "++", "--" };

	/** The two arguments choose the maker's grammar options; this stand-in has one grammar. */
	public ExpressionProcessor(int option1, int option2) {
	}

	public ParseResult parse(String exp) {
		List<ExpressionTrunk> trunks = new ArrayList<ExpressionTrunk>();
		int i = 0;
		int n = exp.length();
		while (i < n) {
			char c = exp.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isDigit(c)) {
				while (i < n && (Character.isLetterOrDigit(exp.charAt(i)) || exp.charAt(i) == '.')) {
					i++;
				}
				trunks.add(new ExpressionTrunk(exp.substring(start, i), ExpressionTrunk.NUMBER));
			} else if (c == '"' || c == '\'') {
				i++;
				while (i < n && exp.charAt(i) != c) {
					i += exp.charAt(i) == '\\' ? 2 : 1;
				}
				if (i >= n) {
					throw new IllegalArgumentException("Unclosed string in expression: " + exp);
				}
				i++;
				trunks.add(new ExpressionTrunk(exp.substring(start, i), ExpressionTrunk.STRING));
			} else if (Character.isJavaIdentifierStart(c)) {
				while (i < n && Character.isJavaIdentifierPart(exp.charAt(i))) {
					i++;
				}
				String name = exp.substring(start, i);
				int next = i;
				while (next < n && Character.isWhitespace(exp.charAt(next))) {
					next++;
				}
				boolean member = !trunks.isEmpty() && ".".equals(trunks.get(trunks.size() - 1).getText());
				boolean call = next < n && exp.charAt(next) == '(';
				trunks.add(new ExpressionTrunk(name, KEYWORDS.contains(name) || member || call
						? ExpressionTrunk.NAME : ExpressionTrunk.IDENTIFIER));
			} else {
				String op = String.valueOf(c);
				for (String o : OPERATORS) {
					if (exp.startsWith(o, i)) {
						op = o;
						break;
					}
				}
				i += op.length();
				trunks.add(new ExpressionTrunk(op, ExpressionTrunk.OPERATOR));
			}
		}
		trunks.add(new ExpressionTrunk("", ExpressionTrunk.END));
		return new ParseResult(trunks.toArray(new ExpressionTrunk[0]));
	}
}
