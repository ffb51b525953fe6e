package com.vellelia.dee.integration.transformer.util;

/**
 * Array helpers of the transformers: commons-lang's, e.g. toString(Object) for logging SQL parameters.
 */
public class ArrayUtils extends org.apache.commons.lang.ArrayUtils {
}
