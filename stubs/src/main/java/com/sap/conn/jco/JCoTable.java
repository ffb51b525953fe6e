// Stand-in for SAP JCo's JCoTable: rows of named fields, with a current row.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCoTable extends JCoStructure {

	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	private int row = -1;

	/**
	 * Adds an empty row and makes it the current one.
	 */
	public void appendRow() {
		rows.add(new HashMap<String, Object>());
		row = rows.size() - 1;
		fields = rows.get(row);
	}

	public int getNumRows() {
		return rows.size();
	}

	public void firstRow() {
		row = 0;
		fields = rows.get(row);
	}

	/**
	 * Moves to the next row; false (and no move) at the last one.
	 */
	public boolean nextRow() {
		if (row + 1 >= rows.size()) {
			return false;
		}
		fields = rows.get(++row);
		return true;
	}
}
