package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleMessage;

class DataImportTest {

    @BeforeAll
    static void customers() throws Exception {
        MuleHost.context();
        MuleHost.sql("create table if not exists customer(id int primary key, name varchar(20))",
                "merge into customer key(id) values (1, 'Acme')");
    }

    static List<Map<String, Object>> importRow(int customerId) throws Exception {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("customer_id", customerId);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(row);
        // The dataimport flow takes a map whose "rows" entry holds the list, unlike the lookup
        // flow below, which takes the bare list; only the reply payload is kept.
        return (List<Map<String, Object>>) MuleHost.send("dataimport", Collections.singletonMap("rows", rows)).getPayload();
    }

    @Test
    void rowsGetTheLookedUpValuesAndTheFixedFields() throws Exception {
        Map<String, Object> out = importRow(1).get(0);
        // Customer 1 was seeded as Acme, and the looked-up column comes back under the upper-case
        // key CUSTOMER_NAME, while the fixed fields keep lower-case keys.
        assertEquals("Acme", out.get("CUSTOMER_NAME"));
        assertEquals("NEW", out.get("status"));
        // label joins the looked-up name and the id with a slash: Acme and 1 give "Acme/1".
        assertEquals("Acme/1", out.get("label"));
        assertEquals(1, out.get("norowno"));
    }

    @Test
    void aRowThatFindsNothingIsReportedAsWarning() throws Exception {
        Map<String, Object> out = importRow(99).get(0);
        assertNull(out.get("CUSTOMER_NAME"));
        // No customer 99 exists, so the row gets no name and a warning is queued; request waits up
        // to 10000 ms for it.
        MuleMessage warning = MuleHost.context().getClient().request("vm://importwarnings", 10000);
        // The warning payload is URL-decoded as UTF-8 before the phrase is searched for.
        String text = URLDecoder.decode(warning.getPayloadAsString(), "UTF-8");
        assertTrue(text.contains("did not find any record"), text);
    }

    @Test
    void lookUpWithoutContextCompletesRows() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(new HashMap<String, Object>(Collections.singletonMap("customer_id", 1)));
        // The row is a HashMap copy of a singleton map, so it is mutable and can take added keys
        // such as CUSTOMER_NAME.
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("lookup", rows).getPayload();
        assertEquals("Acme", out.get(0).get("CUSTOMER_NAME"));
    }
}
