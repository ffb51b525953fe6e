package com.vellelia.dee.mule2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;

/** 016's JDBC transport, the ExecuteSQL transformers and the manual transactions, on H2. */
class JdbcTransportTest {

	static final String ORDERS = "create table dee_order(id int primary key, name varchar(20), amount int)";

	static MuleContext ctx;

	static Connection db;

	@BeforeAll
	static void start() throws Exception {
		db = TransportsHost.database("jdbcTransport", ORDERS);
		ctx = TransportsHost.start();
	}

	@AfterAll
	static void stop() throws Exception {
		ctx.dispose();
		db.close();
	}

	static Map<String, Object> order(int id, String name) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("id", id);
		m.put("name", name);
		m.put("amount", 10 * id);
		return m;
	}

	static int count(String where) throws Exception {
		ResultSet rs = db.createStatement().executeQuery("select count(*) from dee_order where " + where);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void transportWritesThroughTheDispatcherAndReadsThroughTheRequester() throws Exception {
		TransportsHost.send(ctx, "jdbc.write", order(1, "pen"));
		MuleMessage read = ctx.getClient().request("jdbc://selectOrders?connector=deeJdbc", 5000);
		assertNotNull(read);
		List rows = (List) read.getPayload();
		assertEquals("pen", ((Map) rows.get(0)).get("NAME"));
	}

	@Test
	void executeSqlSimpleInsertsThenSelects() throws Exception {
		List result = (List) TransportsHost.send(ctx, "sql.simple", order(2, "ink"));
		assertEquals(1, result.get(0));
		assertEquals("ink", ((Map) ((List) result.get(1)).get(0)).get("NAME"));
	}

	@Test
	void executeWithSqlParamRunsThePayloadStatement() throws Exception {
		TransportsHost.send(ctx, "sql.param", "insert into dee_order(id, name, amount) values(3, 'cap', 30);");
		List rows = (List) TransportsHost.send(ctx, "sql.param", "select name from dee_order where id = 3");
		assertEquals(Arrays.asList("cap"), Arrays.asList(((Map) rows.get(0)).get("NAME")));
	}

	@Test
	void transactionCommitsBothInsertsAtFinish() throws Exception {
		Map<String, Object> m = order(10, "tx");
		m.put("id2", 11);
		TransportsHost.send(ctx, "tx.insert", m);
		assertEquals(2, count("name = 'tx'"));
	}

	@Test
	void saveOrUpdateInsertsTheNewRowThenUpdatesIt() throws Exception {
		TransportsHost.send(ctx, "sql.saveOrUpdate", order(30, "new"));
		assertEquals(1, count("id = 30 and name = 'new'"));
		TransportsHost.send(ctx, "sql.saveOrUpdate", order(30, "changed"));
		assertEquals(1, count("id = 30 and name = 'changed'"));
		assertEquals(0, count("id = 30 and name = 'new'"));
	}
}
