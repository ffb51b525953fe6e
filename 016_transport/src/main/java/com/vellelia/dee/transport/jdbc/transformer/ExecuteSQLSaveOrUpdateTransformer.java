/*
 * Runs an "update, else insert" against a data source for the current event's payload.
 * transformMessage wraps an XA data source if needed and hands the work to
 * SimpleUpdateSQLStrategy. That strategy parses both statements once, resolves their parameters
 * for each item and runs them through excuteQuery. excuteQuery takes its connection from the
 * active Mule transaction when there is one. A List payload becomes a list of per-item result
 * maps, and any other payload becomes the final row count. When ignoreSQLError is true, a failing
 * statement counts as zero rows instead of aborting.
 */
package com.vellelia.dee.transport.jdbc.transformer;

import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.transport.jdbc.xa.DataSourceWrapper;
import com.vellelia.exchange.commons.dbutils.QueryRunnerEx;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.log4j.Logger;
import org.enhydra.jdbc.standard.StandardXADataSource;
import org.mule.DefaultMuleMessage;
import org.mule.RequestContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transaction.TransactionCoordination;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.util.ArrayUtils;

public class ExecuteSQLSaveOrUpdateTransformer extends AbstractMessageTransformer {
	private String updateQuery;
	private String insertQuery;
	/**
	 * Defaults to false, so SQL errors propagate. When true, a failed update reports 0 rows, and
	 * the insert is therefore attempted next.
	 */
	private Boolean ignoreSQLError = false;
	private DataSource ds;
	
	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException {
		// Wrap the xa.Data Source and dataSource
		if (ds instanceof StandardXADataSource) {
			// The wrapper is stored back into the field, so later messages reuse it instead of the
			// raw XA source.
			ds = new DataSourceWrapper(
					(StandardXADataSource) this.ds);
		}		
		
		try {
			SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
			// Parameters are read from the event held by RequestContext, not from the message
			// argument; only the message's payload is replaced.
			Object result = strategy.executeStatement(ds,
					super.getEndpoint(), RequestContext.getEvent(), this.updateQuery,this.insertQuery,ignoreSQLError);
			// The new payload is either a List of Maps (List input) or an Integer row count (any
			// other input).
			message.setPayload(result);
			return message;
		} catch (Exception e) {
			// Wraps every failure, including SQL errors that ignoreSQLError did not suppress,
			// keeping the original exception as cause.
			throw new TransformerException(
					MessageFactory.createStaticMessage(e.getMessage()), e);
		}
	}	

	private static class SimpleUpdateSQLStrategy {
		protected static Logger logger = Logger
				.getLogger(SimpleUpdateSQLStrategy.class);

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Object executeStatement(DataSource ds,
				ImmutableEndpoint endpoint, MuleEvent event, String updateQuery,String insertQuery,Boolean ignoreSQLError)
				throws Exception {
			
			List upadateParamNames = new ArrayList();
			List insertParamNames = new ArrayList();
			
			// parseStatement returns the SQL to run and adds the parameter names it finds to the
			// given list; getParams later resolves values in that order.
			String updateSql = JdbcUtils.parseStatement(updateQuery, upadateParamNames);
			String insertSql = JdbcUtils.parseStatement(insertQuery, insertParamNames);
			updateSql = this.escapeStatement(updateSql);
			insertSql = this.escapeStatement(insertSql);
			
			Object payload = event.getMessage().getPayload();
			
			int nbRows = 0;
			// Each list element is wrapped in its own DefaultMuleMessage, so the parameters are
			// resolved against that element rather than the whole list.
			if (payload instanceof List) {
				List payLoad = (List) payload;
				List results = new ArrayList();
				for (int i = 0; i < payLoad.size(); i++) {
					
					// Per-item map keys are P1..Pn for parameter values, plus "query", "lines" and
					// "exception"; for example, two update parameters give P1 and P2.
					Map result = new HashMap();
					
					Object[] updateParamValues = JdbcUtils.getParams(
							upadateParamNames, new DefaultMuleMessage(payLoad.get(i), event
									.getMessage(), event.getMuleContext()),
							updateSql, event.getMuleContext());
					
					for (int j = 0; j < updateParamValues.length; j++) {
						result.put("P"+(j+1), updateParamValues[j]);						
					}
					result.put("query", updateSql);
					
					Map resultMap = excuteQuery(updateSql, ds, updateParamValues,ignoreSQLError);
					
					nbRows = (Integer)resultMap.get("nbRows");
					// Nothing updated: fall back to the insert statement
					if (nbRows < 1) {
						
						// Clearing drops the update's parameter and query entries so the map
						// describes only the insert that actually decided the outcome.
						result.clear();
						
						Object[] insertParamValues = JdbcUtils.getParams(
								insertParamNames, new DefaultMuleMessage(payLoad.get(i), event
										.getMessage(), event.getMuleContext()),
								insertSql, event.getMuleContext());
										
						for (int j = 0; j < insertParamValues.length; j++) {
							result.put("P"+(j+1), insertParamValues[j]);						
						}
						result.put("query", insertSql);
						
						resultMap = excuteQuery(insertSql, ds, insertParamValues,ignoreSQLError);
												
						nbRows = (Integer)resultMap.get("nbRows");
												
						result.put("lines", nbRows);
						result.put("exception", resultMap.get("exception"));
						results.add(result);
						
						
					} else {
						// "exception" is null here, because excuteQuery adds that key only when it
						// swallows an error.
						result.put("lines", nbRows);
						result.put("exception", resultMap.get("exception"));
						results.add(result);
					}
				}
				
				return results;
			} else {
				// Non-list payloads use the whole current message for parameter lookup and record
				// no per-statement details, only the count.
				Object[] updateParamValues = JdbcUtils
				.getParams(upadateParamNames, new DefaultMuleMessage(
						event.getMessage(), event.getMessage(), event
								.getMuleContext()), updateSql, event
						.getMuleContext());
				Map resultMap = excuteQuery(updateSql, ds, updateParamValues,ignoreSQLError);
				nbRows = (Integer)resultMap.get("nbRows");
				if (nbRows < 1) {
					Object[] insertParamValues = JdbcUtils.getParams(
							insertParamNames, new DefaultMuleMessage(event
									.getMessage(), event.getMessage(), event
									.getMuleContext()), insertSql, event
									.getMuleContext());
					
					resultMap = excuteQuery(insertSql, ds, insertParamValues,ignoreSQLError);
					
					
					nbRows = (Integer)resultMap.get("nbRows");
				}
				return nbRows;
				 
			}
		}
			
		/**
		 * Returns the statement unchanged.
		 */
		protected String escapeStatement(String statement) {
			return statement;
		}

		/**
		 * Reuses the connection already bound to the current transaction for this data source.
		 * Otherwise it opens a new one and binds it, so later statements in the same transaction
		 * share it. If binding fails, the new connection is closed before the RuntimeException is
		 * thrown.
		 */
		public Connection getConnection(final DataSource ds) throws Exception {
			final Transaction tx = TransactionCoordination.getInstance()
					.getTransaction();

			if (tx != null && tx.hasResource(ds)) {
				logger
						.debug("Retrieving connection from current transaction: "
								+ tx);
				return (Connection) tx.getResource(ds);
			} else {
				logger.debug("Retrieving new connection from data source");
				Connection con = ds.getConnection();

				if (tx != null) {
					logger.debug("Binding connection " + con
							+ " to current transaction: " + tx);
					try {
						tx.bindResource(ds, con);
					} catch (TransactionException e) {
						com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
						throw new RuntimeException(
								"Could not bind connection to current transaction: "
										+ tx, e);
					}
				}
				return con;
			}
		}

		/**
		 * Returns a map with "nbRows", plus "exception" when an error was ignored. Outside a
		 * transaction it commits or rolls back and closes the connection itself; inside one, the
		 * transaction owns the connection.
		 */
		private Map excuteQuery(String sql, DataSource ds,
				Object[] paramValues,Boolean ignoreSQLError) throws Exception {
			final Transaction tx = TransactionCoordination.getInstance()
					.getTransaction();
			Connection con = null;

			Map returnMap = new HashMap();
			
			try {
				con = this.getConnection(ds);

				if (logger.isDebugEnabled()) {
					logger.debug("SQL UPDATE: " + sql + ", params = "
							+ ArrayUtils.toString(paramValues));
				}

				int nbRows = 0;
				QueryRunner qr = new QueryRunnerEx();
				nbRows = qr.update(con, sql, paramValues);
				// Only a warning. A count of 0 is still returned and is what triggers the insert
				// fallback in executeStatement.
				if (nbRows != 1) {
					logger.warn("Row count for write should be 1 and not "
							+ nbRows);
				}

				if (tx == null) {
					com.vellelia.dee.transport.jdbc.JdbcUtils.commitAndClose(con);
				}
				logger.debug("MuleEvent dispatched succesfuly");
				
				returnMap.put("nbRows", nbRows);				
				
				return returnMap;
								
			} catch (Exception e) {
				logger.debug("Error dispatching event: " + e.getMessage(), e);
				// Rollback happens only without a transaction; within one, the transaction's own
				// outcome governs the work.
				if (tx == null) {
					com.vellelia.dee.transport.jdbc.JdbcUtils.rollbackAndClose(con);
				}
				
				if (!ignoreSQLError) {
					throw e;
				} else {
					e.printStackTrace();
					logger.error(e.getMessage(), e);					
					// A swallowed error is reported as 0 rows, which makes an update failure fall
					// through to the insert.
					returnMap.put("nbRows", 0);
					returnMap.put("exception", e.getMessage());
					return returnMap;
				}	
			}
		}

	}
	
	public DataSource getDs() {
		return ds;
	}

	/**
	 * An XA data source given here is wrapped on the first transformMessage call, not at set time.
	 */
	public void setDs(DataSource ds) {
		this.ds = ds;
	}

	public Boolean getIgnoreSQLError() {
		return ignoreSQLError;
	}

	public void setIgnoreSQLError(Boolean ignoreSQLError) {
		this.ignoreSQLError = ignoreSQLError;
	}
	
	public String getUpdateQuery() {
		return updateQuery;
	}

	public void setUpdateQuery(String updateQuery) {
		this.updateQuery = updateQuery;
	}

	public String getInsertQuery() {
		return insertQuery;
	}

	public void setInsertQuery(String insertQuery) {
		this.insertQuery = insertQuery;
	}
}
