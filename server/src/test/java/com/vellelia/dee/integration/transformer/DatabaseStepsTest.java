package com.vellelia.dee.integration.transformer;

import static com.vellelia.dee.integration.transformer.Steps.map;
import static com.vellelia.dee.integration.transformer.Steps.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.transaction.support.TransactionTemplate;

/** The steps that run SQL, on H2 in memory. */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class DatabaseStepsTest {

    private static final String INSERT = "insert into orders(no, qty) values(#[map-payload:no], #[map-payload:qty])";

    private DataSource ds;

    private JdbcTemplate jdbc;

    @BeforeEach
    void database() {
        ds = Steps.database("sql");
        jdbc = new JdbcTemplate(ds);
        jdbc.execute("create alias absolute for 'java.lang.Math.abs(int)'");
    }

    private Integer qty(String no) {
        return jdbc.queryForObject("select qty from orders where no = ?", Integer.class, no);
    }

    @Test
    void executeSqlSimpleRunsTheQueriesInOrder() throws Throwable {
        List results = (List) run("ExecuteSQLSimpleTransformer", map("no", "B2", "qty", -4), "ds", ds, "ignoreSQLError", false,
                "resultIndexOf", 999, "queries", Arrays.asList(INSERT, "select qty from orders where no = #[map-payload:no]",
                        "callquery absolute(#[map-payload:qty])"));
        assertEquals(-4, ((Map) ((List) results.get(0)).get(0)).get("QTY"));
        assertEquals(4, ((Map) ((List) results.get(1)).get(0)).values().iterator().next());
        assertEquals(-4, qty("B2"));
    }

    @Test
    void aProcedureCallMayHoldABracketBeforeItsParameters() throws Throwable {
        String call = "callquery concat(']', #[map-payload:no])";
        List results = (List) run("ExecuteSQLSimpleTransformer", map("no", "B2"), "ds", ds, "ignoreSQLError", false,
                "resultIndexOf", 1, "queries", Arrays.asList(call));
        assertEquals("]B2", ((Map) results.get(0)).values().iterator().next());
        List edited = (List) run("ExecuteSQLWithEditTransformer", map("no", "B2"), "ds", ds, "ignoreSQLError", false,
                "resultIndexOf", 1, "expQueries", Arrays.asList(map("expression", "x", "value", "x", "symbol", "=", "sqls", call)));
        assertEquals("]B2", ((Map) ((List) edited.get(0)).get(0)).values().iterator().next());
    }

    /** The Derby procedure TWICE(IN a, OUT b). */
    public static void twice(int a, int[] b) {
        b[0] = a * 2;
    }

    @Test
    void executeSqlSimpleReadsOutParametersOfAProcedure() throws Throwable {
        DataSource derby = new DriverManagerDataSource("jdbc:derby:memory:steps;create=true");
        new JdbcTemplate(derby).execute("create procedure twice(in a int, out b int) parameter style java language java no sql"
                + " external name '" + getClass().getName() + ".twice'");
        assertEquals(6, run("ExecuteSQLSimpleTransformer", map("qty", 3), "ds", derby, "ignoreSQLError", false, "resultIndexOf", 1,
                "queries", Arrays.asList("call twice(#[map-payload:qty], #[datatype:int])")));
    }

    @Test
    void badSqlFailsUnlessIgnored() throws Throwable {
        List<String> queries = Arrays.asList("update nothere set qty = 1");
        assertThrows(Exception.class, () -> run("ExecuteSQLSimpleTransformer", map(), "ds", ds, "ignoreSQLError", false,
                "queries", queries));
        Map result = (Map) run("ExecuteSQLSimpleTransformer", map(), "ds", ds, "ignoreSQLError", true, "queries", queries);
        assertEquals(0, result.get("nbRows"));
        assertTrue(((String) result.get("exception")).toUpperCase().contains("NOTHERE"));

        List<Map> saved = (List) run("ExecuteSQLSaveOrUpdateTransformer", map("no", "A1"), "ds", ds, "ignoreSQLError", true,
                "updateQuery", "update nothere set qty = 1 where no = #[map-payload:no]", "insertQuery", "insert into nothere values(1)");
        assertEquals(0, saved.get(0).get("lines"));
        assertThrows(RuntimeException.class, () -> run("ExecuteSQLSaveOrUpdateTransformer", map("no", "A1"), "ds", ds,
                "ignoreSQLError", false, "updateQuery", "update nothere set qty = 1", "insertQuery", "insert into nothere values(1)"));
    }

    @Test
    void saveOrUpdateUpdatesOrElseInserts() throws Throwable {
        List payload = Arrays.asList(map("no", "A1", "qty", 5), map("no", "B2", "qty", 1));
        List<Map> results = (List) run("ExecuteSQLSaveOrUpdateTransformer", payload, "ds", ds, "ignoreSQLError", false,
                "updateQuery", "update orders set qty = #[map-payload:qty] where no = #[map-payload:no]", "insertQuery", INSERT);
        assertEquals(map("P1", 5, "P2", "A1", "query", "update orders set qty = ? where no = ?", "lines", 1, "exception", null),
                results.get(0));
        assertEquals("insert into orders(no, qty) values(?, ?)", results.get(1).get("query"));
        assertEquals(5, qty("A1"));
        assertEquals(1, qty("B2"));
    }

    @Test
    void executeSqlWithEditRunsOnlyTheMatchingGroups() throws Throwable {
        List<Map> groups = Arrays.asList(
                map("expression", "#[map-payload:type]", "value", "new", "symbol", "=",
                        "sqls", INSERT + ";bokedee;select qty from orders where no = #[map-payload:no]"),
                map("expression", "#[map-payload:qty]", "value", "10", "symbol", ">", "sqls", "delete from orders"));
        List result = (List) run("ExecuteSQLWithEditTransformer", map("type", "new", "no", "B2", "qty", 7), "ds", ds,
                "ignoreSQLError", false, "resultIndexOf", 1, "expQueries", groups);
        assertEquals(1, result.get(0));
        assertEquals(7, ((Map) ((List) ((Map) result.get(1)).get("selectResult")).get(0)).get("qty"));
        assertEquals(3, qty("A1"));
        // a list payload without resultIndexOf: each element's groups run, and the elements come back
        List rows = Arrays.asList(map("type", "new", "no", "C3", "qty", 1), map("type", "new", "no", "D4", "qty", 2));
        assertEquals(rows, run("ExecuteSQLWithEditTransformer", rows, "ds", ds, "ignoreSQLError", false, "expQueries", groups));
        assertEquals(2, qty("D4"));
        // resultIndexOf counts the configured groups: 2 answers the second group though the first did not hold
        int count = jdbc.queryForObject("select count(*) from orders", Integer.class);
        assertEquals(Arrays.asList(count), run("ExecuteSQLWithEditTransformer", map("type", "old", "qty", 12), "ds", ds,
                "ignoreSQLError", false, "resultIndexOf", 2, "expQueries", groups));
    }

    /** The H2 procedure LOG_LINE(no, item): a row into items. */
    public static void logLine(Connection c, String no, String item) {
        new JdbcTemplate(new SingleConnectionDataSource(c, true)).update("insert into items values(?, ?)", no, item);
    }

    @Test
    void executeSqlWithTablePathWritesEachChildRow() throws Throwable {
        jdbc.execute("create alias log_line for '" + getClass().getName() + ".logLine'");
        Map payload = map("no", "A1", "items", new ArrayList<>(Arrays.asList(map("item", "x"), map("item", "y"))));
        run("ExecuteSQLWithTablePathTransformer", payload, "tablePath", "h1.items", "ds", ds, "ignoreSQLError", false,
                "addResult", true, "resultFileNamePrefix", "r", "queries",
                Arrays.asList("insert into items(no, item) values(#[map-payload:h1.no], #[map-payload:item])",
                        "call log_line(#[map-payload:h1.no], #[map-payload:item])"));
        assertEquals(map("item", "y", "norowno", 2, "r1", 1), ((List) payload.get("items")).get(1));
        assertEquals(4, jdbc.queryForObject("select count(*) from items where no = 'A1'", Integer.class));
        assertThrows(RuntimeException.class, () -> run("ExecuteSQLWithTablePathTransformer", map(), "tablePath", "h1", "ds", ds,
                "ignoreSQLError", false, "addResult", false, "queries", Arrays.asList("select * from items")));
    }

    @Test
    void fieldValueLookUpAddsTheColumnsFound() throws Throwable {
        List<Map> rows = (List) run("FieldValueLookUpWithDsTransformer", new ArrayList<>(Arrays.asList(map("no", "A1"), map("no", "Z9"))),
                "tablePath", "h1", "ds", ds, "firstRecode", false, "query",
                "select qty, 'found' as state from orders where no = #[map-payload:no]");
        assertEquals(map("no", "A1", "norowno", 1, "QTY", 3, "STATE", "found"), rows.get(0));
        assertEquals(map("no", "Z9", "norowno", 2), rows.get(1));
        Map withSub = (Map) run("FieldValueLookUpWithDsTransformer", map("no", "A1"), "tablePath", "h1", "ds", ds,
                "firstRecode", false, "subField", "found", "query", "select qty from orders where no = #[map-payload:no]");
        assertEquals(3, ((Map) ((List) withSub.get("found")).get(0)).get("qty"));
    }

    @Test
    void aLookUpTwoLevelsDownSeesOnlyItsOwnParents() throws Throwable {
        jdbc.update("insert into orders values('B2', 5)");
        Map payload = map("no", "X", "lines", Arrays.asList(map("code", "A1", "subs", Arrays.asList(map("n", 1))),
                map("code", "B2", "subs", Arrays.asList(map("n", 2)))));
        run("FieldValueLookUpWithDsTransformer", payload, "tablePath", "h1.lines.subs", "ds", ds, "firstRecode", false, "query",
                "select qty from orders where no = #[map-payload:h1.h2.code]");
        List<Map> lines = (List) payload.get("lines");
        assertEquals(3, ((Map) ((List) lines.get(0).get("subs")).get(0)).get("QTY"));
        assertEquals(5, ((Map) ((List) lines.get(1).get("subs")).get(0)).get("QTY"));
    }

    @Test
    void mutiFieldValueLookUpRunsEveryQuery() throws Throwable {
        jdbc.update("insert into items values('A1', 'x')");
        Map row = (Map) run("MutiFieldValueLookUpWithDsTransformer", map("no", "A1"), "tablePath", "h1", "ds", ds,
                "firstRecode", true, "queries", Arrays.asList("select qty from orders where no = #[map-payload:no]",
                        "select item from items where no = #[map-payload:no]"));
        assertEquals(3, row.get("QTY"));
        assertEquals("x", row.get("ITEM"));
    }

    @Test
    void transactionCommitsOrRollsBackTheSentFlow() throws Throwable {
        DirectChannel send = new DirectChannel();
        send.subscribe(m -> {
            try {
                Object out = run("ExecuteSQLSimpleTransformer", m.getPayload(), "ds", ds, "ignoreSQLError", false,
                        "queries", Arrays.asList(INSERT));
                if ("fail".equals(((Map) m.getPayload()).get("no"))) {
                    throw new IllegalStateException("flow failed");
                }
                ((MessageChannel) m.getHeaders().getReplyChannel()).send(new GenericMessage<>(out));
            } catch (Throwable e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
        DirectChannel error = new DirectChannel();
        error.subscribe(m -> ((MessageChannel) m.getHeaders().getReplyChannel()).send(new GenericMessage<>("handled")));
        TransactionTemplate template = new TransactionTemplate(new DataSourceTransactionManager(ds));

        run("TransactionTransformer", map("no", "B2", "qty", 2), "transactionTemplate", template, "sendChannel", send,
                "errorChannel", error);
        assertEquals(2, qty("B2"));
        MessageProxy failed = Steps.message("TransactionTransformer", map("no", "fail", "qty", 2), "transactionTemplate", template,
                "sendChannel", send, "errorChannel", error);
        assertEquals("handled", failed.getPayload());
        assertEquals(true, failed.getInboundProperty("dee_skip_log"));
        assertEquals(0, jdbc.queryForObject("select count(*) from orders where no = 'fail'", Integer.class));
    }
}
