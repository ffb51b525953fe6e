package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.api.MuleMessage;

class HtmlTest {

    static Map<String, Object> page(String config) throws Exception {
        MuleHost.context();
        Files.write(Paths.get(System.getProperty("dee.html.dir"), "order.xml"),
                ("<fields><field><name>title</name><type>xpath</type><value>/html/body/h1/text()</value></field>"
                        + "<field><name>source</name><type>const</type><value>web</value></field></fields>")
                        .getBytes(StandardCharsets.UTF_8));
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("config", config);
        m.put("html", "<html><body><h1>Order &amp; more</h1></body></html>");
        return m;
    }

    @Test
    void readsFieldsByTheMappingFile() throws Exception {
        Map<String, Object> out = (Map<String, Object>) MuleHost.send("html", page("ORDER.xml")).getPayload();
        // the characters that have an entity reference are dropped from the values
        assertEquals("Order  more", out.get("title"));
        assertEquals("web", out.get("source"));
    }

    @Test
    void unknownMappingFileFails() throws Exception {
        MuleMessage reply = MuleHost.send("html", page("missing.xml"));
        assertNotNull(reply.getExceptionPayload());
    }
}
