package com.vellelia.dee.integration.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The SAP step against the JCo stand-in (stubs/), which runs no remote module: the tables hold the
 * rows the step filled and the export values echo the import values.
 */
class SapStepTest {

	@AfterAll
	static void removeDestinationFile() throws Exception {
		Files.deleteIfExists(Paths.get("sap.jcoDestination"));
	}

	static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Object[] settings() {
		return new Object[] {"IP", "127.0.0.1", "client", "800", "systemNo", "00", "loginid", "dee", "pwd", "secret", "isCommit", true,
				"functionTemplateName", "Z_ORDER_CREATE", "importParameterParameter", Collections.singletonMap("I_USER", "user"),
				"exportParameterParameter", Collections.singletonList("I_USER"), "outTableNames", Collections.singletonList("HEAD.ITEMS"),
				"outFields", Collections.singletonMap("ITEMS", row("MATNR", "code", "MENGE", "qty")), "inTableNames", Collections.singletonList("ITEMS"),
				"inFields", Collections.singletonMap("ITEMS", Arrays.asList("MATNR", "MENGE"))};
	}

	@Test
	void fillsImportsAndNestedTableRowsAndReadsBackExportsAndTables() throws Throwable {
		List<Map<String, Object>> payload = Collections.singletonList(row("user", "dee", "ITEMS", Arrays.asList(row("code", "A1", "qty", 2), row("code", "B2", "qty", 5))));
		List<?> result = (List<?>) Steps.message("NewSapMutiStructureTransformer3", payload, settings()).getPayload();
		assertEquals(Arrays.asList(row("I_USER", "dee"), row("ITEMS", Arrays.asList(row("MATNR", "A1", "MENGE", 2), row("MATNR", "B2", "MENGE", 5)))), result);
		assertTrue(new String(Files.readAllBytes(Paths.get("sap.jcoDestination"))).contains("jco.client.ashost=127.0.0.1"));
	}

	@Test
	void refusesSeveralRowsForImportParameters() {
		List<Map<String, Object>> payload = Arrays.asList(row("user", "a"), row("user", "b"));
		Throwable e = assertThrows(RuntimeException.class, () -> Steps.message("NewSapMutiStructureTransformer3", payload, settings()));
		assertTrue(e.getMessage().startsWith("Incoming data more than one line, not as a simple argument!"), e.getMessage());
	}
}
