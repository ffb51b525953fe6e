package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.api.MuleMessage;

class ErpCheckTest {

    static List<Map<String, Object>> rows(Object code) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("CODE", code);
        m.put("name", "n");
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(m);
        return rows;
    }

    @Test
    void rowsWithTheRequiredFieldsPass() throws Exception {
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("checkfields", rows("C1")).getPayload();
        assertEquals("C1", out.get(0).get("CODE"));
    }

    @Test
    void emptyRequiredFieldIsNamed() throws Exception {
        MuleMessage reply = MuleHost.send("checkfields", rows(""));
        assertTrue(reply.getExceptionPayload().getMessage().contains("Code[code]"), reply.getExceptionPayload().getMessage());
    }

    @Test
    void billInAStatusThatCannotBeUpdatedIsRefused() throws Exception {
        List<Map<String, Object>> rows = rows("C1");
        rows.get(0).put("bokedee_xml2yigo_currentstatus", 5);
        MuleMessage reply = MuleHost.send("checkfields", rows);
        assertTrue(reply.getExceptionPayload().getMessage().contains("[CODE=C1]"), reply.getExceptionPayload().getMessage());
    }

    @Test
    void keysAreRenamedAndFieldsBecomeTextWithFormattedDates() throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("code", "C1");
        m.put("qty", 3);
        m.put("billdate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2020-01-02 10:30"));
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("yigo", new ArrayList<Object>(java.util.Collections.singletonList(m))).getPayload();
        assertEquals("C1", out.get(0).get("BILLNO"));
        assertEquals(false, out.get(0).containsKey("code"));
        assertEquals(false, out.get(0).containsKey("NO"));
        assertEquals("3", out.get(0).get("qty"));
        assertEquals("2020-01-02", out.get(0).get("billdate"));
    }

    @Test
    void billWithoutADateIsStillMadeText() throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("code", "C2");
        m.put("qty", 4);
        m.put("billdate", null);
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("yigo", new ArrayList<Object>(java.util.Collections.singletonList(m))).getPayload();
        assertEquals("C2", out.get(0).get("BILLNO"));
        assertEquals("4", out.get(0).get("qty"));
        assertEquals(null, out.get(0).get("billdate"));
    }
}
