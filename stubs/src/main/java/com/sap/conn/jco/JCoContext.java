// Stand-in for SAP JCo's JCoContext: without a host, a stateful session is only marked open for the destination in this thread until end.
package com.sap.conn.jco;

import java.util.HashSet;
import java.util.Set;

public class JCoContext {

	private static final ThreadLocal<Set<String>> STATEFUL = ThreadLocal.withInitial(HashSet::new);

	public static void begin(JCoDestination destination) {
		STATEFUL.get().add(destination.name);
	}

	public static void end(JCoDestination destination) {
		STATEFUL.get().remove(destination.name);
	}

	public static boolean isStateful(JCoDestination destination) {
		return STATEFUL.get().contains(destination.name);
	}
}
