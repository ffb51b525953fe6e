package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CodecTest {

    @Test
    void multipartRequestBecomesAMapWithTheFileStored() throws Exception {
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n42\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"
                + "--XyZ--\r\n";
        Map<String, Object> out = (Map<String, Object>) MuleHost.send("request",
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getPayload();
        assertEquals("42", out.get("id"));
        assertEquals("a.txt", out.get("doc_FILENAME"));
        assertEquals("hello", new String(Files.readAllBytes(((File) out.get("doc")).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void queryStringBecomesAMap() throws Exception {
        Map<String, Object> out = (Map<String, Object>) MuleHost.send("request", "http://h/p?a=1&b=x%20y").getPayload();
        assertEquals("1", out.get("a"));
        assertEquals("x y", out.get("b"));
    }

    @Test
    void queryStringWithAKeyWithoutValueBecomesAMapOfTheOthers() throws Exception {
        Map<String, Object> out = (Map<String, Object>) MuleHost.send("request", "http://h/p?a=1&flag&b=2").getPayload();
        assertEquals("1", out.get("a"));
        assertEquals("2", out.get("b"));
    }

    @Test
    void xstreamRoundTrip() throws Exception {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("k", 1);
        assertEquals(m, MuleHost.send("xstream", m).getPayload());
    }

    @Test
    void keyValueTextToJsonAndBack() throws Exception {
        Map<String, Object> out = (Map<String, Object>) MuleHost.send("json", "a:1;b:x").getPayload();
        assertEquals("1", out.get("a"));
        assertEquals("x", out.get("b"));
    }

    @Test
    void rowsSplitByKeyUnderMasterRecords() throws Exception {
        java.util.List<Map<String, Object>> rows = new java.util.ArrayList<Map<String, Object>>();
        for (String kh : new String[] { "01", "01", "02" }) {
            rows.add(new HashMap<String, Object>(java.util.Collections.singletonMap("kh", kh)));
        }
        java.util.List<Map<String, Object>> out = (java.util.List<Map<String, Object>>) MuleHost.send("splitkeys", rows).getPayload();
        assertEquals(2, out.size());
        for (Map<String, Object> master : out) {
            assertEquals("01".equals(master.get("kh")) ? 2 : 1, ((java.util.List<?>) master.get("mx")).size());
        }
    }

    @Test
    void propertiesBecomeAMapWithExpressionsEvaluated() throws Exception {
        String text = "Poll.Url=http://h/p\nyear=#[functionExt:datepm+0:yyyy]\n";
        Map<String, Object> out = (Map<String, Object>) MuleHost.send("properties",
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getPayload();
        assertEquals("http://h/p", out.get("poll.url"));
        assertEquals(new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()), out.get("year"));
    }
}
