/*
 * Sends bill-shaped rows through three structure-mapping flows and checks the reshaped lists that
 * come back. bill() builds a fresh mutable list on each call, holding one bill for customer a with
 * two lines: x (qty 1, price 5) and y (qty 2, price 7). Because each call builds new input, no
 * test shares data with another. The tests expect ungroup to give one flat row per line carrying
 * the bill's customer, split to divide each bill's lines into goods and amounts lists, and join to
 * collapse flat rows into one row per customer.
 */
package com.vellelia.dee.mule;

import static com.vellelia.dee.mule.MuleHost.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** J1: structure mappings whose parsed steps run DataUnGroup, DataSplit, DataSelect with DataJoin (flows datamapping-*). */
class DataMappingPathsTest {

    static List<Object> bill() {
        return new ArrayList<Object>(Arrays.asList(map("customer", "a", "lines",
                new ArrayList<Object>(Arrays.asList(map("item", "x", "qty", 1, "price", 5), map("item", "y", "qty", 2, "price", 7))))));
    }

    @Test
    void linesFlattenedIntoTheirBill() throws Exception {
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("datamapping-ungroup", bill()).getPayload();
        assertEquals(2, out.size());
        // The second flattened row is line y merged with customer a. Copying it into a HashMap
        // makes the comparison depend only on keys and values, whatever map type the flow returns.
        assertEquals(map("customer", "a", "item", "y", "qty", 2, "price", 7), new java.util.HashMap<String, Object>(out.get(1)));
    }

    @Test
    void eachLineSplitIntoTwoLists() throws Exception {
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("datamapping-split", bill()).getPayload();
        Map<String, Object> bill = out.get(0);
        assertEquals(Arrays.asList(map("item", "x"), map("item", "y")), bill.get("goods"));
        assertEquals(Arrays.asList(map("qty", 1, "price", 5), map("qty", 2, "price", 7)), bill.get("amounts"));
        // Once split, the source lines list is gone from the bill.
        assertEquals(false, bill.containsKey("lines"));
    }

    @Test
    void flatRowsBecomeOneRowACustomerWithTwoLists() throws Exception {
        List<Object> rows = new ArrayList<Object>(Arrays.asList(map("customer", "a", "region", "r", "item", "x", "qty", 1),
                map("customer", "a", "region", "r", "item", "y", "qty", 2), map("customer", "b", "region", "s", "item", "z", "qty", 3)));
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("datamapping-join", rows).getPayload();
        assertEquals(2, out.size());
        // The joined rows come back in no fixed order, so customer a's row is picked by value
        // rather than by index.
        Map<String, Object> a = "a".equals(out.get(0).get("customer")) ? out.get(0) : out.get(1);
        // region is dropped from the joined row, while items and qtys keep the order of the source
        // rows, x before y.
        assertEquals(false, a.containsKey("region"));
        assertEquals(Arrays.asList(map("item", "x"), map("item", "y")), a.get("items"));
        assertEquals(Arrays.asList(map("qty", 1), map("qty", 2)), a.get("qtys"));
    }
}
