package com.vellelia.dee.mule;

import static com.vellelia.dee.mule.MuleHost.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;

import com.vellelia.dee.mule.listofmap.transformer.DataGroup;
import com.vellelia.dee.mule.listofmap.transformer.DataJoin;
import com.vellelia.dee.mule.listofmap.transformer.DataSplit;
import com.vellelia.dee.mule.variables.VariableUtil;

/** Structure mappings whose parsed steps run DataUnGroup, DataSplit, DataSelect with DataJoin (flows datamapping-*). */
class DataMappingPathsTest {

    static List<Object> bill() {
        return new ArrayList<Object>(Arrays.asList(map("customer", "a", "lines",
                new ArrayList<Object>(Arrays.asList(map("item", "x", "qty", 1, "price", 5), map("item", "y", "qty", 2, "price", 7))))));
    }

    @Test
    void linesFlattenedIntoTheirBill() throws Exception {
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("datamapping-ungroup", bill()).getPayload();
        assertEquals(2, out.size());
        assertEquals(map("customer", "a", "item", "y", "qty", 2, "price", 7), new java.util.HashMap<String, Object>(out.get(1)));
    }

    @Test
    void eachLineSplitIntoTwoLists() throws Exception {
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("datamapping-split", bill()).getPayload();
        Map<String, Object> bill = out.get(0);
        assertEquals(Arrays.asList(map("item", "x"), map("item", "y")), bill.get("goods"));
        assertEquals(Arrays.asList(map("qty", 1, "price", 5), map("qty", 2, "price", 7)), bill.get("amounts"));
        assertEquals(false, bill.containsKey("lines"));
    }

    /** A customer with one bill whose lines are x:1 and x:2. */
    static List<Object> customer() {
        return new ArrayList<Object>(Arrays.asList(map("customer", "a", "bills", new ArrayList<Object>(Arrays.asList(map("no", "B1", "lines",
                new ArrayList<Object>(Arrays.asList(map("item", "x", "qty", 1), map("item", "x", "qty", 2)))))))));
    }

    static Map<String, Object> firstBill(MuleMessage m) {
        return (Map<String, Object>) ((List<Object>) ((Map<String, Object>) ((List<Object>) m.getPayload()).get(0)).get("bills")).get(0);
    }

    @Test
    void groupAndSplitReachTheLinesOfEachBillOnATwoLevelPath() throws Exception {
        DataGroup group = new DataGroup();
        group.setDataPath("bills.lines");
        group.setSource("CURRENT");
        group.setTarget("CURRENT");
        group.setFields(Arrays.asList("item"));
        group.setSubField("qtys");
        MuleMessage m = new DefaultMuleMessage(customer(), MuleHost.context());
        group.transformMessage(m, "UTF-8");
        List<Map<String, Object>> lines = (List<Map<String, Object>>) firstBill(m).get("lines");
        assertEquals(1, lines.size());
        assertEquals(Arrays.asList(map("qty", 1), map("qty", 2)), lines.get(0).get("qtys"));

        DataSplit split = new DataSplit("bills.lines", "CURRENT", "CURRENT", null);
        split.getSplitMap().put("goods", Arrays.asList("item"));
        split.getSplitMap().put("amounts", Arrays.asList("qty"));
        m = new DefaultMuleMessage(customer(), MuleHost.context());
        split.transformMessage(m, "UTF-8");
        assertEquals(Arrays.asList(map("item", "x"), map("item", "x")), firstBill(m).get("goods"));
        assertEquals(Arrays.asList(map("qty", 1), map("qty", 2)), firstBill(m).get("amounts"));
    }

    @Test
    void rightJoinMatchesEachSidesOwnKeyAndKeepsTheImportantValues() throws Exception {
        DataJoin join = new DataJoin();
        join.setLeft("bills");
        join.setRight("payments");
        join.setLeftKey("no");
        join.setRightKey("billNo");
        join.setJoinType("right");
        join.setImportance("payments");
        join.setTarget("joined");
        MuleMessage m = new DefaultMuleMessage("x", MuleHost.context());
        VariableUtil.saveVariable(m, "bills", new ArrayList<Object>(Arrays.asList(map("no", "B1", "status", "open"))));
        VariableUtil.saveVariable(m, "payments", new ArrayList<Object>(Arrays.asList(map("billNo", "B1", "status", "paid", "amount", 5),
                map("billNo", "B2", "status", "paid", "amount", 6))));
        join.transformMessage(m, "UTF-8");
        List<Map<String, Object>> out = (List<Map<String, Object>>) VariableUtil.getVariable(m, "joined");
        assertEquals(2, out.size());
        assertEquals(map("no", "B1", "billNo", "B1", "status", "paid", "amount", 5), new java.util.HashMap<String, Object>(out.get(0)));
        assertEquals(map("billNo", "B2", "status", "paid", "amount", 6), new java.util.HashMap<String, Object>(out.get(1)));
        // a path of one element names the outer lists themselves: the same rows
        join.setDataPath("bills");
        join.transformMessage(m, "UTF-8");
        assertEquals(out, VariableUtil.getVariable(m, "joined"));
    }

    @Test
    void flatRowsBecomeOneRowACustomerWithTwoLists() throws Exception {
        List<Object> rows = new ArrayList<Object>(Arrays.asList(map("customer", "a", "region", "r", "item", "x", "qty", 1),
                map("customer", "a", "region", "r", "item", "y", "qty", 2), map("customer", "b", "region", "s", "item", "z", "qty", 3)));
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("datamapping-join", rows).getPayload();
        assertEquals(2, out.size());
        Map<String, Object> a = "a".equals(out.get(0).get("customer")) ? out.get(0) : out.get(1);
        assertEquals(false, a.containsKey("region"));
        assertEquals(Arrays.asList(map("item", "x"), map("item", "y")), a.get("items"));
        assertEquals(Arrays.asList(map("qty", 1), map("qty", 2)), a.get("qtys"));
    }
}
