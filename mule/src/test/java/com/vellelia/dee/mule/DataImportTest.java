package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataImportTest {

    @Test
    void rowsGetTheLookedUpValueAndTheFixedFields() throws Exception {
        MuleHost.context();
        MuleHost.sql("create table if not exists customer(id int primary key, name varchar(20))",
                "merge into customer key(id) values (1, 'Acme')");
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("customer_id", 1);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(row);
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("dataimport", rows).getPayload();
        assertEquals("Acme", out.get(0).get("CUSTOMER_NAME"));
        assertEquals("NEW", out.get(0).get("status"));
        assertEquals("Acme/1", out.get(0).get("label"));
        assertEquals(1, out.get(0).get("norowno"));
    }
}
