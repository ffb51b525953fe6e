package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleMessage;

class HtmlTest {

    @BeforeAll
    static void mappingFiles() throws Exception {
        // MuleHost.context() sets dee.html.dir to a fresh temporary directory; without this call
        // the property read next would be null.
        MuleHost.context();
        String dir = System.getProperty("dee.html.dir");
        Files.write(Paths.get(dir, "mapping.json"), ("{\"http://shop/order\": [{\"xpath\": \"/html/body/h2/text()\","
                + " \"xpathval\": \"Order form\", \"configFileName\": \"ORDER.xml\"}]}").getBytes(StandardCharsets.UTF_8));
        // The file is written as lower-case order.xml although the mapping names ORDER.xml, and
        // the tests expect the read to succeed.
        Files.write(Paths.get(dir, "order.xml"),
                ("<fields><field><name>title</name><type>xpath</type><value>/html/body/h1/text()</value></field>"
                        + "<field><name>source</name><type>const</type><value>web</value></field></fields>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    static MuleMessage page(String url, String check) throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("url", url);
        m.put("html", "<html><body><h2>" + check + "</h2><h1>Order &amp; more</h1></body></html>");
        return MuleHost.send("html", m);
    }

    @Test
    void readsFieldsByTheMappingFileThePageMatches() throws Exception {
        // The h2 text "ORDER  FORM" differs from the mapping's "Order form" in case and spacing,
        // yet it still matches; the reply names the config file that was used.
        Map<String, Object> out = (Map<String, Object>) page("http://shop/order", "ORDER  FORM").getPayload();
        assertEquals("ORDER.xml", out.get("config"));
        // the characters that have an entity reference are dropped from the values
        assertEquals("Order  more", out.get("title"));
        assertEquals("web", out.get("source"));
    }

    @Test
    void pageMatchingNoCheckPassesUnread() throws Exception {
        // A page whose h2 does not match comes back without the mapped fields.
        Map<String, Object> out = (Map<String, Object>) page("http://shop/order", "Invoice").getPayload();
        assertFalse(out.containsKey("title"));
    }

    @Test
    void urlWithoutMappingFails() throws Exception {
        MuleMessage reply = page("http://shop/other", "Order form");
        // A URL with no entry in mapping.json fails with an exception payload.
        assertTrue(reply.getExceptionPayload().getMessage().contains("url is no configuration file"));
    }
}
