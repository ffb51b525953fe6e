// Stand-in for SAP JCo's JCoContext: without a host there is no stateful session to open or close.
package com.sap.conn.jco;

public class JCoContext {

	public static void begin(JCoDestination destination) {
	}

	public static void end(JCoDestination destination) {
	}
}
