package com.vellelia.dee.mule.html.transformer;

import org.springframework.web.util.HtmlUtils;

/**
 * The HTML 4 character entity references, through Spring's HtmlUtils.
 */
public class HtmlCharacterEntityReferences {

	/**
	 * The reference for the character, such as "&amp;lt;" for '&lt;', or null where it has none; with
	 * a UTF-* encoding only the markup characters &lt; &gt; &amp; " ' have one.
	 */
	public String convertToReference(char character, String encoding) {
		if (encoding != null && encoding.toUpperCase().startsWith("UTF-") && "<>&\"'".indexOf(character) < 0) {
			return null;
		}
		String escaped = HtmlUtils.htmlEscape(String.valueOf(character));
		return escaped.length() > 1 ? escaped : null;
	}

	/** The text with every entity reference replaced by its character. */
	String decode(String text) {
		return HtmlUtils.htmlUnescape(text);
	}
}
