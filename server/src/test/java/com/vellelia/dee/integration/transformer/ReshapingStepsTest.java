package com.vellelia.dee.integration.transformer;

import static com.vellelia.dee.integration.transformer.Steps.map;
import static com.vellelia.dee.integration.transformer.Steps.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The steps that reshape maps and lists. */
@SuppressWarnings({ "unchecked", "rawtypes" })
class ReshapingStepsTest {

    public static class Line {
        public Integer getQty() {
            return 2;
        }
    }

    public static class Order {
        public String getNo() {
            return "A1";
        }

        public String getNote() {
            return null;
        }

        public List<Line> getLines() {
            return Arrays.asList(new Line());
        }
    }

    private static List<Map<String, Object>> rows() {
        return new ArrayList<>(Arrays.asList(map("no", 1, "item", "a", "qty", 5), map("no", 1, "item", "b", "qty", 6),
                map("no", 2, "item", "c", "qty", 7)));
    }

    @Test
    void beanToMapFollowsGettersAndDropsNulls() throws Throwable {
        Map order = (Map) run("BeanToMapTransformer", new Order(), "isFilterNullFields", true);
        assertEquals("A1", order.get("NO"));
        assertFalse(order.containsKey("note"));
        assertEquals(2, ((Map) ((List) order.get("lines")).get(0)).get("qty"));
    }

    @Test
    void groupPutsRowsUnderTheirGroupFields() throws Throwable {
        List<Map> groups = (List) run("GroupTransformer", rows(), "fields", "no", "maxSize", 0, "subField", "lines");
        Map first = groups.stream().filter(g -> g.get("NO").equals(1)).findFirst().get();
        assertEquals(2, groups.size());
        assertEquals(Arrays.asList(map("item", "a", "qty", 5), map("item", "b", "qty", 6)), first.get("lines"));
        // maxSize splits a group's rows into chunks
        groups = (List) run("GroupTransformer", rows(), "fields", "no", "maxSize", 1, "subField", "lines");
        assertEquals(2, ((List) groups.stream().filter(g -> g.get("no").equals(1)).findFirst().get().get("lines")).size());
        // sequenceField numbers each row by its place in the input
        groups = (List) run("GroupTransformer", rows(), "fields", "no", "maxSize", 0, "subField", "lines", "sequenceField", "seq");
        assertEquals(Arrays.asList(map("item", "c", "qty", 7, "seq", 2)),
                groups.stream().filter(g -> g.get("no").equals(2)).findFirst().get().get("lines"));
        assertThrows(RuntimeException.class, () -> run("GroupTransformer", "text", "fields", "no", "maxSize", 0));
    }

    @Test
    void multiGroupMakesOneChildListPerConfig() throws Throwable {
        List<Map> groups = (List) run("MultiGroupTransformer", rows(), "fields", "no", "multiDetailConfig",
                map("items", "item", "qtys", "qty"));
        Map second = groups.stream().filter(g -> g.get("no").equals(2)).findFirst().get();
        assertEquals(Arrays.asList(map("item", "c")), second.get("items"));
        assertEquals(Arrays.asList(map("qty", 7)), second.get("qtys"));
    }

    @Test
    void unGroupFlattensChildRowsIntoTheParent() throws Throwable {
        List<Map<String, Object>> payload = new ArrayList<>(Arrays.asList(
                map("no", 1, "lines", new ArrayList<>(Arrays.asList(map("item", "a"), map("item", "b"))))));
        List<Map> rows = (List) run("UnGroup", payload, "fields", "lines");
        assertEquals(Arrays.asList(map("no", 1, "item", "a"), map("no", 1, "item", "b")), rows);
        assertEquals(1, payload.size());
    }

    @Test
    void ignoreCaseListOfMapReachesNestedMaps() throws Throwable {
        List payload = Arrays.asList(map("Name", "x", "sub", Arrays.asList(map("Code", 1))));
        List<Map> rows = (List) run("IgnoreCaseListOfMap", payload, "isIgnoreCase", true);
        assertEquals("x", rows.get(0).get("NAME"));
        assertEquals(1, ((Map) ((List) rows.get(0).get("SUB")).get(0)).get("code"));
        assertThrows(RuntimeException.class, () -> run("IgnoreCaseListOfMap", "text", "isIgnoreCase", true));
    }

    @Test
    void mapKeyMappingRenamesKeysAndReachesChildren() throws Throwable {
        Map payload = map("a", 1, "lines", new ArrayList<>(Arrays.asList(map("b", 2))));
        Map result = (Map) run("MapKeyMappingTransformer", payload, "fieldExpression",
                Arrays.asList("x:a~", "lines.y:b", "lines.z~h:x"));
        assertEquals(1, result.get("x"));
        assertFalse(result.containsKey("a"));
        assertEquals(map("b", 2, "y", 2, "z", 1), ((List) result.get("lines")).get(0));
        assertEquals(1, payload.get("a"));
    }

    @Test
    void deleteColumnDropsTheFieldsFromACopy() throws Throwable {
        List<Map<String, Object>> payload = rows();
        List<Map> result = (List) run("DeleteColumn", payload, "fields", "item,qty");
        assertEquals(map("no", 1), result.get(0));
        assertEquals("a", payload.get(0).get("item"));
    }

    @Test
    void fixFieldsAddNumbersRowsAndEvaluatesExpressions() throws Throwable {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("status", "new");
        fields.put("code", "#[map-payload:item]");
        // a field the line lacks is read from its parent record
        fields.put("order", "#[map-payload:no?]");
        fields.put("head", "#[map-payload-ext:no]");
        List payload = new ArrayList<>(Arrays.asList(map("no", 1, "lines",
                new ArrayList<>(Arrays.asList(map("item", "a"), map("item", "b"))))));
        List<Map> result = (List) run("FixFieldsAddTransformer", payload, "tablePath", "h1.lines", "fixFields", fields,
                "rowNumColumn", "rowno");
        Map line = (Map) ((List) result.get(0).get("lines")).get(1);
        assertEquals(map("item", "b", "rowno", 2, "status", "new", "code", "b", "order", 1, "head", 1), line);
        assertEquals(1, result.get(0).get("rowno"));
    }

    @Test
    void ognlReadsThePayload() throws Throwable {
        assertEquals(5, run("OgnlTransformer", map("a", map("b", 5)), "expression", "a.b"));
    }
}
