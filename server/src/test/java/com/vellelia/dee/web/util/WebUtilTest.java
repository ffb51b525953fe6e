/*
 * Tests the JSON helpers and the case-insensitive map: how numbers and byte arrays come back after
 * parsing, what blank input gives, that formatted JSON parses the same as the compact form, and
 * how keys of any case are matched and stored.
 */
package com.vellelia.dee.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules of the JSON files and maps that the console and the runtime rest on. */
@SuppressWarnings({ "rawtypes", "unchecked" })
class WebUtilTest {

    @Test
    void jsonKeepsWholeNumbersAndByteArraysAsTheCallersReadThem() {
        // Whole numbers that fit in an int come back as Integer, larger ones as Long, and
        // fractions as Double.
        Map m = JSONUtil.fromJsonToMap("{\"cycleTime\":1,\"start\":1700000000000,\"ratio\":0.5}");
        assertEquals(Integer.valueOf(1), m.get("cycleTime"));
        assertEquals(Long.valueOf(1700000000000L), m.get("start"));
        assertEquals(0.5, m.get("ratio"));

        Map bytes = new HashMap();
        bytes.put("payload_content", "é".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // A byte array is written as a JSON array of signed bytes, so the first UTF-8 byte of "é",
        // 0xC3, reads back as -61.
        List back = (List) JSONUtil.fromJsonToMap(JSONUtil.toJson(bytes)).get("payload_content");
        assertEquals(-61, back.get(0));

        // Blank text gives null rather than an exception.
        assertNull(JSONUtil.fromJson("  ", List.class));
    }

    @Test
    void formattedJsonReadsBackTheSame() {
        // The string value holds commas, braces, colons and escaped quotes, which the formatter
        // must not treat as structure; the empty object and array must also survive.
        String json = "{\"a\":[1,{\"b\":\"x, {y}: \\\"z\\\"\"}],\"c\":{},\"d\":[]}";
        String formatted = JavaFormatJson.formatJson(json);
        assertTrue(formatted.contains("\n"));
        assertEquals(JSONUtil.fromJsonToMap(json), JSONUtil.fromJsonToMap(formatted));
    }

    @Test
    void caseInsensitiveMapFindsKeysInAnyCaseAndKeepsThemInLowerCase() {
        Map m = new CaseInsensitiveHashMap();
        m.put("Name", 1);
        // Keys that differ only in case share one entry, and the key set lists them in lowercase.
        m.put("NAME", 2);
        m.put("id", 3);
        assertEquals(2, m.get("name"));
        assertEquals("[name, id]", m.keySet().toString());
        assertTrue(m.containsKey("ID"));
        // Removal also matches a key in any case, leaving only id.
        m.remove("nAmE");
        assertEquals(1, m.size());
    }
}
