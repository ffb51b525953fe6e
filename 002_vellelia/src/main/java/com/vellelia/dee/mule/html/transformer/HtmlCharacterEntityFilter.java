package com.vellelia.dee.mule.html.transformer;

/**
 * Replaces the character entity references of an HTML fragment by their characters.
 */
public class HtmlCharacterEntityFilter {

	private HtmlCharacterEntityReferences references;

	private String text;

	public void init(HtmlCharacterEntityReferences references, String text) {
		this.references = references;
		this.text = text;
	}

	public String doFiltering() {
		return text == null ? null : references.decode(text);
	}
}
