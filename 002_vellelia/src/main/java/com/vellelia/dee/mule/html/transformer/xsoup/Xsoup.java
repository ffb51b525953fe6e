/*
 * compile wraps the library's compiled evaluator in an anonymous XPathEvaluator, and each evaluate
 * call wraps the library's result in an anonymous XElements whose get, list and getElements pass
 * straight through to it. Callers therefore see only this package's types.
 */
package com.vellelia.dee.mule.html.transformer.xsoup;

import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.vellelia.dee.mule.html.transformer.xsoup.xevaluator.XElements;
import com.vellelia.dee.mule.html.transformer.xsoup.xevaluator.XPathEvaluator;

/**
 * XPath over jsoup documents: compiles with us.codecraft's Xsoup and answers through this
 * package's xevaluator types.
 */
public class Xsoup {

	public static XPathEvaluator compile(String xpath) {
		// The path is compiled once here. The returned evaluator captures it and can be reused on
		// any number of elements.
		final us.codecraft.xsoup.XPathEvaluator evaluator = us.codecraft.xsoup.Xsoup.compile(xpath);
		return new XPathEvaluator() {

			public XElements evaluate(Element element) {
				final us.codecraft.xsoup.XElements result = evaluator.evaluate(element);
				return new XElements() {

					public String get() {
						return result.get();
					}

					public List<String> list() {
						return result.list();
					}

					public Elements getElements() {
						return result.getElements();
					}
				};
			}

			public boolean hasAttribute() {
				return evaluator.hasAttribute();
			}
		};
	}
}
