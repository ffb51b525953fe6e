package com.vellelia.dee.transport.jdbc.sqlstrategy;

/**
 * Construct SqlStatementStrategy object. An implementation should construct
 * custom {@link SqlStatementStrategy} based on the specified parameters.
 */
public interface SqlStatementStrategyFactory extends org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategyFactory {
	/**
	 * JdbcMessageRequester passes null params, so implementations must accept null.
	 */
	public abstract SqlStatementStrategy create(String sql, Object params)
			throws Exception;
}
