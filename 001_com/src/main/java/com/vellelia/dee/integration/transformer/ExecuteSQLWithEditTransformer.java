/*
 * Runs configured SQL statements against a message payload when per-item conditions hold. execute
 * splits a List payload into elements, and judgeCondition tests each expQueries item against one
 * element, calling executeSQLs for every item whose test holds. executeSQLs splits the item's sqls
 * text into statements and sends each to a query, an update or a procedure call through JdbcUtils,
 * binding #[...] placeholders from the payload. resultIndexOf decides whether the caller gets the
 * element back unchanged, one item's results or the results of every matched item.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.expression.ExpressionManager;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 1、使用表达式来判断数据是否满足条件，若满足条件，则按照SQL更新或则删除数据
 * 2、增加了返回结果集的功能
 * 3、ds、ignoreSQLError参数由外部传入
 */
public class ExecuteSQLWithEditTransformer implements DeeTransformer {

    protected final Log logger = LogFactory.getLog(getClass());

    @SuppressWarnings("unchecked")
    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
        // ds, expQueries and ignoreSQLError are read once and shared by every element of a List
        // payload; each expQueries entry is a Map with expression, value, symbol and sqls keys.
        DataSource ds = (DataSource) properties.get("ds");
        List<Map> expQueries = (List<Map>) properties.get("expQueries");
        Boolean ignoreSQLError = (Boolean) properties.get("ignoreSQLError");
        // 获取返回结果需要提取的SQL返回结果的索引
        Integer resultIndexOf = (Integer) properties.get("resultIndexOf");
        // A null payload is rejected before any statement runs.
        if (null == message.getPayload()) {
            throw new RuntimeException("当前transformer["+this.getClass().getName()+"] 不支持数据类型为[null]的数据");
        }

        try {
            // 当从数据库读取出来的数据在一个List中，需要分布解析
            if (message.getPayload() instanceof List) {
                List list = (List) message.getPayload();
                List<Object> retList = new ArrayList<Object>();
                for (int i = 0; i < list.size(); i++) {
                    // With a list payload the result of each element is flattened into one list;
                    // with no resultIndexOf the element itself comes back and is added as it is.
                    Object result = judgeCondition(list.get(i), expQueries, resultIndexOf, ds, ignoreSQLError);
                    retList.addAll(result instanceof List ? (List<Object>) result : Collections.singletonList(result));
                }
                // For example, with resultIndexOf 999 and two elements that each match one item,
                // each element returns a one-entry list holding that item's statement results, so
                // retList ends with two entries.
                return retList;
            } else {// 当从数据库读取出来的数据在一个Map中
                return judgeCondition(message.getPayload(), expQueries, resultIndexOf, ds, ignoreSQLError);
            }
        } catch (Exception e) {
            // Any failure, including a wrapped SQL error from executeSQLs, is logged and rethrown
            // unchecked, so one bad element aborts the whole list.
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Tests every expQueries item in order against one payload element; items are independent, so
     * several can run their statements for the same element.
     */
    private Object judgeCondition(Object payload, List<Map> expQueries, Integer resultIndexOf,
            DataSource ds, Boolean ignoreSQLError) throws Exception {

        String expression = null;
        String value = null;
        String symbol = null;

        // 记录所有返回的结果集
        List<Object> allResult = new ArrayList<Object>();
        // Each item's result at its configured position (null where its condition did not hold),
        // so resultIndexOf picks by position in expQueries.
        List<Object> itemResults = new ArrayList<Object>();
        // 对每串表达式进行循环判断
        for (int i = 0; i < expQueries.size(); i++) {
            // Size before this item; comparing it after the tests shows whether this item ran its
            // statements.
            int matched = allResult.size();
            // 获取每串表达式相关信息
            Map queryItem = expQueries.get(i);
            expression = (String) queryItem.get("expression");
            value = (String) queryItem.get("value");
            symbol = (String) queryItem.get("symbol");

            // 使用表达式时，表达式处理的对象
            String parsedValue = null;

            // 若表达式不是直接的字符串，而是用#[]来标记的，说明有表达式，需要使用表达式进行处理
            if (expression.startsWith("#[")) {
                // Only an expression starting with #[ is evaluated against the payload; a String
                // or Integer result becomes the compared text, and anything else leaves
                // parsedValue null so the item cannot match.
                Object evalValue = ExpressionManager.getInstance().evaluate(expression, payload,
                        "UTF-8");

                // 表达式处理后的数据要能够进行判断处理，只有Integer或则String类型的参加判断
                if ((null != evalValue && evalValue instanceof String) || evalValue instanceof Integer) {
                    parsedValue = String.valueOf(evalValue);
                } else {
                    if (null != evalValue) {
                        logger.warn("the data of expression is not correct");
                    }
                }
            } else {
                // Any other expression is compared as literal text, so the test gives the same
                // outcome for every element.
                parsedValue = expression;
            }

            // Only =, > and < are recognised, and any other symbol runs nothing; for = the
            // configured value is trimmed but parsedValue is not, so value " 5 " matches "5" while
            // value "5" does not match "5 ".
            if (symbol.equals("=")) {
                // 等于
                if (value.trim().equals(parsedValue)) {
                    allResult.add(executeSQLs(payload, queryItem, ds, ignoreSQLError));
                } else {
                    logger.warn("the vaules are unequal ");
                }
            } else if (symbol.equals(">")) {
                // 大于操作，只有数字才能使用大于操作
                if (isNumber(parsedValue) && isNumber(value)) {
                    // Both sides are compared as doubles, e.g. parsedValue 10 and value 9.5 give
                    // 10.0 > 9.5 and the statements run; a negative number fails isNumber and only
                    // logs.
                    if (Double.parseDouble(parsedValue) > Double.parseDouble(value)) {
                        allResult.add(executeSQLs(payload, queryItem, ds, ignoreSQLError));
                    } else {
                        logger.warn("values do not meet the conditions");
                    }
                } else {
                    logger.warn("values are not numeric");
                }
            } else if (symbol.equals("<")) {
                // 小于操作也只能是数字才能使用
                if (isNumber(parsedValue) && isNumber(value)) {
                    if (Double.parseDouble(parsedValue) < Double.parseDouble(value)) {
                        allResult.add(executeSQLs(payload, queryItem, ds, ignoreSQLError));
                    } else {
                        logger.warn("values do not meet the conditions");
                    }
                } else {
                    logger.warn("values are not numeric");
                }
            }
            // Records this item's statement results, or null when its test failed, keeping
            // itemResults aligned with expQueries.
            itemResults.add(allResult.size() > matched ? allResult.get(matched) : null);

        }// for-loop  end
        // 对返回结果集进行整理： 返回指定位置结果或者全部结果
        if ((null != resultIndexOf) && (resultIndexOf.intValue() > 0) && (resultIndexOf.intValue() != 999)) {
            // resultIndexOf is 1-based: 2 returns the second item's statement list or null, and it
            // must not exceed the number of items.
            payload = itemResults.get(resultIndexOf-1);
        } else if ((null != resultIndexOf) && (resultIndexOf.intValue() == 999)) {
            // 999 returns only the matched items' lists, in order, so positions here need not
            // match expQueries.
            payload = allResult;
        }
        // With resultIndexOf null, zero or negative the element itself is returned, and the
        // statements matter only for their effect on the database.
        return payload;
    }

    /**
     * 正则表达式判断字符串是否是数字
     * @param str
     * @return
     */
    private boolean isNumber(String str) {
        if (null == str) {
            return false;
        }
        // Accepts unsigned digits with an optional fractional part: 12, 12.5 and 12. match, while
        // -1, .5 and 1e3 do not.
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("^[0-9]+(\\.[0-9]*)?$");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * 执行sql语句集合
     * @param payload
     * @param queryItem
     * @param ds
     * @param ignoreSQLError
     * @return
     * @throws Exception
     */
    private List executeSQLs(Object payload, Map queryItem, DataSource ds, Boolean ignoreSQLError) throws Exception{
        // Holds one entry per statement, in the order the statements run.
        List<Object> queryResult = new ArrayList<Object>();
        try {
            String sqlText =(String)queryItem.get("sqls");
            //对配置中多条sql语句拆分，并执行
            String[] sqls = sqlText.split(";bokedee;");
            for(int j = 0;j<sqls.length;j++)
            {
                String query = sqls[j];
                List<Object> readParams = new ArrayList<Object>();
                // parseStatement rewrites the placeholders in query and collects their expressions
                // in readParams, which getParams then resolves from the payload in the same order.
                String readStmt = JdbcUtils.parseStatement(query, readParams);
                Object[] readParamsValue = JdbcUtils.getParams(readParams, payload, "UTF-8");
                // The branch is chosen from the first word of the trimmed text, ignoring case.
                if (this.isSelect(query)) {
                    List res = JdbcUtils.query(ds, readStmt, readParamsValue);
                    Map selectRecord = new HashMap();
                    selectRecord.put("query", query);
                    selectRecord.put("selectResult", res);
                    // An empty or null select result stores null, so a miss can be told from a hit
                    // by null alone; a hit stores the statement text with its rows.
                    if ((null != res) && (!res.isEmpty())) {
                        queryResult.add(selectRecord);//方便过滤数据
                    } else {
                        queryResult.add(null);
                    }
                } else if (this.isUpdate(query) || this.isInsert(query)
                        || this.isDelete(query) || this.isTruncate(query)) {
                    try {
                        /*
                         * 此处将 query 参数替换占位符，生成对应的 readStmt，同时将对应占位符的值放入到 readParamsValue参数数组中
                         * 如: delete from pp_produce_t1 where REGID = ?
                         * 传入JdbcUtils.update后应变为:
                         *  JdbcUtils.update(ds, "delete from pp_produce_t1 where REGID = ?", 1)
                         */
                        Object result = JdbcUtils.update(ds, readStmt, readParamsValue,true);
                        queryResult.add(result);
                    } catch (Exception e) {
                        // Without ignoreSQLError the error propagates and the outer catch wraps
                        // it, stopping every remaining statement and element.
                        if (!ignoreSQLError) {
                            throw e;
                        } else {
                            HashMap returnMap = new HashMap();
                            this.logger.error(e.getMessage()
                                    + ".[TransformerName:ExecuteSQLWithEditTransformer]", e);
                            // nbRows 0 and the message take the failed statement's place in the
                            // results.
                            returnMap.put("nbRows", 0);
                            returnMap.put("exception", e.getMessage());
                            queryResult.add(returnMap);
                            // 出错后不再执行后续的sql语句
                            return queryResult;
                        }
                    }
                } else {
                    /*
                     * exec procName #[payload:PARA#[未知类型] ...] 或者 call procName (#[payload:PARA]...)》和》 {called
                     * procName (#[payload:PARA]...)}
                     */
                    boolean callQuery = false;
                    // Text already in braces is used unchanged; otherwise a leading callquery
                    // becomes call and sets callQuery before wrapping, so callquery p(#[a])
                    // becomes {call p(#[a])}.
                    if (!query.trim().startsWith("{")) {
                        if (query.trim().startsWith("callquery")) {
                            callQuery = true;
                            query = query.replaceFirst("callquery", "call");
                        }
                        query = "{" + query + "}";
                    }

                    Object result = executeProcStatement(ds,payload, query, callQuery);
                    queryResult.add(result);
                }
            }
        } catch (Exception e) {
            // ignoreSQLError covers only the update branch; select and procedure failures surface
            // wrapped here.
            throw new RuntimeException(e);
        }
        return queryResult;
    }

    private Object executeProcStatement(final DataSource ds, final Object payload, String query, final boolean callQuery) throws Exception {
        // Output positions are found on the text before parseStatement rewrites it, so they count
        // placeholders in their written order.
        List<Integer> outParamIndexs = this.checkOutParamIndex(query);
        final List paramNames = new ArrayList();
        final String sql = JdbcUtils.parseStatement(query, paramNames);
        final Object[] paramValues = JdbcUtils.getParams(paramNames, payload, "UTF-8");

        Object executeResult = JdbcUtils.execute(ds, sql, paramValues,outParamIndexs,callQuery);

        return executeResult;
    }

    /**
     * 对于包含:#[datatype 的参数,认为是输出参数
     *
     * @param proc
     * @return
     */
    private List<Integer> checkOutParamIndex(String proc) {
        List<Integer> outParamIndexs = new ArrayList<Integer>();
        int i = 1;
        // Placeholders are counted from 1, left to right, to match the parameter positions. For
        // example, "call p(#[a], #[datatype:x])" gives [2]. Each one runs from a "#[" to the first
        // "]" after it.
        while ((proc.indexOf("#[") > -1) && (proc.indexOf("]", proc.indexOf("#[")) > -1)) {
            int start = proc.indexOf("#[");
            int end = proc.indexOf("]", start);
            String muleExpression = proc.substring(start, end + 1);
            // Only the text after this placeholder is searched next, so each #[...] is counted
            // once.
            proc = proc.substring(end + 1);

            // The match ignores case, so #[DataType:...] also marks an output parameter.
            if (muleExpression.toLowerCase().startsWith("#[datatype")) {
                outParamIndexs.add(Integer.valueOf(i));
            }
            i++;
        }
        return outParamIndexs;
    }

    /**
     * Only these first-word tests pick a branch; any statement matching none of them is run as a
     * procedure call.
     */
    private boolean isSelect(String sql) {
        return (null != sql) && (sql.trim().toLowerCase().startsWith("select"));
    }

    private boolean isUpdate(String sql) {
        return (null != sql) && (sql.trim().toLowerCase().startsWith("update"));
    }

    private boolean isInsert(String sql) {
        return (null != sql) && (sql.trim().toLowerCase().startsWith("insert"));
    }

    private boolean isDelete(String sql) {
        return (null != sql) && (sql.trim().toLowerCase().startsWith("delete"));
    }

    private boolean isTruncate(String sql) {
        return (null != sql) && (sql.trim().toLowerCase().startsWith("truncate"));
    }
}
