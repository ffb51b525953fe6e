/*
 * Declares the data access operations: select rows as maps, run updates with array or list
 * parameters, test whether a table exists and report the database product name.
 */
package com.vellelia.dee.mule.jdbc;

import java.util.List;
import java.util.Map;

public abstract interface IDataAccess {
	public abstract List<Map> select(String sql, Object[] params) throws Exception;

	public abstract int saveOrUpdate(String sql, Object[] params) throws Exception;

	public abstract int saveOrUpdate(String sql, List params) throws Exception;

	public abstract boolean isExistTableName(String tableName) throws Exception;

	public abstract String getProductName() throws Exception;
}
