/*
 * Checks MessageProxy and PropertiesObject, which together let each step read and write message
 * properties, and JdbcUtils, which runs the steps' SQL. One PropertiesObject is shared by every
 * message of a run, so a value set through one proxy shows in the headers of another. The store's
 * values are not seen from another thread, and destroyPropertie drops them. The SQL half checks
 * placeholder and table path parsing, and that an update can join or stay outside a surrounding
 * Spring transaction.
 */
package com.vellelia.dee.integration.transformer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.messaging.Message;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The message and property store every step works on, and the SQL helper of the steps and stores.
 */
class FlowRuntimeTest {

	@Test
	void propertiesAreOneStoreKeptPerRunAndThread() throws Exception {
		// One store for the run; origin_payload is set before any message wraps it.
		PropertiesObject po = new PropertiesObject();
		po.setPropertie("origin_payload", "raw");
		MessageProxy first = new MessageProxy(MessageBuilder.withPayload("a").setHeader("h", 1).build(), po);
		// The inbound, invocation and session accessors all reach this one store, and the store
		// shows through getHeaders.
		first.setInboundProperty("dee_skip_log", true);
		assertEquals(true, first.getInvocationProperty("dee_skip_log"));
		assertEquals(true, first.getHeaders().get("dee_skip_log"));
		// the original payload stays out of the headers but is still a property
		assertNull(first.getHeaders().get("origin_payload"));
		assertEquals("raw", first.getInboundProperty("origin_payload"));

		// a later message of the run sets a value; the first one's headers show it too
		MessageProxy later = new MessageProxy(MessageBuilder.withPayload("b").build(), po);
		later.setSessionProperty("bokedee_error_info", "failed");
		assertEquals("failed", first.getHeaders().get("bokedee_error_info"));
		// A Spring header such as h stays with its own message and is not shared through the
		// store.
		assertNull(later.getHeaders().get("h"));

		// Read from a pool thread, the value set on this thread is absent, so the store's values
		// are held per thread.
		assertNull(CompletableFuture.supplyAsync(() -> po.getPropertie("bokedee_error_info")).get());
		po.destroyPropertie();
		// After destroyPropertie the store has no property map at all, not an empty one.
		assertNull(po.getAllProperties());

		// The proxy serialises to a Message carrying the changed payload and its own headers.
		first.setPayload("changed");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(first);
		}
		Message<?> sent = (Message<?>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("changed", sent.getPayload());
		assertEquals(1, sent.getHeaders().get("h"));
	}

	@Test
	void sqlParametersTablePathsAndTransactions() throws Exception {
		List<Object> names = new ArrayList<>();
		// Each #[...] expression, including one with a list index, becomes a ? and is collected in
		// order into names; the quoted literal is left alone.
		assertEquals("update T set A = ? where B = ? and C = 'x'",
				JdbcUtils.parseStatement("update T set A = #[map-payload:A] where B = #[map-payload:L[0]] and C = 'x'", names));
		assertEquals(Arrays.asList("#[map-payload:A]", "#[map-payload:L[0]]"), names);
		// The returned path is a mutable list, since remove(0) must succeed; dropping the head
		// leaves the child levels.
		List<String> path = JdbcUtils.parseTablePath("Head.Lines");
		path.remove(0);
		assertEquals(Arrays.asList("Lines"), path);
		// A null path gives an empty list, not null.
		assertTrue(JdbcUtils.parseTablePath(null).isEmpty());

		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections
		// that DriverManagerDataSource opens for each call.
		DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:runtime;DB_CLOSE_DELAY=-1");
		new JdbcTemplate(ds).execute("create table T(ID int, DATA blob)");
		TransactionTemplate tx = new TransactionTemplate(new DataSourceTransactionManager(ds));
		tx.execute(status -> {
			try {
				// The flag true makes this insert join the transaction that tx holds on this
				// thread, and it stores a byte array in the blob column.
				JdbcUtils.update(ds, "insert into T values(?, ?)", new Object[] { 1, new byte[] { 7 } }, true);
				// The flag false runs this insert apart from that transaction, so it is not undone
				// with it.
				JdbcUtils.update(ds, "insert into T values(?, ?)", new Object[] { 2, null }, false);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Marks the transaction for rollback when the callback returns.
			status.setRollbackOnly();
			return null;
		});
		// only the update outside the flow's transaction stays
		List<Map<String, Object>> rows = JdbcUtils.query(ds, "select * from T", new Object[0]);
		assertEquals(1, rows.size());
		// JdbcUtils.query returns the row keys in lower case, so id finds the ID column.
		assertEquals(2, rows.get(0).get("id"));

		JdbcUtils.update(ds, "insert into T values(?, ?)", new Object[] { 3, new byte[] { 7 } }, true);
		// The blob comes back as the same byte array.
		assertArrayEquals(new byte[] { 7 }, (byte[]) JdbcUtils.query(ds, "select DATA from T where ID = ?", new Object[] { 3 }).get(0).get("data"));
	}
}
