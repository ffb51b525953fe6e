package com.vellelia.dee.mule.jdbc;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.transport.NullPayload;

import com.vellelia.dee.mule.util.Utils;

/**
 * SQL text with Mule expressions as parameters: "where id = #[map-payload:id]".
 */
public class JdbcUtils {

	private static final Pattern EXPRESSION = Pattern.compile("#\\[[^\\]]+\\]");

	/**
	 * Replaces each #[...] expression with "?" and adds the expressions, in order, to names.
	 */
	@SuppressWarnings("unchecked")
	public static String parseStatement(String sql, List names) {
		if (sql == null) {
			return null;
		}
		Matcher m = EXPRESSION.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			names.add(m.group());
			m.appendReplacement(sb, "?");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Evaluates each expression against the message, or against a message made of the given
	 * object (a Map for map-payload); a NullPayload result becomes null.
	 */
	public static Object[] getParams(List names, Object source, String sql, MuleContext muleContext) {
		MuleMessage message = source instanceof MuleMessage ? (MuleMessage) source
				: new DefaultMuleMessage(source, muleContext);
		Object[] params = new Object[names.size()];
		for (int i = 0; i < params.length; i++) {
			String name = names.get(i).toString();
			Object value = name.startsWith("#[") ? muleContext.getExpressionManager().evaluate(name, message) : name;
			params[i] = value instanceof NullPayload ? null : value;
		}
		return params;
	}

	/** The segments of a dotted table path ("head.detail"); none for null or blank. */
	public static List<String> parseTablePath(String tablePath) {
		return Utils.parseTablePath(tablePath);
	}
}
