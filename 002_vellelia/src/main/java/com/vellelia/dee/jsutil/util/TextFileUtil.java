package com.vellelia.dee.jsutil.util;

/** The script helpers' text reader: the helper library's, under the name the jsutil classes use. */
public class TextFileUtil extends com.vellelia.himalaya.util.TextFileUtil {
}
