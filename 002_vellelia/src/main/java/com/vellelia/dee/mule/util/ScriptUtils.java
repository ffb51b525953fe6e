package com.vellelia.dee.mule.util;

/**
 * The helper object that script transformers bind as "utils" beside "dbop" and "message".
 */
public class ScriptUtils {
}
