package com.vellelia.dee.mule2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.transport.jdbc.transformer.ExecuteSQLWithEditTransformer;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transaction.TransactionConfig;
import org.mule.api.transformer.Transformer;
import org.mule.construct.SimpleFlowConstruct;
import org.mule.transaction.TransactionCoordination;
import org.mule.transport.NullPayload;

import com.vellelia.dee.mule.transaction.FinishXaTxTransformer;
import com.vellelia.dee.mule.transaction.StartXaTxTransformer;
import com.vellelia.dee.transport.transaction.FinishTxTransformer;
import com.vellelia.dee.transport.transaction.StartTxTransformer;

/**
 * Rollback of the manual transaction, XA through xapool and the JTA
 * transaction manager, the conditional and table-path SQL transformers, the log tables; on H2.
 */
class DatabaseJobsTest {

	static Connection db;

	static MuleContext ctx;

	@BeforeAll
	static void start() throws Exception {
		db = TransportsHost.database("databaseJobs", JdbcTransportTest.ORDERS,
				"create table DEE_LOG_SERVICE_TABLE(LogID varchar(64), MessageContent blob, LogType varchar(10),"
				+ " LogDate timestamp, SystemField1 varchar(100), SystemField2 varchar(100), SystemField3 varchar(100), SystemField4 varchar(255),"
				+ " SystemField5 varchar(100), SystemField6 varchar(100), DataImportWarn blob, DataImportError blob, ErrorMsg blob, ORDER_NAME varchar(20))",
				"create table BOKEDEE_LOG_INFO(LOGID varchar(64), SERVICE_NAME varchar(100), BKUNIQUEID varchar(64),"
				+ " PROCESS_DATETIME timestamp, INBOUNT_TYPE varchar(10), SYSFIELD1 varchar(200), SYSFIELD2 varchar(200), SYSFIELD3 varchar(200),"
				+ " SYSFIELD4 varchar(200), SYSFIELD5 varchar(200), SYSFIELD6 varchar(200), PAYLOAD_TYPE varchar(200), DEE_FIELD1 varchar(450),"
				+ " DEE_FIELD2 varchar(450), DEE_FIELD3 varchar(450), DEE_FIELD4 varchar(450), DEE_FIELD5 varchar(1800), DEE_FIELD6 blob, ISERROR int)",
				"create table DEE_LOG_VM_TABLE as select * from DEE_LOG_SERVICE_TABLE where 1 = 0");
		ctx = TransportsHost.start();
	}

	@AfterAll
	static void stop() throws Exception {
		ctx.dispose();
		db.close();
	}

	static Map<String, Object> order(int id, int id2, String name) {
		Map<String, Object> m = JdbcTransportTest.order(id, name);
		m.put("id2", id2);
		return m;
	}

	static String one(String sql) throws Exception {
		ResultSet rs = db.createStatement().executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	static int count(String where) throws Exception {
		return Integer.parseInt(one("select count(*) from dee_order where " + where));
	}

	@Test
	void transportEndpointsJoinTheTransactionThatFinishCommitsOrRollsBack() throws Exception {
		TransportsHost.send(ctx, "tx.endpoints", order(40, 41, "ep"));
		assertEquals(2, count("name = 'ep'"));

		MuleMessage failed = ctx.getClient().send("vm://tx.endpoints", order(42, 42, "dup"), null);
		assertNotNull(failed.getExceptionPayload());
		assertEquals(0, count("id = 42"));
		assertNull(TransactionCoordination.getInstance().getTransaction());
		TransportsHost.send(ctx, "tx.endpoints", order(42, 43, "after"));
		assertEquals(2, count("name = 'after'"));
	}

	@Test
	void xaTransactionCommitsBothInsertsAtFinish() throws Exception {
		TransportsHost.send(ctx, "xa.insert", order(50, 51, "xa"));
		assertEquals(2, count("name = 'xa'"));
		assertNull(TransactionCoordination.getInstance().getTransaction());
	}

	@Test
	void xaTransactionOfTheTransportEndpointsCommitsOrRollsBack() throws Exception {
		TransportsHost.send(ctx, "xa.endpoints", order(52, 53, "xa-ep"));
		assertEquals(2, count("name = 'xa-ep'"));

		assertNotNull(ctx.getClient().send("vm://xa.endpoints", order(54, 54, "xa-dup"), null).getExceptionPayload());
		assertEquals(0, count("id = 54"));
		assertNull(TransactionCoordination.getInstance().getTransaction());
	}

	@Test
	void failedStepBetweenStartTxAndFinishTxRollsBackAndLeavesTheThreadClean() throws Exception {
		failedSecondInsertRollsBackTheFirst("tx.insert", 44);
	}

	@Test
	void failedStepBetweenStartXaTxAndFinishXaTxRollsBackAndLeavesTheThreadClean() throws Exception {
		failedSecondInsertRollsBackTheFirst("xa.insert", 56);
	}

	@Test
	void finishPutsBackEachEndpointsOwnActionOnceNoOtherStartedTransactionUsesIt() throws Exception {
		ExecutorService a = Executors.newSingleThreadExecutor(), b = Executors.newSingleThreadExecutor();
		Transformer[][] pairs = {{new StartTxTransformer(), new FinishTxTransformer()}, {new StartXaTxTransformer(), new FinishXaTxTransformer()}};
		for (int i = 0; i < pairs.length; i++) {
			OutboundEndpoint unset = ctx.getEndpointFactory().getOutboundEndpoint("vm://probe.unset" + i);
			OutboundEndpoint join = ctx.getEndpointFactory().getOutboundEndpoint("vm://probe.join" + i);
			join.getTransactionConfig().setAction(TransactionConfig.ACTION_ALWAYS_JOIN);
			SimpleFlowConstruct flow = new SimpleFlowConstruct("txProbe" + i, ctx);
			flow.setMessageProcessors(Arrays.<MessageProcessor>asList(unset, join));
			ctx.getRegistry().registerFlowConstruct(flow);
			Transformer start = pairs[i][0], finish = pairs[i][1];
			for (Transformer t : pairs[i]) {
				t.setMuleContext(ctx);
				t.getClass().getMethod("setServiceName", String.class).invoke(t, "txProbe" + i);
			}
			a.submit(() -> start.transform("a")).get();
			b.submit(() -> start.transform("b")).get();
			a.submit(() -> finish.transform("a")).get();
			assertEquals(TransactionConfig.ACTION_BEGIN_OR_JOIN, unset.getTransactionConfig().getAction(), "b's transaction is still open");
			b.submit(() -> finish.transform("b")).get();
			assertEquals(TransactionConfig.ACTION_NEVER, unset.getTransactionConfig().getAction());
			assertEquals(TransactionConfig.ACTION_ALWAYS_JOIN, join.getTransactionConfig().getAction());
		}
		a.shutdown();
		b.shutdown();
	}

	/** A duplicate second insert: the first is rolled back, nothing stays bound, and the same id goes in next. */
	static void failedSecondInsertRollsBackTheFirst(String path, int id) throws Exception {
		assertNotNull(ctx.getClient().send("vm://" + path, order(id, id, "dup"), null).getExceptionPayload());
		assertEquals(0, count("id = " + id));
		assertNull(TransactionCoordination.getInstance().getTransaction());
		TransportsHost.send(ctx, path, order(id, id + 1, path));
		assertEquals(2, count("name = '" + path + "'"));
	}

	@Test
	void withEditRunsTheStatementsOfTheMatchingCondition() throws Exception {
		Map<String, Object> big = JdbcTransportTest.order(60, "x");
		big.put("amount", 150);
		List result = (List) TransportsHost.send(ctx, "sql.edit", big);
		assertEquals(1, ((List) result.get(0)).get(0));
		assertEquals("big", ((Map) ((List) ((Map) ((List) ((List) result.get(0)).get(1)).get(0)).get("selectResult")).get(0)).get("NAME"));

		Map<String, Object> small = JdbcTransportTest.order(61, "x");
		small.put("amount", 50);
		TransportsHost.send(ctx, "sql.edit", small);
		assertEquals("small", one("select name from dee_order where id = 61"));

		Map<String, Object> neither = JdbcTransportTest.order(62, "x");
		neither.put("amount", 100);
		assertEquals(new ArrayList(), TransportsHost.send(ctx, "sql.edit", neither));
		assertEquals(0, count("id = 62"));
		assertNotNull(ctx.getClient().send("vm://sql.edit", NullPayload.getInstance(), null).getExceptionPayload());
	}

	@Test
	void withEditRunsEachElementOfAListWithItsOwnValues() throws Exception {
		Map<String, Object> big = JdbcTransportTest.order(63, "x");
		big.put("amount", 150);
		Map<String, Object> small = JdbcTransportTest.order(64, "x");
		small.put("amount", 50);
		List<Map<String, Object>> both = new ArrayList<Map<String, Object>>();
		both.add(big);
		both.add(small);
		TransportsHost.send(ctx, "sql.edit", both);
		assertEquals("big", one("select name from dee_order where id = 63"));
		assertEquals("small", one("select name from dee_order where id = 64"));
	}

	/** The transformer with no resultIndexOf: each element of a list comes back as it is. */
	@Test
	void withEditWithoutResultIndexOfAnswersTheElementsOfAList() throws Exception {
		ExecuteSQLWithEditTransformer edit = new ExecuteSQLWithEditTransformer();
		edit.setMuleContext(ctx);
		edit.setDs((DataSource) ctx.getRegistry().lookupObject("deeDs"));
		edit.setExpQueries(Arrays.asList(condition("<", "select 'small' as NAME")));
		List<Map<String, Object>> both = Arrays.asList(JdbcTransportTest.order(65, "x"), JdbcTransportTest.order(66, "y"));
		assertEquals(both, edit.transformMessage(new DefaultMuleMessage(both, ctx), "UTF-8"));
	}

	/** resultIndexOf counts the configured conditions: 2 answers the second one, or null when it did not hold. */
	@Test
	void withEditResultIndexOfPicksTheConfiguredCondition() throws Exception {
		ExecuteSQLWithEditTransformer edit = new ExecuteSQLWithEditTransformer();
		edit.setMuleContext(ctx);
		edit.setDs((DataSource) ctx.getRegistry().lookupObject("deeDs"));
		edit.setExpQueries(Arrays.asList(condition(">", "select 'big' as NAME"), condition("<", "select 'small' as NAME")));
		edit.setResultIndexOf(2);
		Map<String, Object> small = JdbcTransportTest.order(5, "x");
		List result = (List) edit.transformMessage(new DefaultMuleMessage(small, ctx), "UTF-8");
		assertEquals("small", ((Map) ((List) ((Map) ((List) result.get(0)).get(0)).get("selectResult")).get(0)).get("NAME"));
		assertEquals(Arrays.asList((Object) null), edit.transformMessage(new DefaultMuleMessage(
				Arrays.asList(JdbcTransportTest.order(50, "y")), ctx), "UTF-8"));
	}

	static Map condition(String symbol, String sqls) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("expression", "#[map-payload:amount]");
		m.put("symbol", symbol);
		m.put("value", "100");
		m.put("sqls", sqls);
		return m;
	}

	@Test
	void tablePathInsertsEachLineWithItsOrdersValues() throws Exception {
		List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
		lines.add(JdbcTransportTest.order(70, "line"));
		lines.add(JdbcTransportTest.order(71, "line"));
		Map<String, Object> head = new HashMap<String, Object>();
		head.put("name", "ord-7");
		head.put("lines", lines);
		Map out = (Map) TransportsHost.send(ctx, "sql.tablepath", head);
		assertEquals(2, count("name = 'ord-7'"));
		assertEquals(1, ((Map) ((List) out.get("lines")).get(1)).get("bokedee_rs_1"));

		MuleMessage again = ctx.getClient().send("vm://sql.tablepath", head, null);
		assertNotNull(again.getExceptionPayload(), "a duplicate key fails the step");
	}

	@Test
	void logTransformerWritesARowForTheJdbcEndpointsMessage() throws Exception {
		TransportsHost.send(ctx, "log.write", JdbcTransportTest.order(80, "logged"));
		assertEquals(1, count("id = 80"));
		ResultSet rs = db.createStatement().executeQuery("select LogType, SystemField1, SystemField4, ORDER_NAME, MessageContent from DEE_LOG_SERVICE_TABLE");
		assertTrue(rs.next());
		assertEquals("info", rs.getString(1));
		assertEquals("loggedWrite", rs.getString(2));
		assertTrue(rs.getString(3).startsWith("insert into dee_order"), rs.getString(3));
		assertEquals("logged", rs.getString(4));
		assertTrue(new String(rs.getBytes(5), "UTF-8").contains("logged"));
	}

	@Test
	void logTransformerWritesARowAsTheFirstStepOfAVmEndpoint() throws Exception {
		TransportsHost.send(ctx, "log.vm", JdbcTransportTest.order(81, "vm"));
		ResultSet rs = db.createStatement().executeQuery("select LogType, SystemField1, SystemField3, SystemField4, MessageContent from DEE_LOG_VM_TABLE");
		assertTrue(rs.next());
		assertEquals("info", rs.getString(1));
		assertEquals("loggedVm", rs.getString(2));
		assertNull(rs.getString(3));
		assertNull(rs.getString(4));
		assertTrue(new String(rs.getBytes(5), "UTF-8").contains("vm"));

		// a stream payload is logged as it is and still reaches the rest of the flow
		assertEquals("streamed", TransportsHost.send(ctx, "log.vm", new ByteArrayInputStream("streamed".getBytes("UTF-8"))));
		rs = db.createStatement().executeQuery("select MessageContent from DEE_LOG_VM_TABLE");
		List<String> logged = new ArrayList<>();
		while (rs.next()) {
			logged.add(new String(rs.getBytes(1), "UTF-8"));
		}
		assertTrue(logged.contains("streamed"), String.valueOf(logged));
	}

	@Test
	void logBusinessDataWritesTheMappedFields() throws Exception {
		TransportsHost.send(ctx, "log.business", JdbcTransportTest.order(90, "business"));
		ResultSet rs = db.createStatement().executeQuery("select SERVICE_NAME, DEE_FIELD1, ISERROR, BKUNIQUEID from BOKEDEE_LOG_INFO");
		assertTrue(rs.next());
		assertEquals("loggedBusiness", rs.getString(1));
		assertEquals("business", rs.getString(2));
		assertEquals(0, rs.getInt(3));
		assertNotNull(rs.getString(4));
	}
}
