/*
 * Runs groups of SQL statements against a configured DataSource when a per-entry condition on the
 * Mule message holds, and puts the collected results into the message payload. transformMessage
 * either handles the message directly or splits a List payload into one child message per element,
 * and each message goes through judgeCondition. Every entry of expQueries whose condition matches
 * is handed to executeSQLs. That method sends each statement to a query runner for SELECT, to
 * SimpleUpdateSQLStrategy.executeStatement for writes, or to executeProcStatement for procedure
 * calls. Connections are taken from the active Mule transaction when there is one, and otherwise
 * are opened and closed per statement. The setters for ds, expQueries, resultIndexOf and
 * ignoreSQLError must be called before the first transform.
 */
package com.vellelia.dee.transport.jdbc.transformer;

import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.mule.jdbc.transformer.bean.IteratorQuery;
import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.dee.transport.jdbc.xa.DataSourceWrapper;
import com.vellelia.exchange.commons.dbutils.QueryRunnerEx;
import com.vellelia.exchange.jdbc.handler.CustomerMapListHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.enhydra.jdbc.standard.StandardXADataSource;
import org.mule.DefaultMuleEvent;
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
import org.mule.transport.NullPayload;
import org.mule.util.ArrayUtils;

/**
 * msg的payload一次性执行多条sql语句，返回执行结果集
 * 
 */

// statements in "sqls" are separated by ";bokedee;"
public class ExecuteSQLWithEditTransformer extends AbstractMessageTransformer {

	/**
	 * An XA StandardXADataSource held here is replaced by a DataSourceWrapper on the first
	 * executeSQLs call, so after first use this field holds the wrapper.
	 */
	private DataSource ds;

	/**
	 * Each map is read with the keys "expression", "value", "symbol" and "sqls". A null list makes
	 * judgeCondition fail, and transformMessage reports that as a TransformerException.
	 */
	private List<Map> expQueries;

	private Integer resultIndexOf;

	/**
	 * Only decides whether write statements that fail in excuteQuery throw or are recorded with
	 * zero rows and their exception message.
	 */
	private Boolean ignoreSQLError =false;
	
	protected transient Log logger = LogFactory.getLog(getClass());


	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException {

		// A NullPayload is rejected before any condition is evaluated or any SQL is run.
		if (message.getPayload() instanceof NullPayload) {
			throw new TransformerException(MessageFactory
					.createStaticMessage("当前transformer[" + this.getName()
							+ "] 不支持数据类型为["
							+ NullPayload.class.getName() + "]的数据"));
		}

		try {
			// Each element becomes the payload of its own message that carries over the parent's
			// properties, so expressions and SQL parameters resolve against that element alone.
			if (message.getPayload() instanceof List) {
				List list = (List) message.getPayload();
				List<Object> retList  = new ArrayList<Object>();
				for (int i = 0; i < list.size(); i++) {
					MuleMessage message2 = new DefaultMuleMessage(list.get(i),
							message, muleContext);

					
					// judgeCondition returns the message payload: a List result is flattened into
					// retList; with no resultIndexOf the element itself comes back and is added as it is,
					// and a chosen entry whose condition did not hold (NullPayload) adds a null.
					Object result = judgeCondition(message2);
					retList.addAll(result instanceof List ? (List<?>) result
							: Collections.singletonList(result instanceof NullPayload ? null : result));
				}
				return retList;
			} else {
				return judgeCondition(message);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
		}
		

	}


	/**
	 * Entries are checked in list order. Each entry's "expression" is compared with its "value"
	 * using "symbol", which must be "=", ">" or "<"; any other symbol skips the entry silently.
	 * Only matching entries add a result to allResult; itemResults holds each configured entry's
	 * result at its position (null where its condition did not hold).
	 */
	private Object judgeCondition(MuleMessage message) throws Exception {
		String expression=null;
		String value = null;
		String symbol = null;
		List allResult = new ArrayList();
		List itemResults = new ArrayList();
		for (int i = 0; i < expQueries.size(); i++) {
			int matched = allResult.size();
			Map map = expQueries.get(i);
			expression = (String) map.get("expression");
			value =  (String)map.get("value");
			symbol =  (String)map.get("symbol");
			
			String parsedValue = null;
			// Only String or Integer results of a "#[" expression become the compared value. Any
			// other result leaves parsedValue null, and then "=" never matches and ">" or "<"
			// report the value as not numeric.
			if(expression.startsWith("#[")){
				Object evalValue = muleContext.getExpressionManager().evaluate(expression, message);
                if(evalValue != null && evalValue instanceof String || evalValue instanceof Integer) {
                    parsedValue = String.valueOf(evalValue);
                } else if (evalValue != null) {
					logger.warn("the data of expression is not correct");
                }
				
			}else{
				
				// Any expression without the "#[" prefix is compared as literal text.
				parsedValue = expression;
					
			}
			// "=" is a string comparison in which only the configured value is trimmed. So "1.0"
			// does not equal "1", and an evaluated " 5" does not equal "5".
			if(symbol.equals("=")){
				if(value.trim().equals(parsedValue)){
					
					allResult.add(executeSQLs(message, map));
				}else{
					logger.warn("the vaules are unequal ");
				}
			}else if(symbol.equals(">")){
				// Both sides must pass isNumber before being parsed as doubles, so "10" > "9.5"
				// holds, while a value of "-1" is logged as not numeric and the entry is skipped.
				if(isNumber(parsedValue)&&isNumber(value)){
					if(Double.parseDouble(parsedValue)>Double.parseDouble(value)){
						allResult.add(executeSQLs(message, map));
					}else{
						logger.warn("values do not meet the conditions");
					}
				}else{
					logger.warn("values are not numeric");
				}
				
			}else if(symbol.equals("<")){
				if(isNumber(parsedValue)&&isNumber(value)){
					if(Double.parseDouble(parsedValue)<Double.parseDouble(value)){
						allResult.add(executeSQLs(message, map));
					}else{
						logger.warn("values do not meet the conditions");
					}
				}else{
					logger.warn("values are not numeric");
				}
				
			}
			// Keeps itemResults aligned with expQueries by index, so that resultIndexOf can
			// address entries by their configured position.
			itemResults.add(allResult.size() > matched ? allResult.get(matched) : null);
		}
		// resultIndexOf is 1-based over the configured entries. For example, an index of 2 picks
		// the second entry's result list, or NullPayload if its condition did not hold. An index
		// past the entry count throws IndexOutOfBoundsException. The value 999 selects the list of
		// the matched entries' results. A null, zero or negative value leaves the payload as it was.
		if(resultIndexOf!=null &&resultIndexOf>0&&resultIndexOf!=999){
			message.setPayload(itemResults.get(resultIndexOf-1));
		}else if(resultIndexOf!=null &&resultIndexOf==999){
			message.setPayload(allResult);
		}
		return message.getPayload();
	}


	/**
	 * Accepts only unsigned decimals: digits, optionally followed by a dot and more digits. "3",
	 * "3." and "3.25" match, but "-1", ".5", "1e3" and " 3" do not.
	 */
	private boolean isNumber(String str){
		if (str == null) {
			return false;
		}
		Pattern pattern = Pattern.compile("^[0-9]+(\\.[0-9]*)?$");   
        Matcher matcher = pattern.matcher(str);   
        return matcher.matches();   
	}


	/**
	 * Runs the entry's statements in order and returns one list element per statement. A SELECT
	 * gives a one-element list holding a map with "query" and "selectResult", or null when no rows
	 * came back. A write gives the result of executeStatement, and any other statement gives the
	 * result of executeProcStatement.
	 */
	private List executeSQLs(MuleMessage message, Map map) throws Exception {
		if (ds instanceof StandardXADataSource) {
			ds = new DataSourceWrapper((StandardXADataSource) ds);
		}

		List<Object> queryResult = new ArrayList<Object>();
		try {

			String s = (String) map.get("sqls");
			// The separator is used as a regular expression. Trailing empty pieces are dropped by
			// String.split, so a trailing separator adds no statement.
			String[] sqls = s.split(";bokedee;");
			for (int j = 0; j < sqls.length; j++) {
				String query = sqls[j];
				// Statements are classified only by their leading keyword, compared
				// case-insensitively after trimming; anything not recognised as SELECT or a write
				// is treated as a procedure call.
				if (isSelect(query)) {
					Connection con = null;
					List res = null;

					try {
				        List<Object> readParams = new ArrayList<Object>();
				        // Parameter expressions in the statement are taken out into readParams and
				        // resolved against this message, giving the values bound positionally to
				        // readStmt.
				        String readStmt = JdbcUtils.parseStatement(query, readParams);
				        Object[] readParamsValue = JdbcUtils.getParams(readParams,
                                    message, query, muleContext);

						con = new SimpleUpdateSQLStrategy().getConnection(ds);
						QueryRunner queryRunner = new QueryRunnerEx();
						ResultSetHandler resultSetHandler = new CustomerMapListHandler();
						res = (List) queryRunner.query(con, readStmt, readParamsValue,
								resultSetHandler);
						Map m = new HashMap();
						m.put("query", query);
						m.put("selectResult", res);
						List result = new ArrayList();
						result.add(m);
						
						// An empty or null row list still adds an element (null), so positions in
						// queryResult keep matching the statement order.
						if(res!=null&&!res.isEmpty()){
							queryResult.add(result);
						}else{
							queryResult.add(null);
						}
					} finally {
						// Inside a Mule transaction the connection stays bound to the transaction
						// for later statements and its completion, so it is closed here only when
						// no transaction is active.
						Transaction tx = TransactionCoordination.getInstance().getTransaction();
						if (tx == null) {
							com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
						}
					}
				} else if (isUpdate(query) || isInsert(query)
						|| isDelete(query) || isTruncate(query)) {
					SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
					// A new event wraps this message, so executeStatement sees this message's
					// payload; a List payload there turns the write into one execution per
					// element.
					Object result = strategy.executeStatement(ds,super.getEndpoint(), new DefaultMuleEvent(message, RequestContext.getEvent()),query,ignoreSQLError);
					queryResult.add(result);
				} else {//call
					 SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
					 //解决callquery语句没有{}
					 	boolean callQuery=false; 
			            // Statements without JDBC escape braces are wrapped in them. A leading
			            // "callquery" is rewritten to "call" and switches on result-set mode, so
			            // "callquery p(#[x])" becomes "{call p(#[x])}" with callQuery true.
			            if (!query.trim().startsWith("{")) {
			            	if(query.trim().startsWith("callquery")){
			            		callQuery=true;
			            		query =query.replaceFirst("callquery", "call");
			            	}
			                query = "{" + query + "}";
			            }
			            Object result = strategy.executeProcStatement(ds,message, query,ignoreSQLError,callQuery);
			            queryResult.add(result);
				}
			}
			
			// When the entry map is itself an IteratorQuery, its own query runs once more after
			// the split statements. Only statements starting with update or insert run there, and
			// they run against the current request event rather than this message.
			if(map instanceof IteratorQuery){
				IteratorQuery query = (IteratorQuery)map;
				if(isSelect(query.getQuery())){
					throw new UnsupportedOperationException(
							"Iterator query for 'SELECT' statement is not supported");
				}else if(query.getQuery().trim().toLowerCase().startsWith("update")||
						query.getQuery().trim().toLowerCase().startsWith("insert")){
					SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
					Object result = strategy.executeStatement(ds,super.getEndpoint(), RequestContext.getEvent(),query,ignoreSQLError);
					queryResult.add(result);
				}
			}
			
			return queryResult;

		} catch (Exception e) {
			throw new TransformerException(MessageFactory
					.createStaticMessage(e.getMessage()), e);
		}

	}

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
	 * Holds no state of its own; every method works on the DataSource, message or event it is
	 * given, and connection reuse goes through getConnection.
	 */
	private static class SimpleUpdateSQLStrategy {
		
		protected static Logger logger = Logger.getLogger(SimpleUpdateSQLStrategy.class);
		

		
		/**
		 * Numbers the "#[...]" expressions from 1 in order of appearance and returns the positions
		 * of those starting with "#[datatype", compared case-insensitively. For example "{call
		 * p(#[a], #[datatype x])}" gives [2]. An expression ends at the first "]" after its "#[".
		 */
		public static List<Integer> checkOutParamIndex(String proc){
	        List<Integer> outParamIndexs = new ArrayList<Integer>();
	        int i=1;
	        while(proc.indexOf("#[")>-1&&proc.indexOf("]", proc.indexOf("#["))>-1){
		        String muleExpression = proc.substring(proc.indexOf("#["), proc.indexOf("]", proc.indexOf("#["))+1);
		        proc =  proc.substring(proc.indexOf("]", proc.indexOf("#["))+1);
		        if(muleExpression.toLowerCase().startsWith("#[datatype")){
		        	outParamIndexs.add(i);
		        }
		        i++;
	        }
	        return outParamIndexs;
		}
		
        /**
         * Out positions come from the raw query, and they must line up with the order of values
         * from getParams, because each value at an out position is used as the registered SQL type
         * and every other value is bound as input.
         */
        public Object executeProcStatement(DataSource ds,MuleMessage message , String query,Boolean ignoreSQLError,Boolean callQuery) throws Exception {
            
            List<Integer> outParamIndexs = checkOutParamIndex(query);
            
            List paramNames = new ArrayList();
            String sql = JdbcUtils.parseStatement(query, paramNames);
            sql = escapeStatement(sql);
            Object[] paramValues = JdbcUtils.getParams(paramNames, message, sql,
                    message.getMuleContext());
            Connection conn = getConnection(ds);
            CallableStatement proc = null;
            try {
                proc = conn.prepareCall(sql);
                if(paramValues!=null){
                    for(int i=0;i<paramValues.length;i++){
                    	boolean isOutParam =false;
                    	for(int outParamIndex:outParamIndexs){
                     		if(outParamIndex == (i+1)){
                    			isOutParam = true;
                    		}
                    	}
                    	if(isOutParam){
                            // TRICKY: the value of an out parameter is used as its sql data type
                            proc.registerOutParameter(i+1, (Integer)paramValues[i]);
           	
                    	}else{
                            proc.setObject(i+1, paramValues[i]);
                    	}
                    }
                }
                
                // In callQuery mode the rows of the returned result set are converted and
                // returned, and registered out parameters are not read.
                if(callQuery){
                    ResultSet rset = proc.executeQuery();
                    return row2Map(rset);
                }else{
                    proc.execute();
                    List results = new ArrayList();
                    //返回值
                    if(!outParamIndexs.isEmpty()){
                        for(int outIndex:outParamIndexs){
                        	Object result = proc.getObject(outIndex);
	                        if (result instanceof ResultSet) {
	                            result = row2Map((ResultSet)result);
	                        }
	                        if(outParamIndexs.size()==1){
	                        	return result;
	                        }
	                        results.add(result);
                        }
                        
                        return results;
                        
                    }
                    return null;
                }

            } finally {
                // The statement is always closed, but the connection is closed only outside a
                // transaction, as in the SELECT path.
                if (proc != null) {
                    proc.close();
                }
                Transaction tx = TransactionCoordination.getInstance().getTransaction();
                if (tx == null) {
                    com.vellelia.dee.transport.jdbc.JdbcUtils.close(conn);
                }
            }
        }
        /**
         * Turns each row into a case-insensitive map keyed by column label. A Blob column is read
         * fully and stored as the ByteArrayOutputStream holding its bytes, and a read failure
         * becomes an SQLException.
         */
        private List<Map<String, Object>> row2Map(ResultSet rs)
		throws SQLException {
            List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
            while (rs.next()) {
                CaseInsensitiveHashMap map = new CaseInsensitiveHashMap();
                ResultSetMetaData rsmd = rs.getMetaData();
                int cols = rsmd.getColumnCount();
                for (int i = 1; i <= cols; i++) {
                    if (rs.getObject(i) instanceof Blob) {
                        InputStream is = ((Blob) rs.getObject(i))
                                .getBinaryStream();
                        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                        try {
                            int ch;
                            while ((ch = is.read()) != -1) {
                                bytestream.write(ch);
                            }
                        } catch (IOException e) {
                            throw new SQLException(e.getMessage());
                        }
                        map.put(rsmd.getColumnLabel(i), bytestream);
                    } else {
                        map.put(rsmd.getColumnLabel(i), rs.getObject(i));
                    }
                }
                resultList.add(map);
            }
            return resultList;
        }
        /**
         * True when the database product name contains "oracle", ignoring case.
         */
        private boolean checkDataBaseOracle(Connection conn)
                throws SQLException {
                String databaseType = conn.getMetaData().getDatabaseProductName()
                        .toLowerCase();
                if (databaseType.toLowerCase().indexOf("oracle") > -1) {
                    return true;
                } else {
                    return false;
                }
            }

		
        /**
         * Takes the statement from a String or an IteratorQuery and picks a mode, checking the
         * payload before the query type. A List payload runs once per element and returns a list
         * of maps with "P1".."Pn" parameter values, "query", "lines" and "exception". An
         * IteratorQuery runs once per element of its iterator and returns the summed row count.
         * Anything else runs once and returns its row count.
         */
        public Object executeStatement(DataSource ds,ImmutableEndpoint endpoint, MuleEvent event,Object query,Boolean ignoreSQLError) throws Exception {
        	
        	String statement =null;
        	if(query instanceof String){
        		statement = (String)query;
        	}else if (query instanceof IteratorQuery){
        		statement = ((IteratorQuery) query).getQuery();
        	}
            List paramNames = new ArrayList();
            String sql = JdbcUtils.parseStatement(statement, paramNames);
            sql = escapeStatement(sql);
            Object payload = event.getMessage().getPayload();
            int nbRows=0;
            if (payload instanceof List) {
                List payLoad = (List) payload;
                List results = new ArrayList();
                for (int i = 0; i < payLoad.size(); i++) {
                    Map result = new HashMap();
                    Object[] paramValues = JdbcUtils.getParams(paramNames, new DefaultMuleMessage(payLoad.get(i),event.getMessage(),event.getMuleContext()), sql,
                            event.getMuleContext());
                    for (int j = 0; j < paramValues.length; j++) {
                        // Keys are 1-based: the first resolved parameter is stored under "P1", the
                        // second under "P2", and so on.
                        result.put("P" + (j + 1), paramValues[j]);
                    }
                    result.put("query", sql);
                    Map resultMap = excuteQuery(sql, ds, paramValues,ignoreSQLError);
                    nbRows = (Integer)resultMap.get("nbRows"); 
                    result.put("lines", nbRows);
                    result.put("exception", resultMap.get("exception"));
                    results.add(result);
                }
                return results;
            }else if (query instanceof IteratorQuery){
            	IteratorQuery itquery = (IteratorQuery)query;
		        Object value = event.getMuleContext().getExpressionManager().evaluate(itquery.getIterator(), event.getMessage());
		        if (value instanceof List){
	    			List list = (List)value;
	    			for(int i=0;i<list.size();i++){
	                   Object[] paramValues = JdbcUtils.getParams(paramNames,
	                           new DefaultMuleMessage(list.get(i), event.getMessage(), event.getMuleContext()), itquery.getQuery(),
	                           event.getMuleContext());
	                    Map resultMap = excuteQuery(sql, ds, paramValues,ignoreSQLError);
	                    // Row counts add up across iterations. An iterator value that is not a
	                    // List runs nothing and returns 0.
	                    nbRows += (Integer)resultMap.get("nbRows");
	    			}
	    		}
            }else{
                // The resolving message has the event's message as its payload and shares that
                // message's properties.
                Object[] paramValues = JdbcUtils.getParams(paramNames, new DefaultMuleMessage(event.getMessage(),event.getMessage(),event.getMuleContext()), sql,
                        event.getMuleContext());
                Map resultMap = excuteQuery(sql, ds, paramValues,ignoreSQLError);
                nbRows = (Integer)resultMap.get("nbRows");
            }
            return nbRows;
        }

        /**
         * Reuses the connection already bound to the active transaction for this DataSource.
         * Otherwise it opens a new one and, inside a transaction, binds it so that later calls in
         * the same transaction get the same connection. If binding fails, the new connection is
         * closed before the RuntimeException.
         */
        public Connection getConnection(DataSource ds) throws Exception {
            Transaction tx = TransactionCoordination.getInstance().getTransaction();
            if (tx != null && tx.hasResource(ds)) {
                logger.debug("Retrieving connection from current transaction: " + tx);
                return (Connection)tx.getResource(ds);
            } else {
                logger.debug("Retrieving new connection from data source");
                Connection con = ds.getConnection();
                if (tx != null) {
                    logger.debug("Binding connection " + con + " to current transaction: " + tx);
                    try {
                        tx.bindResource(ds, con);
                    } catch (TransactionException e) {
                        com.vellelia.dee.transport.jdbc.JdbcUtils.close(con);
                        throw new RuntimeException("Could not bind connection to current transaction: " + tx, e);
                    }
                }
                return con;
            }
        }
        
        /**
         * Returns a map whose "nbRows" holds the updated row count, plus "exception" when an error
         * was ignored. Without a transaction it commits and closes on success, and rolls back and
         * closes on failure; inside one, both are left to the transaction.
         */
        private Map excuteQuery(String sql,DataSource ds,Object[] paramValues,Boolean ignoreSQLError) throws Exception{
            Transaction tx = TransactionCoordination.getInstance().getTransaction();
            Connection con = null;
            Map returnMap = new HashMap();
            try {
                con = getConnection(ds);
                
                if (logger.isDebugEnabled()) {
                    logger.debug("SQL UPDATE: " + sql + ", params = " + ArrayUtils.toString(paramValues));
                }
                QueryRunner qr = new QueryRunnerEx();
                int nbRows = qr.update(con, sql, paramValues);
                // A count other than 1 is only logged; it is still returned and nothing is rolled
                // back.
                if (nbRows != 1) {
                    logger.warn("Row count for write should be 1 and not " + nbRows);
                }
                if (tx == null) {
                    com.vellelia.dee.transport.jdbc.JdbcUtils.commitAndClose(con);
                }
                logger.debug("MuleEvent dispatched succesfuly");
                returnMap.put("nbRows", nbRows);
                return returnMap;
            } catch (Exception e) {
                logger.debug("Error dispatching event: " + e.getMessage(), e);
                if (tx == null) {
                    com.vellelia.dee.transport.jdbc.JdbcUtils.rollbackAndClose(con);
                }
                // When errors are not ignored, the original exception propagates after the
                // rollback. When they are ignored, the caller gets 0 rows and the message text.
                if(ignoreSQLError ==false){
                	throw e;
                }else{
                	e.printStackTrace();
                	logger.error(e.getMessage(),e);
                    returnMap.put("nbRows", 0);
	                returnMap.put("exception", e.getMessage());
                }
                return returnMap;
            } 
        }

        /**
         * A placeholder for extensions to modify the store statement
         * before parsing/execution.
         *
         * @param statement the original statement
         * @return the potentially modified statement
         */
        protected String escapeStatement(String statement) {
            return statement;
        }
    }
	
	public DataSource getDs() {
		return ds;
	}

	public void setDs(DataSource ds) {
		this.ds = ds;
	}


	public List<Map> getExpQueries() {
		return expQueries;
	}


	/**
	 * The list is walked in order for every message, and each map must contain non-null
	 * "expression", "value" and "symbol" strings.
	 */
	public void setExpQueries(List<Map> expQueries) {
		this.expQueries = expQueries;
	}


	public Integer getResultIndexOf() {
		return resultIndexOf;
	}


	/**
	 * Read once at the end of each judgeCondition call: 999 selects all matched results, and 1 up
	 * to the entry count selects one entry.
	 */
	public void setResultIndexOf(Integer resultIndexOf) {
		this.resultIndexOf = resultIndexOf;
	}


	public Boolean getIgnoreSQLError() {
		return ignoreSQLError;
	}


	/**
	 * When set to true, execution carries on past failing write statements and records their
	 * messages instead of throwing.
	 */
	public void setIgnoreSQLError(Boolean ignoreSQLError) {
		this.ignoreSQLError = ignoreSQLError;
	}


}
