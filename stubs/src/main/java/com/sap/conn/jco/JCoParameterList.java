// Stand-in for SAP JCo's JCoParameterList: values, structures and tables by name.
package com.sap.conn.jco;

import java.util.HashMap;
import java.util.Map;

public class JCoParameterList extends JCoStructure {

	private final Map<String, JCoStructure> structures = new HashMap<String, JCoStructure>();

	private final Map<String, JCoTable> tables = new HashMap<String, JCoTable>();

	/**
	 * Any name yields a structure here, while JCo throws for names the function lacks.
	 */
	public JCoStructure getStructure(String name) {
		if (!structures.containsKey(name)) {
			structures.put(name, new JCoStructure());
		}
		return structures.get(name);
	}

	public JCoTable getTable(String name) {
		if (!tables.containsKey(name)) {
			tables.put(name, new JCoTable());
		}
		return tables.get(name);
	}

	void copy(JCoParameterList from) {
		fields.putAll(from.fields);
		structures.putAll(from.structures);
	}
}
