// Stand-in for the maker's helper library: com.vellelia.himalaya.util.freemarker.FreeMarkerEngine (hands on to FreeMarker).
package com.vellelia.himalaya.util.freemarker;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import com.vellelia.himalaya.util.TextFileUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

/** Renders template text against the model set so far; the model is kept across calls. */
public class FreeMarkerEngine {

	private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_0);

	private final Map<String, Object> model = new HashMap<String, Object>();

	public void setModel(String name, Object value) {
		model.put(name, value);
	}

	public String parseString(String template) throws TemplateException {
		try {
			StringWriter out = new StringWriter();
			new Template("template", new StringReader(template), configuration).process(model, out);
			return out.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String parseString(InputStream template) throws TemplateException {
		return parseString(template, "UTF-8");
	}

	public String parseString(InputStream template, String encoding) throws TemplateException {
		try {
			return parseString(TextFileUtil.readAsText(template, encoding));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
