/*
 * toMap copies each column of the current row, in order, into a CaseInsensitiveHashMap, so "ID"
 * and "id" read the same value.
 */
package com.vellelia.exchange.jdbc.handler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.dbutils.BasicRowProcessor;

import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;

/**
 * Turns a row into a map keyed by column label, matched ignoring case.
 */
public class CustomerBasicRowProcessor extends BasicRowProcessor {

	@Override
	public Map<String, Object> toMap(ResultSet rs) throws SQLException {
		Map<String, Object> result = new CaseInsensitiveHashMap<Object>();
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String label = md.getColumnLabel(i);
			// An empty label falls back to the column name. Columns whose names differ only by
			// case leave one entry, holding the later column's value and spelling.
			result.put(label == null || label.length() == 0 ? md.getColumnName(i) : label, rs.getObject(i));
		}
		return result;
	}
}
