/*
 * Walks a Map or List-of-Map payload down a table path and, for each record at the deepest level,
 * runs configured update, insert, delete, truncate or procedure statements. lookup descends one
 * path level per call, keeping the chain of ancestor records in a shared list that it pushes
 * before and pops after each child walk. process binds each statement's #[...] placeholders from
 * getMixAllMap, which merges the leaf with its ancestors' fields under dotted path keys. The same
 * payload object is returned, with norowno row numbers and, when addResult is set, update counts
 * written into its records.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.dee.web.util.CaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.UnsupportedDataTypeException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * 根据表树路径寻找，进行SQL执行
 */
public class ExecuteSQLWithTablePathTransformer implements DeeTransformer
{
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    @SuppressWarnings("unchecked")
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
        String tablePath = (String) properties.get("tablePath");
        DataSource ds = (DataSource) properties.get("ds");
        // Both flags are unboxed, so both properties must be present; queries, tablePath and ds
        // are checked just below, the others are not.
        boolean ignoreSQLError = (Boolean) properties.get("ignoreSQLError");
        boolean addResult = (Boolean) properties.get("addResult");
        List<String> queries = (List<String>) properties.get("queries");
        String resultFileNamePrefix = (String) properties.get("resultFileNamePrefix");

        Assert.notNull(queries, "queries is not allow be null!");
        Assert.notNull(tablePath, "tablePath is not allow be null!");
        Assert.notNull(ds, "DataSource is not allow be null!");

        Object payload = message.getPayload();
        // parseTablePath yields the ordered levels; the first names the top record and each later
        // one the key of a child list.
        processData(payload, JdbcUtils.parseTablePath(tablePath), queries, ds, resultFileNamePrefix, ignoreSQLError, addResult);

        return payload;
    }

    private void processData(Object data, List tablePaths, List<String> queries, DataSource ds,
                             String resultFileNamePrefix, boolean ignoreSQLError, boolean addResult) throws UnsupportedDataTypeException {
        if(data instanceof Map<?, ?>){
            Map dataMap = (Map) data;
            lookup(dataMap,tablePaths,new ArrayList<Map<String, Object>>(),queries,ds,resultFileNamePrefix,ignoreSQLError,addResult);
        }else if(data instanceof List<?>){
            for(int i = 0 ; i < ((List) data).size() ; i++){
                Map subData = (Map) ((List) data).get(i);
                // Each top-level record gets a 1-based norowno written into the payload itself;
                // every element must be a Map.
                subData.put("norowno",(i+1));
                lookup(subData,tablePaths,new ArrayList<Map<String, Object>>(),queries,ds,resultFileNamePrefix,ignoreSQLError,addResult);
            }
        }else{
            // A payload that is neither a Map nor a List is rejected before any statement runs.
            throw new UnsupportedDataTypeException("[ExecuteSQLWithTablePathTransformer] 不支持消息类型 ["+data.getClass()+"]");
        }
    }

    private void lookup(Map<String, Object> dataLine, List<String> tablePaths, List<Map<String, Object>> parentRecords,
                        List<String> queries, DataSource ds, String resultFileNamePrefix, boolean ignoreSQLError, boolean addResult) {
        // A copy, so trimming the path for children leaves the caller's list intact for sibling
        // records.
        List<String> remainedPaths = new ArrayList<String>();
        remainedPaths.addAll(tablePaths);
        // With paths [h, d1, d2], the top record walks its d1 list with [d1, d2], each d1 line
        // walks its d2 list with [d2], and only the d2 lines are processed.
        if(remainedPaths.size() < 2) {  // 如果已经遍历到叶子节点
            process(dataLine, parentRecords, queries, ds, resultFileNamePrefix, ignoreSQLError, addResult);
        } else{
            // The record is an ancestor only while its own children are walked.
            parentRecords.add(dataLine);
            String nextTable = remainedPaths.get(1);
            remainedPaths.remove(0);
            // A missing or non-List child value means nothing under this record is processed;
            // non-Map entries of the list are skipped.
            Object detailItem = dataLine.get(nextTable);
            if(detailItem != null && detailItem instanceof List) {
                List detailList = (List)detailItem;
                for(int i = 0; i < detailList.size() ; i++) {
                    Object detailLine = detailList.get(i);
                    if(detailLine instanceof Map<?, ?>) {
                        ((Map)detailLine).put("norowno", i+1);
                        lookup((Map)detailLine, remainedPaths, parentRecords, queries, ds, resultFileNamePrefix, ignoreSQLError, addResult);
                    }
                }
            }
            // Pops the entry pushed above, so siblings see only their own ancestors.
            parentRecords.remove(parentRecords.size() - 1);
        }
    }

    /**
     * Runs every query in order for one leaf record; a select, like any other failure, ends the
     * remaining queries for this record and is rethrown only when ignoreSQLError is false.
     */
    public void process(Map<String, Object> currentRecord, List<Map<String, Object>> parentRecords,
                        List<String> queries, DataSource ds, String resultFileNamePrefix,
                        boolean ignoreSQLError, boolean addResult) {

        try {
            Map<String, Object> mixMap = getMixAllMap(currentRecord, parentRecords);
            for(int i=0; i<queries.size(); i++) {
                // Entries that are not Strings are skipped but still count in the result key
                // numbering.
                if (!(queries.get(i) instanceof String)) {
                    continue;
                }
                String sql = queries.get(i);
                if (isSelect(sql)) {
                    throw new RuntimeException("本 Transformer 不支持 select 查询!");
                } else if (isUpdate(sql) || isInsert(sql) || isDelete(sql) || isTruncate(sql)) {
                    /*
                     * 此处将 query 参数替换占位符，生成对应的 readStmt，同时将对应占位符的值放入到 readParamsValue参数数组中
                     * 如: delete from pp_produce_t1 where REGID = ?
                     * 传入JdbcUtils.update后应变为:
                     *  JdbcUtils.update(ds, "delete from pp_produce_t1 where REGID = ?", 1)
                     */
                    List<Object> readParams = new ArrayList<Object>();
                    String readStmt = JdbcUtils.parseStatement(sql, readParams);
                    Object[] readParamsValue = JdbcUtils.getParams(readParams, mixMap, "UTF-8");

                    int result = JdbcUtils.update(ds, readStmt, readParamsValue, true);
                    if (addResult) {
                        // Keys are the prefix plus the 1-based query position, e.g. prefix cnt and
                        // the second query give cnt2; procedure results are not stored.
                        currentRecord.put(resultFileNamePrefix + (i + 1), result);
                    }
                } else {
                    /*
                     * exec procName #[payload:PARA#[未知类型] ...] 或者 call procName (#[payload:PARA]...)》和》 {called
                     * procName (#[payload:PARA]...)}
                     */
                    boolean callQuery = false;
                    // Braced text is used as is; otherwise a leading callquery becomes call and
                    // sets callQuery before the text is wrapped in braces.
                    if (!sql.trim().startsWith("{")) {
                        if (sql.trim().startsWith("callquery")) {
                            callQuery = true;
                            sql = sql.replaceFirst("callquery", "call");
                        }
                        sql = "{" + sql + "}";
                    }
                    executeProcStatement(ds, mixMap, sql, callQuery);
                }
            }
        } catch(Exception e) {
            // Failures are always logged; with ignoreSQLError the next leaf record still runs.
            this.logger.error(e.getMessage() + ".[TransformerName:ExecuteSQLWithTablePathTransformer]",e);
            if (!ignoreSQLError) {
                throw new RuntimeException(e);
            }
        }

    }

    protected Map<String, Object> getMixAllMap(Map<String, Object> currentRecord,
                                               List<Map<String, Object>> parentRecords) {

        // Current record keys go in unprefixed, and lookups ignore case.
        Map mixMap = new CaseInsensitiveHashMap();
        mixMap.putAll(currentRecord);
        if(parentRecords != null && parentRecords.size() > 0) {
            String path = null;
            for(int i=0; i<parentRecords.size(); i++) {
                Map<String, Object> record = parentRecords.get(i);
                // A record's table-name field, or h plus its 1-based depth, names each level, and
                // the path grows level by level: two untagged ancestors give keys like h1.id and
                // h1.h2.id.
                String currentPath = (String)record.get("mule.data.import.table-name");
                if (currentPath == null) {
                    currentPath = "h" + (i +1);
                }
                if(path == null) {
                    path = currentPath;
                } else {
                    path += "." + currentPath;
                }
                Iterator<Map.Entry<String, Object>> iter = record.entrySet().iterator();
                while(iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next();
                    String key = path + "." + entry.getKey();
                    mixMap.put(key, entry.getValue());
                }
            }
        }
        return mixMap;
    }

    /**
     * Only these first-word tests pick a branch; anything matching none of them is run as a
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

    private Object executeProcStatement(final DataSource ds, final Object payload, String query, final boolean callQuery) throws Exception {
        // Output positions are counted on the text before parseStatement rewrites it.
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
        while ((proc.indexOf("#[") > -1) && (proc.indexOf("]", proc.indexOf("#[")) > -1)) {
            int start = proc.indexOf("#[");
            int end = proc.indexOf("]", start);
            String muleExpression = proc.substring(start, end + 1);
            proc = proc.substring(end + 1);

            // Positions count every #[...] from 1, and the prefix match ignores case, so call
            // p(#[a], #[DataType:x]) gives [2].
            if (muleExpression.toLowerCase().startsWith("#[datatype")) {
                outParamIndexs.add(Integer.valueOf(i));
            }
            i++;
        }
        return outParamIndexs;
    }
}
