package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;

import com.vellelia.dee.mule.listofmap.Join;
import com.vellelia.dee.mule.variables.VariableUtil;

class ListOfMapTest {

    static Map<String, Object> row(String customer, int amount) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("customer", customer);
        m.put("amount", amount);
        return m;
    }

    @Test
    void ordersThenGroupsRowsByCustomer() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(row("b", 5));
        rows.add(row("a", 1));
        rows.add(row("a", 7));
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("listofmap", rows).getPayload();
        assertEquals(2, out.size());
        Map<String, Object> a = "a".equals(out.get(0).get("customer")) ? out.get(0) : out.get(1);
        List<Map<String, Object>> lines = (List<Map<String, Object>>) a.get("lines");
        assertEquals(2, lines.size());
        assertEquals(7, lines.get(0).get("amount"));
        assertEquals(1, lines.get(1).get("amount"));
    }

    @Test
    void selectsMapsJoinsAndDropsColumnsThroughVariables() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(row("a", 3));
        rows.get(0).put("id", 1);
        rows.add(row("b", 4));
        rows.get(1).put("id", 2);
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("listofmap-join", rows).getPayload();
        assertEquals(2, out.size());
        for (Map<String, Object> m : out) {
            assertEquals(((Number) m.get("id")).intValue() == 1 ? "a" : "b", m.get("customer"));
            assertEquals(((Number) m.get("id")).intValue() == 1 ? 6.0 : 8.0, ((Number) m.get("doubled")).doubleValue());
            assertEquals(false, m.containsKey("amount"));
        }
    }

    @Test
    void rightJoinKeepsTheValuesOfTheImportantSide() throws Exception {
        Join join = new Join();
        join.setLeft("heads");
        join.setRight("amounts");
        join.setLeftKey("id");
        join.setRightKey("id");
        join.setJoinType("right");
        join.setImportance("heads");
        join.setTarget("joined");
        MuleMessage m = new DefaultMuleMessage("x", MuleHost.context());
        VariableUtil.saveVariable(m, "heads", new ArrayList<Object>(java.util.Arrays.asList(MuleHost.map("id", 1, "name", "head"))));
        VariableUtil.saveVariable(m, "amounts", new ArrayList<Object>(java.util.Arrays.asList(MuleHost.map("id", 1, "name", "line", "amount", 3),
                MuleHost.map("id", 2, "name", "other", "amount", 4))));
        join.transformMessage(m, "UTF-8");
        List<Map<String, Object>> out = (List<Map<String, Object>>) VariableUtil.getVariable(m, "joined");
        assertEquals(2, out.size());
        assertEquals("head", out.get(0).get("name"));
        assertEquals(3, out.get(0).get("amount"));
        assertEquals("other", out.get(1).get("name"));
    }

    @Test
    void ungroupsUnitesAndPacksInChunks() throws Exception {
        Map<String, Object> head = new HashMap<String, Object>();
        head.put("customer", "a");
        List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
        lines.add(new HashMap<String, Object>(java.util.Collections.singletonMap("amount", 1)));
        lines.add(new HashMap<String, Object>(java.util.Collections.singletonMap("amount", 2)));
        head.put("lines", lines);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(head);
        List<Object> out = (List<Object>) MuleHost.send("listofmap-pack", rows).getPayload();
        // the encoding, then chunks of 3 and 1 of the 4 united rows
        assertEquals(3, out.size());
        assertEquals("UTF-8", out.get(0));
        String chunk = new String(new org.mule.util.compression.GZipCompression().uncompressByteArray((byte[]) out.get(1)), "UTF-8");
        List<Map<String, Object>> first = (List<Map<String, Object>>) com.vellelia.himalaya.util.ObjectEncodingHelper.fromXStream(chunk);
        assertEquals(3, first.size());
        assertEquals("a", first.get(0).get("customer"));
        assertEquals(false, first.get(0).containsKey("lines"));
    }

    @Test
    void structureMappingDropsAndGroupsFields() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(row("a", 1));
        rows.add(row("a", 2));
        for (Map<String, Object> m : rows) {
            m.put("region", "north");
        }
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("datamapping", rows).getPayload();
        assertEquals(1, out.size());
        assertEquals("a", out.get(0).get("customer"));
        assertEquals(false, out.get(0).containsKey("region"));
        List<Map<String, Object>> lines = (List<Map<String, Object>>) out.get(0).get("lines");
        assertEquals(2, lines.size());
        assertEquals(java.util.Collections.singletonMap("amount", 1), lines.get(0));
    }
}
