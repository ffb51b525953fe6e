// Stand-in for SAP JCo's JCoStructure: named fields, kept in a map.
package com.sap.conn.jco;

import java.util.HashMap;
import java.util.Map;

public class JCoStructure {

	Map<String, Object> fields = new HashMap<String, Object>();

	public void setValue(String name, Object value) {
		fields.put(name, value);
	}

	public Object getValue(String name) {
		return fields.get(name);
	}
}
