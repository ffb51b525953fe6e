package com.vellelia.dee.mule.util.date;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Current dates and dates a number of days before or after today: java.sql.Date and Timestamp
 * values, or text when a date format is given.
 */
public class DateUtils {

	private static Calendar days(long days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, (int) days);
		return c;
	}

	private static Object format(Calendar c, String format) {
		return new SimpleDateFormat(format).format(c.getTime());
	}

	/** Now as a Timestamp, or as text in the format when one is given. */
	public static Object getTimeStamp(String format) {
		Calendar c = Calendar.getInstance();
		return format == null ? new Timestamp(c.getTimeInMillis()) : format(c, format);
	}

	public static Object dateBefore(Long days) {
		return new java.sql.Date(days(-days).getTimeInMillis());
	}

	public static Object dateBefore(Long days, String format) {
		return format(days(-days), format);
	}

	public static Object dateAfter(Long days) {
		return new java.sql.Date(days(days).getTimeInMillis());
	}

	public static Object dateAfter(Long days, String format) {
		return format(days(days), format);
	}

	public static Object dateStampBefore(Long days) {
		return new Timestamp(days(-days).getTimeInMillis());
	}

	public static Object dateStampAfter(Long days) {
		return new Timestamp(days(days).getTimeInMillis());
	}
}
