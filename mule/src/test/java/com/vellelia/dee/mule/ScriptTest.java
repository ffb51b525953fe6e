package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;
import org.junit.jupiter.api.Test;

import com.vellelia.dee.mule.common.transformer.chain.ChainResult;

class ScriptTest {

    @Test
    void javaScriptSetsThePayload() throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("a", 2);
        m.put("b", 3);
        assertEquals("total=5", MuleHost.send("jsscript", m).getPayload());
    }

    @Test
    void groovyScriptQueriesTheDataSource() throws Exception {
        MuleHost.context();
        MuleHost.sql("create table if not exists customer(id int primary key, name varchar(20))",
                "merge into customer key(id) values (1, 'Acme')");
        assertEquals("Acme", MuleHost.send("groovyds", Collections.singletonMap("id", 1)).getPayload());
    }

    @Test
    void javaScriptWritesThroughTheDataSourceAndAChainReadsItBack() throws Exception {
        MuleHost.context();
        MuleHost.sql("create table if not exists customer(id int primary key, name varchar(20))",
                "merge into customer key(id) values (2, 'Old')");
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("id", 2);
        m.put("name", "New");
        MuleHost.send("jsds", m);
        java.util.List<Map<String, Object>> rows = (java.util.List<Map<String, Object>>) MuleHost.send("chain",
                Collections.singletonMap("id", 2)).getPayload();
        assertEquals("New", rows.get(0).get("name"));

        // the chain result, rows and all, can be sent on through a queue that serializes it
        Object chained = MuleHost.context().getRegistry().lookupTransformer("customerQuery").transform(Collections.singletonMap("id", 2));
        ChainResult copy = (ChainResult) SerializationUtils.deserialize(SerializationUtils.serialize((ChainResult) chained));
        java.util.List<?> queries = (java.util.List<?>) copy.getResult("customerQuery").getResult();
        assertEquals(rows, queries.get(0));
    }

    @Test
    void helperScriptReplacesThePayload() throws Exception {
        assertEquals("ABC", MuleHost.send("script", "abc").getPayload());
    }
}
