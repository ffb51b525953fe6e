// Stand-in for SAP JCo's JCoDestination: the settings of one SAP host, which is not contacted.
package com.sap.conn.jco;

import java.util.Properties;

public class JCoDestination {

	final String name;

	final Properties properties;

	private final JCoRepository repository = new JCoRepository();

	JCoDestination(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	public JCoRepository getRepository() {
		return repository;
	}
}
