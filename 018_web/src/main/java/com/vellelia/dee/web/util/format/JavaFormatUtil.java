package com.vellelia.dee.web.util.format;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Indents text of the given type ("json" or "xml") for display; any other type, or XML that does
 * not parse, comes back as it was given.
 */
public class JavaFormatUtil {

    public static String format(String type, String data) {
        if (data == null || type == null) {
            return data;
        }
        if ("json".equalsIgnoreCase(type)) {
            return JavaFormatJson.formatJson(data);
        }
        if ("xml".equalsIgnoreCase(type)) {
            try {
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                StringWriter out = new StringWriter();
                t.transform(new StreamSource(new StringReader(data.trim())), new StreamResult(out));
                return out.toString();
            } catch (Exception e) {
                return data;
            }
        }
        return data;
    }
}
