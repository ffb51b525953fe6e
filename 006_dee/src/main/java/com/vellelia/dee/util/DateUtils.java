/*
 * Formats a date as 24-hour "yyyy-MM-dd HH:mm:ss" text, making a new formatter on each call.
 */
package com.vellelia.dee.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String contertDateToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
