// Stand-in for SAP JCo's JCoDestinationManager (a proprietary client of an SAP host): reads <name>.jcoDestination.
package com.sap.conn.jco;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class JCoDestinationManager {

	/**
	 * The destination whose settings are in the file "name.jcoDestination" of the working
	 * directory; a missing file throws.
	 */
	public static JCoDestination getDestination(String name) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(name + ".jcoDestination")) {
			properties.load(in);
		}
		return new JCoDestination(name, properties);
	}
}
