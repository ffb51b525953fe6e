/*
 * Evaluates "functionExt" expressions that produce a date or timestamp shifted by an offset, and
 * delegates the date work to DateUtils. An expression is a prefix, then an optional signed offset,
 * then an optional ":" and date format, for example "datepm-3:yyyy-MM-dd". The "datestamppm" and
 * "datepm" branches parse in the same way and differ only in which DateUtils method runs when no
 * format is given. A name that matches neither prefix throws IllegalArgumentException.
 */
package com.vellelia.dee.mule.expression;

import com.vellelia.dee.mule.util.date.DateUtils;

import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionEvaluator;

public class FunctionExtExpressionEvaluator implements ExpressionEvaluator {

	public static final String NAME = "functionExt";

	public static final String DEFAULT_DATE_FORMAT ="dd-MM-yy_HH-mm-ss.SSS";

	public static final String DATESTAMP_OPER_FUNCTION = "datestamppm";

	public static final String DATE_OPER_FUNCTION = "datepm";
	
	public Object evaluate(String name, MuleMessage message) {

		// The prefix is matched case-insensitively, but the format after ":" keeps its case.
		if (name.toLowerCase().startsWith(DATESTAMP_OPER_FUNCTION)) {

			// Only the first ":" splits the expression, and leftName keeps that colon, which
			// substring(1) later drops. For example, "datestamppm+2:HH:mm" gives the offset "+2"
			// and the format "HH:mm".
			int index = name.indexOf(":");

			String subName = null;
			String leftName = null;

			if (index != -1) {
				subName = name.substring(0, index);
				leftName = name.substring(index);
			} else {
				subName = name;
			}

			// The prefix length is a safe cut point because the lowercase prefix match guarantees
			// the name starts with that many characters.
			String ssubName = subName.substring(DATESTAMP_OPER_FUNCTION
					.length());

			String dateFormat = null;

			// A trailing ":" yields an empty format "" rather than null, so the formatted
			// DateUtils methods still run.
			if (leftName != null && leftName.length() != 0) {
				dateFormat = leftName.substring(1);
			}

			// Long.valueOf parses the digits after the sign. A lone "-" or non-numeric text throws
			// NumberFormatException out of evaluate.
			if (ssubName.startsWith("-")) {
				if ( dateFormat != null ){
					return DateUtils.dateBefore(Long.valueOf(ssubName.substring(1)), dateFormat);
				} else {
					return DateUtils.dateStampBefore(Long.valueOf(ssubName.substring(1)));
				}
			} else if (ssubName.startsWith("+")) {
				if ( dateFormat != null ){
					return DateUtils.dateAfter(Long.valueOf(ssubName.substring(1)), dateFormat);
				} else {
					return DateUtils.dateStampAfter(Long.valueOf(ssubName.substring(1)));
				}
			} else {

				// With no sign the offset is dropped. For example, "datestamppm5" gives ssubName
				// "5" and reaches this call with the format or null.
				return DateUtils.getTimeStamp(dateFormat);
			}

		}else if(name.toLowerCase().startsWith(DATE_OPER_FUNCTION)) {

			int index = name.indexOf(":");

			String subName = null;
			String leftName = null;

			if (index != -1) {
				subName = name.substring(0, index);
				leftName = name.substring(index);
			} else {
				subName = name;
			}

			String ssubName = subName.substring(DATE_OPER_FUNCTION
					.length());

			String dateFormat = null;

			if (leftName != null && leftName.length() != 0) {
				dateFormat = leftName.substring(1);
			}

			if (ssubName.startsWith("-")) {
				if ( dateFormat != null ){
					return DateUtils.dateBefore(Long.valueOf(ssubName.substring(1)), dateFormat);
				} else {
					return DateUtils.dateBefore(Long.valueOf(ssubName.substring(1)));
				}
			} else if (ssubName.startsWith("+")) {
				if ( dateFormat != null ){
					return DateUtils.dateAfter(Long.valueOf(ssubName.substring(1)), dateFormat);
				} else {
					return DateUtils.dateAfter(Long.valueOf(ssubName.substring(1)));
				}
			} else {

				return DateUtils.getTimeStamp(dateFormat);
			}
		}

		throw new IllegalArgumentException(name);
	}

	public String getName() {
		return NAME;
	}

	public void setName(String name) {
		throw new UnsupportedOperationException("setName");
	}
}
