// Stand-in for SAP JCo's JCoRepository: hands out a fresh function for any name.
package com.sap.conn.jco;

public class JCoRepository {

	public JCoFunction getFunction(String name) {
		return new JCoFunction();
	}
}
