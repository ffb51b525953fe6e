/*
 * Runs a list of SQL statements against a DataSource taken from the properties map, binding
 * parameters drawn from the message payload, and returns either the payload or chosen results.
 * execute sorts each statement by its leading keyword. Selects collect rows, while update, insert,
 * delete and truncate run without adding a result. Anything else is wrapped as a callable
 * statement and run by executeProcStatement, which uses checkOutParamIndex to find out-parameter
 * positions. A failure either propagates or becomes a map holding nbRows and the message,
 * depending on ignoreSQLError.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecuteSQLSimpleTransformer implements DeeTransformer {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

        DataSource ds = (DataSource) properties.get("ds");
        List<Object> queries = (List<Object>) properties.get("queries");
        // The flag is unboxed in the catch block, so it must be present whenever any statement
        // fails.
        Boolean ignoreSQLError = (Boolean) properties.get("ignoreSQLError");
        // Null leaves the payload as returned, 999 returns every collected result, and a positive
        // value picks one result counting from 1.
        Integer resultIndexOf = (Integer) properties.get("resultIndexOf");

        List<Object> queryResult = new ArrayList<Object>();
        Object payload = message.getPayload();
        try {
            for (int i = 0; i < queries.size(); i++) {
                String query = (String) queries.get(i);
                List<Object> readParams = new ArrayList<Object>();

                String readStmt = JdbcUtils.parseStatement(query, readParams);

                Object[] readParamsValue = JdbcUtils.getParams(readParams, payload, "UTF-8");

                if (isSelect(query)) {
                    List res = JdbcUtils.query(ds, readStmt, readParamsValue);
                    if (null == res || res.isEmpty()) {
                        // An empty or null row list is stored as null so later positions in
                        // queryResult still match the statements that produce results.
                        queryResult.add(null);
                    } else {
                        queryResult.add(res);
                    }
                } else if (isUpdate(query) || isInsert(query) || isDelete(query) || isTruncate(query)) {

                    // Data-changing statements add nothing to queryResult, so resultIndexOf counts
                    // only selects and procedure calls; for select, update, select, index 2 is the
                    // second select.
                    JdbcUtils.update(ds, readStmt, readParamsValue, true);

                } else {
                    // anything else is treated as a stored procedure call
                    boolean callQuery = false;
                    // For example "callquery p(#[x])" becomes "{call p(#[x])}" with callQuery
                    // true, "call p()" becomes "{call p()}", and text already starting with "{" is
                    // left unchanged.
                    if (!query.trim().startsWith("{")) {
                        if (query.trim().startsWith("callquery")) {
                            callQuery = true;
                            query = query.replaceFirst("callquery", "call");
                        }
                        query = "{" + query + "}";
                    }
                    // The rewritten query is parsed again inside executeProcStatement; readStmt is
                    // not used for procedure calls.
                    Object result = executeProcStatement(ds, message.getPayload(), query, callQuery);
                    queryResult.add(result);
                }

            }

        } catch (Exception e) {
            // When errors are ignored, results of statements that already ran are dropped and only
            // the error map is returned.
            if (!ignoreSQLError) {
                throw e;
            }
            Map returnMap = new HashMap();
            logger.error(e.getMessage() + ".[TransformerName:ExecuteSQLSimpleTransformer]", e);
            returnMap.put("nbRows", 0);
            returnMap.put("exception", e.getMessage());
            return returnMap;
        }

        // 999 returns all query results, a positive index returns that single result
        if (resultIndexOf != null) {
            // An index larger than the number of results throws here, outside the try, so
            // ignoreSQLError does not cover it.
            if (resultIndexOf > 0 && resultIndexOf != 999)

                payload = queryResult.get(resultIndexOf - 1);
            else if (resultIndexOf == 999)
                payload = queryResult;
        }

        // A null payload, from a null result or a null message payload, becomes an empty list.
        return (null == payload) ? new ArrayList<Object>() : payload;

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

    private Object executeProcStatement(DataSource ds, Object payload, String proc, boolean callQuery) throws Exception {
        // Out-parameter positions are found on the braced text, before parseStatement turns the
        // fragments into parameters.
        List<Integer> outParamIndexs = checkOutParamIndex(proc);
        List paramNames = new ArrayList();

        String sql = JdbcUtils.parseStatement(proc, paramNames);

        Object[] paramValues = JdbcUtils.getParams(paramNames, payload, "UTF-8");
        Object executeResult = JdbcUtils.execute(ds, sql, paramValues, outParamIndexs, callQuery);

        return executeResult;
    }

    /**
     * Positions count every #[...] fragment in order from 1; "{call p(#[a], #[datatype x])}" gives
     * [2].
     */
    private List<Integer> checkOutParamIndex(String proc) {
        List<Integer> outParamIndexs = new ArrayList<>();
        int i = 1;
        // Each fragment runs from a "#[" to the first "]" after it.
        while (proc.indexOf("#[") > -1 && proc.indexOf("]", proc.indexOf("#[")) > -1) {
            int start = proc.indexOf("#[");
            int end = proc.indexOf("]", start);
            String muleExpression = proc.substring(start, end + 1);
            // Dropping the text up to the closing bracket lets the next indexOf find the following
            // fragment, and the loop ends once no "#[" has a later "]".
            proc = proc.substring(end + 1);
            if (muleExpression.toLowerCase().startsWith("#[datatype")) {
                outParamIndexs.add(i);
            }
            i++;
        }
        return outParamIndexs;
    }
}
