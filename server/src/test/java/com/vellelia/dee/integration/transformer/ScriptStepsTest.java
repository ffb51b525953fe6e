/*
 * Runs the Groovy and JavaScript script steps through Steps.run, each on its own in-memory H2
 * database. Each script logs the payload, inserts an order row through dbop and reads it back. The
 * DataSource goes in as the "dataSource" step property and the script text as "script", and the
 * script's last value becomes the result payload.
 */
package com.vellelia.dee.integration.transformer;

import static com.vellelia.dee.integration.transformer.Steps.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The script steps, with dbop on H2 in memory and deeLogger bound. */
class ScriptStepsTest {

    @Test
    void groovyScriptSeesThePayloadAndWritesThroughDbop() throws Throwable {
        DataSource ds = Steps.database("groovy");
        // Groovy reads the row by the column key QTY and doubles the inserted qty: 4 * 2 gives 8.
        Object result = run("GroovyTransformer", "B2", "dataSource", ds, "script",
                "deeLogger.info('saving ' + payload)\n"
                        + "dbop.saveOrUpdate('insert into orders(no, qty) values(?, ?)', [payload, 4] as Object[], false)\n"
                        + "dbop.select('select qty from orders where no = ?', [payload] as Object[])[0].QTY * 2");
        assertEquals(8, result);
        // Reading the row with a separate JdbcTemplate shows the insert is visible outside the
        // script.
        assertEquals(4, new JdbcTemplate(ds).queryForObject("select qty from orders where no = 'B2'", Integer.class));
    }

    @Test
    void javaScriptSeesThePayloadAndWritesThroughDbop() throws Throwable {
        DataSource ds = Steps.database("js");
        // JavaScript arrays are turned into Object[] with Java.to before they reach dbop. The
        // result joins payload "B2", "=" and qty 4 into "B2=4".
        Object result = run("JavaScriptTransformer", "B2", "dataSource", ds, "script",
                "deeLogger.info('saving ' + payload);"
                        + "dbop.saveOrUpdate('insert into orders(no, qty) values(?, ?)', Java.to([payload, 4], 'java.lang.Object[]'), true);"
                        + "payload + '=' + dbop.select('select qty from orders where no = ?', Java.to([payload], 'java.lang.Object[]')).get(0).get('qty');");
        assertEquals("B2=4", result);
    }
}
