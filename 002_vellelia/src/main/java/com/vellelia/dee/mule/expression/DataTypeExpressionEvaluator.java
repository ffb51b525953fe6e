/*
 * Maps a type word from a "datatype" expression to a java.sql.Types code and ignores the message.
 * Several aliases share one code: "int", "integer" and "number" all give Types.INTEGER, and every
 * varchar spelling gives Types.VARCHAR. A word that matches none of them throws a
 * MuleRuntimeException.
 */
package com.vellelia.dee.mule.expression;

import java.sql.Types;

import org.mule.api.MuleMessage;
import org.mule.api.MuleRuntimeException;
import org.mule.api.expression.ExpressionEvaluator;
import org.mule.config.i18n.MessageFactory;

public class DataTypeExpressionEvaluator implements ExpressionEvaluator {

	/**
	 * getName returns this value, and setName always throws, so the registered name is fixed.
	 */
	public static final String NAME = "datatype";

	/**
	 * The checks run in order and the first match returns. Because equalsIgnoreCase is used,
	 * "VarChar2" matches. A null expression matches nothing and falls through to the exception.
	 */
	public Object evaluate(String expression, MuleMessage message) {
		
		if ("int".equalsIgnoreCase(expression)) {
			return Types.INTEGER;
		}
		if ("integer".equalsIgnoreCase(expression)) {
			return Types.INTEGER;
		}
		if ("number".equalsIgnoreCase(expression)) {
			return Types.INTEGER;
		}
		if ("numeric".equalsIgnoreCase(expression)) {
			return Types.NUMERIC;
		}
		if ("string".equalsIgnoreCase(expression)) {
			return Types.VARCHAR;
		}
		if ("varchar".equalsIgnoreCase(expression)) {
			return Types.VARCHAR;
		}
		if ("nvarchar".equalsIgnoreCase(expression)) {
			return Types.VARCHAR;
		}
		if ("varchar2".equalsIgnoreCase(expression)) {
			return Types.VARCHAR;
		}
		if ("nvarchar2".equalsIgnoreCase(expression)) {
			return Types.VARCHAR;
		}
		if ("double".equalsIgnoreCase(expression)) {
			return Types.DOUBLE;
		}

		if ("float".equalsIgnoreCase(expression)) {
			return Types.FLOAT;
		}

		if ("date".equalsIgnoreCase(expression)) {
			return Types.DATE;
		}
		if ("time".equalsIgnoreCase(expression)) {
			return Types.TIME;
		}
		if ("timestamp".equalsIgnoreCase(expression)) {
			return Types.TIMESTAMP;
		}
		if ("boolean".equalsIgnoreCase(expression)) {
			return Types.BOOLEAN;
		}
		if ("bit".equalsIgnoreCase(expression)) {
			return Types.BIT;
		}
		
		// "cursor" returns the literal -10 rather than a java.sql.Types constant.
		if ("cursor".equalsIgnoreCase(expression)) {
			return -10;
		}

		// The exception message includes the rejected expression text.
		throw new MuleRuntimeException(
				MessageFactory.createStaticMessage("表达式[datatype]不支持参数["
						+ expression + "]"));
	}

	public String getName() {
		return NAME;
	}

	public void setName(String name) {
		throw new UnsupportedOperationException("setName");
	}
}
