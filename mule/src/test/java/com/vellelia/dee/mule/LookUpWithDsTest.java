package com.vellelia.dee.mule;

import static com.vellelia.dee.mule.MuleHost.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleMessage;

import com.vellelia.dee.mule.util.EnDeCodeUtil;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

/** The look-ups that read the data source themselves, and the empty-value listener (flows lookup-ds*). */
class LookUpWithDsTest {

    @BeforeAll
    static void suppliers() throws Exception {
        MuleHost.context();
        MuleHost.sql("create table if not exists supplier(code varchar(10) primary key, name varchar(20))",
                "create table if not exists supplier_city(code varchar(10), city varchar(20))",
                "delete from supplier", "delete from supplier_city",
                "insert into supplier values ('S1', 'Acme'), ('S2', 'Beta')", "insert into supplier_city values ('S1', 'Oslo')");
    }

    static List<Map<String, Object>> send(String flow, Map<String, Object>... rows) throws Exception {
        return (List<Map<String, Object>>) MuleHost.send(flow, new ArrayList<Object>(Arrays.asList(rows))).getPayload();
    }

    @Test
    void rowsFoundByCodeOrElseByNameGetTheirFieldsAndDefaults() throws Exception {
        List<Map<String, Object>> out = send("lookup-ds", map("code", "S1"), map("code", "X", "name", "Beta"));
        assertEquals("Acme", out.get(0).get("SUPPLIER_NAME"));
        assertEquals("Oslo", out.get(0).get("CITY"));
        assertEquals("NEW", out.get(0).get("status"));
        assertEquals("Beta", out.get(1).get("SUPPLIER_NAME"));
        assertFalse(out.get(1).containsKey("CITY"));
    }

    @Test
    void supplierFoundNowhereIsAddedByTheListenerThenRead() throws Exception {
        List<Map<String, Object>> out = send("lookup-ds", map("code", "S7", "name", "Gamma"));
        assertEquals("Gamma", out.get(0).get("SUPPLIER_NAME"));
        try (Connection c = DriverManager.getConnection(MuleHost.DB);
                ResultSet rs = c.createStatement().executeQuery("select name from supplier where code = 'S7'")) {
            assertTrue(rs.next());
        }
    }

    @Test
    void listenerHandsTheMissingRowToAnotherFlow() throws Exception {
        List<Map<String, Object>> out = send("lookup-ds-esb", map("code", "S8"));
        assertFalse(out.get(0).containsKey("SUPPLIER_NAME"));
        MuleMessage sent = MuleHost.context().getClient().request("vm://newsuppliers", 10000);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ObjectEncodingHelper.fromXStream(EnDeCodeUtil.decode(sent.getPayloadAsString(), "UTF-8"));
        assertEquals(map("CODE", "S8", "SOURCE", "import"), rows.get(0));
    }

    @Test
    void rowRefusedByTheOtherFlowFailsTheLookUpWithItsReason() throws Exception {
        MuleMessage reply = MuleHost.send("lookup-ds-refused", new ArrayList<Object>(Arrays.asList(map("code", "S9"))));
        String text = reply.getExceptionPayload().getMessage();
        assertTrue(text.contains("[IgnoreCaseListOfMap]只支持数据类型为[LIST]"), text);
    }

    @Test
    void payloadOtherThanRowsIsRefused() throws Exception {
        MuleMessage reply = MuleHost.send("lookup-ds", "S1");
        assertTrue(reply.getExceptionPayload().getMessage().contains("不支持消息类型"), reply.getExceptionPayload().getMessage());
    }
}
