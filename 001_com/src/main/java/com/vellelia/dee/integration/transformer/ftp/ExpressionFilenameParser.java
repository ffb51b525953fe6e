package com.vellelia.dee.integration.transformer.ftp;

import com.vellelia.dee.integration.transformer.expression.ExpressionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each "#[...]" in the pattern by its value (ExpressionManager, with the message as
 * payload), e.g. "in/#[function:datestamp:yyyyMMdd]"; other text stays as it is.
 */
public class ExpressionFilenameParser implements FilenameParser {

	private static final Pattern EXPRESSION = Pattern.compile("#\\[[^\\]]+\\]");

	@Override
	public String getFilename(Object message, String pattern) {
		if (pattern == null) {
			return null;
		}
		Matcher m = EXPRESSION.matcher(pattern);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = ExpressionManager.getInstance().evaluate(m.group(), message, null);
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
