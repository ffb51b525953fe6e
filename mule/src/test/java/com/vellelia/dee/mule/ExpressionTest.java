/*
 * Checks that the expression evaluators answer under their prefixes, by sending a map and an XML
 * string to two flows that each reply with an array of results.
 */
package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionTest {

    @Test
    void evaluatorsAnswerUnderTheirPrefixes() throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("amount", 21);
        m.put("customer", "acme");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Object[] out = (Object[]) MuleHost.send("expressions", m).getPayload();
        // Expected: amount 21 doubled to 42, the customer value unchanged, and tomorrow's date
        // formatted as yyyy-MM-dd.
        assertArrayEquals(new Object[] { 42, "acme", new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) }, out);
    }

    @Test
    void xpathAndSqlTypeEvaluators() throws Exception {
        Object[] out = (Object[]) MuleHost.send("xml-expressions", "<order><no>A1</no></order>").getPayload();
        // The XPath evaluator yields the no element's text, A1, and the SQL type evaluator yields
        // the java.sql.Types constant VARCHAR.
        assertArrayEquals(new Object[] { "A1", java.sql.Types.VARCHAR }, out);
    }
}
