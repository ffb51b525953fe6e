/*
 * Writes a payload to a database as an upsert: the update statement runs first, and when it
 * touches no rows the insert statement runs with values from the same payload. execute only
 * unpacks ds, updateQuery, insertQuery and ignoreSQLError, delegates to SimpleUpdateSQLStrategy
 * and wraps any exception in a RuntimeException. The result is a list of maps, one per payload
 * element or one for a single object. Each map holds the affected row count and, when errors are
 * ignored, any error message.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.util.ArrayUtils;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.messaging.Message;

public class ExecuteSQLSaveOrUpdateTransformer implements DeeTransformer {

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

        DataSource ds = (DataSource) properties.get("ds");
        String updateQuery = (String) properties.get("updateQuery");
        String insertQuery = (String) properties.get("insertQuery");
        Boolean ignoreSQLError = (Boolean) properties.get("ignoreSQLError");

        try {
            SimpleUpdateSQLStrategy strategy = new SimpleUpdateSQLStrategy();
            Object payload = strategy.executeStatement(ds, message, updateQuery, insertQuery, ignoreSQLError);
            return payload;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static class SimpleUpdateSQLStrategy {

        protected final Log logger = LogFactory.getLog(getClass());

        public Object executeStatement(DataSource ds, Message message, String updateQuery, String insertQuery,
                Boolean ignoreSQLError) throws Exception {
            List updateParamNames = new ArrayList();
            List insertParamNames = new ArrayList();

            // Both statements are parsed once up front, and the name lists passed here are reused
            // with getParams for every payload element.
            String updateSql = JdbcUtils.parseStatement(updateQuery, updateParamNames);
            String insertSql = JdbcUtils.parseStatement(insertQuery, insertParamNames);

            updateSql = escapeStatement(updateSql);
            insertSql = escapeStatement(insertSql);

            Object payload = message.getPayload();

            // 存放最终结果
            List results = new ArrayList();
            // 存放更新、插入的影响行数
            int nbRows = 0;

            if (payload instanceof java.util.List) {
                // 如果传递过来的是个数组时
                List payLoad = (List) payload;
                for (int i = 0; i < payLoad.size(); i++) {
                    // 存放单行的sql语句处理结果
                    Map result = new HashMap();

                    // 组装参数值
                    Object[] updateParamValues = JdbcUtils.getParams(updateParamNames, ((List) payload).get(i), "UTF-8");

                    // Parameter values are recorded as P1, P2 and so on in order; an update taking
                    // name and id stores them under P1 and P2.
                    for (int j = 0; j < updateParamValues.length; j++) {
                        result.put("P" + (j + 1), updateParamValues[j]);
                    }

                    // 加入更新语句
                    result.put("query", updateSql);
                    Map resultMap = excuteQuery(updateSql, ds, updateParamValues, ignoreSQLError);
                    // validate update result has expected lines
                    nbRows = ((Integer) resultMap.get("nbRows")).intValue();
                    // A positive row count counts as an update. A count of zero, including the 0
                    // that excuteQuery reports for an ignored error, falls through to the insert.
                    if (nbRows >= 1) {
                        // 如果执行更新语句有影响行数，则记录更新结果
                        result.put("lines", nbRows);
                        result.put("exception", resultMap.get("exception"));
                        results.add(result);
                    } else {
                        // 如果update语句执行被拒绝(可能记录不存在)，则执行Insert逻辑
                        result.clear();
                        // 组装参数值
                        Object[] insertParamValues = JdbcUtils
                                .getParams(insertParamNames, ((List) payload).get(i), "UTF-8");

                        // The map was cleared above, so this record shows only the insert's
                        // parameters, query, row count and error.
                        for (int j = 0; j < insertParamValues.length; j++) {
                            result.put("P" + (j + 1), insertParamValues[j]);
                        }
                        // 加入新增语句
                        result.put("query", insertSql);

                        resultMap = excuteQuery(insertSql, ds, insertParamValues, ignoreSQLError);
                        nbRows = ((Integer) resultMap.get("nbRows")).intValue();
                        result.put("lines", nbRows);
                        result.put("exception", resultMap.get("exception"));
                        results.add(result);
                    }
                }

            } else {
                // 当传递过来的是简单对象时
                // 组装参数值
                Object[] updateParamValues = JdbcUtils.getParams(updateParamNames, payload, "UTF-8");
                // A single object follows the same update-then-insert order, but its result map
                // holds only lines and exception, without the P entries or query.
                Map resultMap = excuteQuery(updateSql, ds, updateParamValues, ignoreSQLError);
                nbRows = ((Integer) resultMap.get("nbRows")).intValue();

                if (nbRows < 1) {
                    // 组装参数值
                    Object[] insertParamValues = JdbcUtils.getParams(insertParamNames, payload, "UTF-8");
                    resultMap = excuteQuery(insertSql, ds, insertParamValues, ignoreSQLError);
                    nbRows = ((Integer) resultMap.get("nbRows")).intValue();
                }
                Map result = new HashMap();
                result.put("lines", nbRows);
                result.put("exception", resultMap.get("exception"));
                results.add(result);

            }

            return results;
        }

        /**
         * Runs one write through JdbcUtils.update and reports the row count under nbRows; a count
         * other than 1 is only logged as a warning, not treated as a failure.
         */
        private Map excuteQuery(String sql, DataSource ds, final Object[] paramValues, Boolean ignoreSQLError) throws Exception {
            Map returnMap = new HashMap();
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("SQL UPDATE: " + sql + ", params = " + ArrayUtils.toString(paramValues));
                }
                int nbRows = JdbcUtils.update(ds, sql, paramValues, true);

                if (nbRows != 1) {
                    logger.warn("Row count for write should be 1 and not " + nbRows);
                }
                returnMap.put("nbRows", nbRows);
                return returnMap;

            } catch (Exception e) {
                logger.debug("Error dispatching event: " + e.getMessage(), e);
                // With ignoreSQLError false the exception is rethrown. Otherwise it becomes nbRows
                // 0 plus the message under exception, which sends a failed update on to the
                // insert.
                if (!ignoreSQLError) {
                    throw e;
                }
                logger.error(e.getMessage(), e);
                returnMap.put("nbRows", 0);
                returnMap.put("exception", e.getMessage());
                return returnMap;
            }
        }

        /**
         * Returns the statement unchanged, and it is applied to both parsed statements before use.
         */
        protected String escapeStatement(String statement) {

            return statement;
        }

    }
}
