package com.vellelia.dee.integration.transformer.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers of the transformers: commons-lang's plus getTimeStamp.
 */
public class DateUtils extends org.apache.commons.lang.time.DateUtils {

	/**
	 * The current time in the given SimpleDateFormat pattern, e.g. "yyyyMMdd".
	 */
	public static String getTimeStamp(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}
}
