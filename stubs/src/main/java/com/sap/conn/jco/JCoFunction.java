// Stand-in for SAP JCo's JCoFunction: execute() runs no remote module; the export list echoes the import values.
package com.sap.conn.jco;

public class JCoFunction {

	private final JCoParameterList importParameterList = new JCoParameterList();

	private final JCoParameterList exportParameterList = new JCoParameterList();

	private final JCoParameterList tableParameterList = new JCoParameterList();

	public JCoParameterList getImportParameterList() {
		return importParameterList;
	}

	public JCoParameterList getExportParameterList() {
		return exportParameterList;
	}

	public JCoParameterList getTableParameterList() {
		return tableParameterList;
	}

	/**
	 * Tables and structures keep what was given to them; the export values are the import values.
	 */
	public void execute(JCoDestination destination) {
		exportParameterList.copy(importParameterList);
	}
}
