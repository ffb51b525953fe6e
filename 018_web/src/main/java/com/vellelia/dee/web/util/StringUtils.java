package com.vellelia.dee.web.util;

/**
 * String helpers of the console and the runtime (isEmpty, ...), handed on to commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
