package com.vellelia.dee.integration.transformer.expression;

import java.util.regex.Pattern;

/**
 * Expression templates in configured text: "#[prefix:expression]", which may hold one level of
 * square brackets, e.g. "#[map-payload:ITEMS[0]]".
 */
public class TemplateParser {

	public static final Pattern WIGGLY_MULE_TEMPLATE_PATTERN = Pattern.compile("#\\[((?:\\[[^\\]]*\\]|[^\\]])*)\\]");

}
