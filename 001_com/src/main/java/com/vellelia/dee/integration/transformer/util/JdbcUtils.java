package com.vellelia.dee.integration.transformer.util;

import com.vellelia.dee.integration.transformer.expression.ExpressionManager;
import com.vellelia.dee.integration.transformer.expression.TemplateParser;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * SQL with "#[...]" parameters for the flow steps and the stores: parsing into JDBC "?" form,
 * evaluating the parameters against a payload, and running queries, updates and procedure calls.
 * Rows come back as maps whose keys ignore case, BLOBs as byte[] and CLOBs as String.
 */
public class JdbcUtils {

	/**
	 * Replaces each "#[...]" in sql with "?", adding the expressions in order to names.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String parseStatement(String sql, List names) {
		Matcher m = TemplateParser.WIGGLY_MULE_TEMPLATE_PATTERN.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			names.add(m.group());
			m.appendReplacement(sb, "?");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The value of each parsed expression against payload; a "#[datatype:…]" expression gives the
	 * java.sql.Types code of an OUT parameter.
	 */
	@SuppressWarnings("rawtypes")
	public static Object[] getParams(List names, Object payload, String encoding) throws Exception {
		Object[] params = new Object[names.size()];
		for (int i = 0; i < params.length; i++) {
			params[i] = ExpressionManager.getInstance().evaluate((String) names.get(i), payload, encoding);
		}
		return params;
	}

	/**
	 * Runs a query inside the current transaction when there is one.
	 */
	public static List<Map<String, Object>> query(DataSource ds, String sql, Object[] params) {
		return new JdbcTemplate(ds).query(sql, new ArgumentPreparedStatementSetter(params),
				new RowMapperResultSetExtractor<Map<String, Object>>(new ColumnMapRowMapper()));
	}

	/**
	 * With joinTransaction the update runs inside the current transaction when there is one;
	 * without, on a connection of its own that commits at once, so a flow's rollback leaves it.
	 */
	public static int update(DataSource ds, String sql, Object[] params, boolean joinTransaction) throws SQLException {
		if (joinTransaction) {
			return new JdbcTemplate(ds).update(sql, params);
		}
		try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			new ArgumentPreparedStatementSetter(params).setValues(ps);
			int rows = ps.executeUpdate();
			if (!con.getAutoCommit()) {
				con.commit();
			}
			return rows;
		}
	}

	/**
	 * Calls a procedure inside the current transaction when there is one. The parameters at the
	 * 1-based positions in outParamIndexs are OUT parameters whose values are java.sql.Types codes.
	 * With callQuery the rows of the first result set are returned; otherwise the one OUT value,
	 * a list of several, or null when there is none. Result sets become lists of rows.
	 */
	public static Object execute(DataSource ds, String sql, Object[] params, List<Integer> outParamIndexs,
			boolean callQuery) throws SQLException {
		Connection con = DataSourceUtils.getConnection(ds);
		try (CallableStatement proc = con.prepareCall(sql)) {
			for (int i = 0; params != null && i < params.length; i++) {
				if (outParamIndexs.contains(i + 1)) {
					proc.registerOutParameter(i + 1, ((Number) params[i]).intValue());
				} else {
					proc.setObject(i + 1, params[i]);
				}
			}
			if (callQuery) {
				try (ResultSet rs = proc.executeQuery()) {
					return rows(rs);
				}
			}
			proc.execute();
			if (outParamIndexs.isEmpty()) {
				return null;
			}
			List<Object> results = new ArrayList<Object>();
			for (Integer outIndex : outParamIndexs) {
				Object result = proc.getObject(outIndex);
				if (result instanceof ResultSet) {
					try (ResultSet rs = (ResultSet) result) {
						result = rows(rs);
					}
				}
				results.add(result);
			}
			return results.size() == 1 ? results.get(0) : results;
		} finally {
			DataSourceUtils.releaseConnection(con, ds);
		}
	}

	private static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
		return new RowMapperResultSetExtractor<Map<String, Object>>(new ColumnMapRowMapper()).extractData(rs);
	}

	/**
	 * "Head.Lines.Items" gives [Head, Lines, Items] in a list the caller may change; null or
	 * blank gives an empty one.
	 */
	public static List<String> parseTablePath(String tablePath) {
		List<String> path = new ArrayList<String>();
		if (tablePath != null) {
			for (String name : tablePath.split("\\.")) {
				if (!name.trim().isEmpty()) {
					path.add(name.trim());
				}
			}
		}
		return path;
	}
}
