/*
 * Runs a configured list of SQL statements, in order, against one data source and adds the
 * collected outcomes to the chain result. Strings starting with select are read through a query
 * runner into a list of row maps. Update, insert, delete and truncate strings, and update or
 * insert iterator queries, go through the nested strategy, which binds named parameters from the
 * current Mule message. Both paths get connections from the strategy's getConnection, so inside an
 * active Mule transaction the connection is bound to it and left open; otherwise it is closed
 * after each statement, and writes are also committed or rolled back. The queries and the data
 * source must be set before doChain runs.
 */
package com.vellelia.dee.transport.jdbc.transformer;

import com.vellelia.dee.mule.common.transformer.chain.AbstractChainTransformer;
import com.vellelia.dee.mule.common.transformer.chain.ChainResult;
import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.mule.jdbc.transformer.bean.IteratorQuery;
import com.vellelia.dee.transport.jdbc.xa.DataSourceWrapper;
import com.vellelia.exchange.commons.dbutils.QueryRunnerEx;
import com.vellelia.exchange.jdbc.handler.CustomerMapListHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.log4j.Logger;
import org.enhydra.jdbc.standard.StandardXADataSource;
import org.mule.DefaultMuleMessage;
import org.mule.RequestContext;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.transaction.TransactionCoordination;
import org.mule.util.ArrayUtils;

/**
 * 根据逻辑数字里面配置的sql语句到数据源去执行直接执行这些sql语句，然后得到返回值
 */
public class ExecuteSQLTransformer extends AbstractChainTransformer {

	/**
	 * Each element is either a SQL String or an IteratorQuery; elements of any other type are
	 * passed over without adding a result.
	 */
	private List<Object> queries;
	
	private DataSource ds;
	
	
	@Override
	protected void doChain( ChainResult  message,
			MuleContext muleContext) throws Exception {
		
		// Wrapping replaces the field, so later calls see the wrapper and skip this branch.
		if(ds instanceof StandardXADataSource){
			ds = new DataSourceWrapper((StandardXADataSource)ds);
		}
		
		// Holds one entry per executed statement, in configuration order; a statement matching
		// none of the prefixes adds nothing, so positions can differ from those in queries.
		List<Object> queryResult = new ArrayList<Object>();
		
		// Wraps the chain result as a message payload so getParams can resolve select parameters
		// against it.
		MuleMessage muleMessage = new DefaultMuleMessage(message, muleContext);
		
		for(int i = 0; i < queries.size(); i++){
			if(queries.get(i) instanceof String){
				
				String query = (String)queries.get(i);
				if (isSelect(query)) {
			    	Connection con = null;
					try{
				    	List<Object> readParams = new ArrayList<Object>();
				        // parseStatement collects the placeholder names into readParams and
				        // returns the statement text sent to JDBC; getParams then resolves one
				        // value per name.
				        String readStmt = JdbcUtils.parseStatement(query, readParams);
				        Object[] readParamsValue = JdbcUtils.getParams(readParams, muleMessage, query, muleContext);
				        
				        con = new SimpleUpdateSQLStrategy().getConnection(ds);
				        
						QueryRunner queryRunner = new QueryRunnerEx();
						ResultSetHandler resultSetHandler = new CustomerMapListHandler();
						List res = (List)queryRunner.query(con, readStmt, readParamsValue, resultSetHandler);
						// An empty result set is stored as null, so the statement still fills its
						// slot in queryResult.
						if ((res != null) && (!res.isEmpty())){
							queryResult.add(res);
						}else{
							queryResult.add(null);
						}
					}
					finally
					{
						// Inside a transaction the connection belongs to it, so it is closed here
						// only when no transaction is active; this also runs when the query
						// throws.
						Transaction tx = TransactionCoordination.getInstance().getTransaction();
						if (tx == null)
						{
							com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
						}
					}
				}else if(isUpdate(query) || isInsert((String)queries.get(i)) || isDelete(query) || isTruncate(query)){
					SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
			        // Parameters come from the current Mule event, not from muleMessage, so their
			        // source differs from the select branch.
			        Object result = strategy.executeStatement(ds, super.getEndpoint(), RequestContext.getEvent(), query);
			        queryResult.add(result);
				}
			}else if(queries.get(i) instanceof IteratorQuery){
				IteratorQuery query = (IteratorQuery) queries.get(i);
				
				if (isSelect(query.getQuery())) {
					throw new UnsupportedOperationException("Iterator query for 'SELECT' statement is not supported");
				}
				// Only update and insert iterator queries run; delete or truncate iterator queries
				// add no result.
				if(query.getQuery().trim().toLowerCase().startsWith("update")|| query.getQuery().trim().toLowerCase().startsWith("insert")){
					SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
			        Object result = strategy.executeStatement(ds, super.getEndpoint(), RequestContext.getEvent(), query);
			        queryResult.add(result);
				}
			}
		}
		
		int size = queryResult.size();
		// An empty list is published as null, for example when queries is empty or no statement
		// matched.
		if(0 == size){
			message.addResult(this, null);
		}else{
			message.addResult(this, queryResult);
		}
	}
	
	/**
	 * The prefix checks trim and lowercase first, so "  SELECT id" matches; null returns false.
	 */
	private boolean isSelect(String sql) {
        return null != sql && sql.trim().toLowerCase().startsWith("select");
    }

    private boolean isUpdate(String sql) {
        return null != sql && sql.trim().toLowerCase().startsWith("update");
    }

    private boolean isInsert(String sql) {
        return null != sql && sql.trim().toLowerCase().startsWith("insert");
    }

    private boolean isDelete(String sql) {
        return null != sql && sql.trim().toLowerCase().startsWith("delete");
    }

    private boolean isTruncate(String sql) {
        return null != sql && sql.trim().toLowerCase().startsWith("truncate");
    }
	
    /**
     * Runs write statements for this transformer and opens or reuses connections for both the read
     * and write paths.
     */
    private static class SimpleUpdateSQLStrategy{

        protected static Logger logger = Logger.getLogger(SimpleUpdateSQLStrategy.class);

        /**
         * Returns a List of maps when the event payload is a List, otherwise an Integer row count.
         */
        public Object executeStatement(DataSource ds, ImmutableEndpoint endpoint, MuleEvent event, Object query) throws Exception {
            
        	String statement = null;
        	if(query instanceof String){
        		statement = (String)query;
        	}else if(query instanceof IteratorQuery){
        		statement = ((IteratorQuery)query).getQuery();
        	}
        	
        	List paramNames = new ArrayList();
            String sql = JdbcUtils.parseStatement(statement, paramNames);
            sql = escapeStatement(sql);
            
            Object payload = event.getMessage().getPayload();
            int nbRows = 0;
            // A List payload runs the statement once per element, with that element as the
            // parameter source. For example, two elements and a two-parameter statement give two
            // maps holding P1, P2, query and lines. This check comes first, so it applies to
            // iterator queries too.
            if ((payload instanceof List)){
                List payLoad = (List)payload;
                List results = new ArrayList();
                for (int i = 0; i < payLoad.size(); i++){
                    Map result = new HashMap();
                    Object[] paramValues = JdbcUtils.getParams(paramNames, 
                      new DefaultMuleMessage(payLoad.get(i), event.getMessage(), event.getMuleContext()), 
                      sql, event.getMuleContext());
                    for (int j = 0; j < paramValues.length; j++) {
                        result.put("P" + (j + 1), paramValues[j]);
                    }
                    result.put("query", sql);
                    nbRows = excuteQuery(sql, ds, paramValues);
                    result.put("lines", nbRows);
                    results.add(result);
                }
                return results;
            }
            
            if(query instanceof IteratorQuery){
            	IteratorQuery itquery = (IteratorQuery)query;
            	
            	// The iterator expression is evaluated against the message and row counts are
            	// summed, so three elements each writing one row return 3; a non-List value runs
            	// nothing and returns 0.
            	Object value = event.getMuleContext().getExpressionManager().evaluate(itquery.getIterator(), event.getMessage());
            	if(value instanceof List){
            		List list = (List)value;
            		for(int i = 0; i < list.size(); i++){
            			Object[] paramValues = JdbcUtils.getParams(paramNames, 
            		            new DefaultMuleMessage(list.get(i), event.getMessage(), event.getMuleContext()), 
            		            itquery.getQuery(), event.getMuleContext());
            		    nbRows += excuteQuery(sql, ds, paramValues);
            		}
            	}
            	
            }else{
            	 // Runs once, using the whole event message as the parameter source.
            	 Object[] paramValues = JdbcUtils.getParams(paramNames, 
            		        new DefaultMuleMessage(event.getMessage(), event.getMessage(), event.getMuleContext()), 
            		        sql, event.getMuleContext());
            		      nbRows = excuteQuery(sql, ds, paramValues);
            }
            return Integer.valueOf(nbRows);
          }

        /**
         * Returns the connection the current transaction already holds for ds; otherwise opens a
         * new one and binds it when a transaction is active.
         */
        public Connection getConnection(DataSource ds) throws Exception
        {
          Transaction tx = TransactionCoordination.getInstance().getTransaction();
          if ((tx != null) && (tx.hasResource(ds)))
          {
            logger.debug("Retrieving connection from current transaction: " + tx);
            return (Connection)tx.getResource(ds);
          }
          logger.debug("Retrieving new connection from data source");
          Connection con = ds.getConnection();
          if (tx != null) {
            logger.debug("Binding connection " + con + " to current transaction: " + tx);
            try
            {
              tx.bindResource(ds, con);
            }
            catch (TransactionException e)
            {
              // If binding fails, the new connection is closed before the exception is rethrown,
              // since no transaction will own it.
              com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
              throw new RuntimeException("Could not bind connection to current transaction: " + tx, e);
            }
          }
          return con;
        }
        
        private int excuteQuery(String sql,DataSource ds, Object[] paramValues) throws Exception{
        	
        	// The transaction is read up front so the commit and rollback branches below know
        	// whether this method owns the connection.
        	Transaction tx = TransactionCoordination.getInstance().getTransaction();
        	
        	Connection con = null;
        	
            try {
              con = getConnection(ds);

              if (logger.isDebugEnabled()) {
                logger.debug("SQL UPDATE: " + sql + ", params = " + ArrayUtils.toString(paramValues));
              }

              QueryRunner qr = new QueryRunnerEx();
              int nbRows = qr.update(con, sql, paramValues);
              // The mismatch is only logged; the actual count is still returned and summed by
              // callers.
              if (nbRows != 1) {
                logger.warn("Row count for write should be 1 and not " + nbRows);
              }
              // Outside a transaction each statement commits on its own; inside one, committing is
              // left to the transaction.
              if (tx == null) {
                com.vellelia.dee.transport.jdbc.JdbcUtils.commitAndClose(con);
              }
              logger.debug("MuleEvent dispatched succesfuly");
              
              return nbRows;
            } catch (Exception e) {
              logger.debug("Error dispatching event: " + e.getMessage(), e);
              // The exception is rethrown after the rollback, so doChain stops and no further
              // statements run.
              if (tx == null) {
                com.vellelia.dee.transport.jdbc.JdbcUtils.rollbackAndClose(con);
              }
              throw e;
            } 
        }
        
        /**
         * A hook that returns the statement unchanged; executeStatement applies it after parsing.
         */
        protected String escapeStatement(String statement){
            return statement;
        }
    }

	public void setQueries(List<Object> queries) {
		this.queries = queries;
	}

	public DataSource getDs() {
		return ds;
	}

	/**
	 * The wrapping in doChain may later replace this value with a DataSourceWrapper.
	 */
	public void setDs(DataSource ds) {
		this.ds = ds;
	}
	
}
