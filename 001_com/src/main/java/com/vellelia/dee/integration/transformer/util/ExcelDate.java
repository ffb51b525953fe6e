package com.vellelia.dee.integration.transformer.util;

import java.text.ParseException;
import java.util.Date;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Reads the date of an Excel cell from its text: a date cell arrives as its serial number
 * (e.g. "43831" or "43831.5"), a text cell as a written date.
 */
public class ExcelDate {

	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd" };

	public static Date parseDate(String value) {
		String text = value.trim();
		try {
			return DateUtil.getJavaDate(Double.parseDouble(text));
		} catch (NumberFormatException e) {
			try {
				return DateUtils.parseDateStrictly(text, PATTERNS);
			} catch (ParseException pe) {
				throw new IllegalArgumentException("[" + value + "] is not a date", pe);
			}
		}
	}
}
