/*
 * Fills an import record with columns found by a parameterised SQL lookup, using parameter values
 * taken from a map that getMixAllMap builds from the current record and its parent records. If any
 * parameter is null or empty, the main query is skipped. When the main query gives no rows, the
 * fallback queries run in list order, and then an optional EmptyValueListener may create the data
 * before the main query is run once more. The rows found are stored under subField, or a single
 * row's columns are merged into the record. Configured defaults then fill keys that are still
 * missing. Of the two process variants, the context one records info, warn and error messages and
 * obeys holdError and holdWarn, while the context-free one only logs, or throws on failure.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.dee.mule.jdbc.IDataAccess;
import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleMessage;
import org.mule.RequestContext;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.config.i18n.MessageFactory;

/**
 * <p>
 * {@link FieldValueLookUpTransformer} 下级子数据读取 (查询返回多行时, 需指定 {@link #subField} 否则结果可能会有问题)
 * </p>
 */
public class FieldValueLookUpTransformer extends AbstractDataImportTransformer {

    /**
     * Main lookup statement. JdbcUtils.parseStatement turns it into the statement that is run and
     * the list of parameters, whose values are resolved from the mixed record map. Both this and
     * dataAccess must be set, or only defaults are applied.
     */
    private String query;

    //先判断查询结果, 如果字段值为空则使用defaultFieldValue
    private Map<String, String> defaultFieldValue = new HashMap<String, String>();

    /**
     * Called only when neither the main query nor the fallbacks return rows. A MuleMessage result
     * counts as success unless it carries an exception payload, and an Integer result above zero
     * is reported as an insert.
     */
    private EmptyValueListener emptyValueListener;

    /**
     * In the context variant, true means failures are recorded as error messages on the context
     * and processing goes on. False means they are thrown as TransformerException.
     */
    private boolean holdError = true;

    /**
     * In the context variant, true means "no record" and "more than one record" become warn
     * messages. False means they are thrown, and the outer catch then handles them as errors.
     */
    private boolean holdWarn = true;
    //按顺序进行查询, 第一个有值的sql就结束
    private List<String> optionOrderQueries;
    
    /**
     * When set, the whole list of rows is stored under this key, even for a single row. When
     * unset, more than one row only produces a warning and no columns are merged.
     */
    private String subField;

    private IDataAccess dataAccess;

    /**
     * Context-aware lookup: query, fallbacks, empty-value listener, row handling, then defaults.
     * Any exception reaches the final catch, which logs it and either records a SYSTEM error or
     * rethrows it, depending on holdError.
     */
    @Override
    public void process(DataImportTransformerContext context, Map<String, Object> currentRecord,
            List<Map<String, Object>> parentRecords) throws TransformerException {
        try {
            // This mixed map is the only source of query parameter values. It is also the payload
            // against which default-value expressions are evaluated.
            Map<String, Object> mixMap = getMixAllMap(currentRecord, parentRecords);
            if (query != null && dataAccess != null) {
                List<Map> queryData = new ArrayList<Map>();
                List<Object> readParams = new ArrayList<Object>();
                String readStmt = JdbcUtils.parseStatement(query, readParams);
                Object[] readParamsValue = JdbcUtils.getParams(readParams, mixMap, query, muleContext);
                //如果有参数为空, 不执行查询
                boolean isNullParam = checkParamNull(readParamsValue);
                if (!isNullParam) {
                    queryData = dataAccess.select(readStmt, readParamsValue);
                }
                // Fallbacks run both when the main query returned nothing and when it was skipped
                // for a blank parameter, because each fallback checks its own parameters.
                if (queryData.isEmpty() && optionOrderQueries != null && !optionOrderQueries.isEmpty()) {
                    queryData = queryData(optionOrderQueries, mixMap);
                }
                // Builds the parameter text used in messages. For values ["A", null, "B"] it gives
                // "A,null,B". For [null, "B"] it gives ",null,B", because a blank value always
                // adds a leading comma, even at index 0.
                String params = "";
                if (readParamsValue != null) {
                    boolean emptyValue = true;
                    for (int i = 0; i < readParamsValue.length; i++) {
                        Object paramObj = readParamsValue[i];
                        if (paramObj != null && !"".equals(paramObj.toString())) {
                            emptyValue = false;
                            if (i == 0) {
                                params += readParamsValue[i].toString();
                            } else {
                                params += "," + readParamsValue[i].toString();
                            }
                        } else {
                            params += "," + null;
                        }
                    }
                    //如果参数为空, 结果为空, 并不存在默认的情况
                    if (emptyValue && queryData.isEmpty() && defaultFieldValue.isEmpty()) {
                        return;
                    }
                }

                if (queryData.isEmpty()) {
                    String message = getName() + " transformer query [" + query + "] Param [" + params
                            + "] did not find any record.";
                    Object retValue = null;
                    if (this.emptyValueListener != null) {
                        try {
                            retValue = this.emptyValueListener.process(context, currentRecord, parentRecords, mixMap,
                                    muleContext);
                            if (retValue != null) {
                                //如果是MULE对象的时候 
                                if (retValue instanceof MuleMessage) {
                                    // The listener's call succeeded only if the returned message
                                    // carries no exception payload.
                                    if (((MuleMessage) retValue).getExceptionPayload() == null) {
                                        String processEmptyMsg = "use" + emptyValueListener.getUrl() + "save data ["
                                                + emptyValueListener.getColumnParsedValueMap().toString() + "] sucess";
                                        logger.info(processEmptyMsg);
                                        addInfoMessage(context, processEmptyMsg, currentRecord, parentRecords);
                                    } else {
                                        String processEmptyMsg = "use" + emptyValueListener.getUrl() + "save data ["
                                                + emptyValueListener.getColumnParsedValueMap().toString() + "] error："
                                                + ((MuleMessage) retValue).getExceptionPayload().getMessage();
                                        logger.error(processEmptyMsg,
                                                ((MuleMessage) retValue).getExceptionPayload().getException());
                                        // The exception thrown here is caught by the catch just
                                        // below, which wraps it again. The outer catch then logs
                                        // it and rethrows it once more.
                                        if (!holdError) {
                                            throw new TransformerException(MessageFactory
                                                    .createStaticMessage(processEmptyMsg),
                                                    ((MuleMessage) retValue).getExceptionPayload().getException());
                                        }
                                        // Reached only when holdError is true. The failure is
                                        // recorded as a BUSINESS error and the flow continues to
                                        // re-run the main query.
                                        addErrorMessage(context, processEmptyMsg, currentRecord, parentRecords,
                                                ((MuleMessage) retValue).getExceptionPayload().getException(),
                                                "BUSINESS");
                                    }
                                } //如果是数据的时候 
                                else if (retValue instanceof Integer && ((Integer) retValue).intValue() > 0) {
                                    String processEmptyMsg = "use [" + emptyValueListener.getQuery()
                                            + "] insert into data sucess";
                                    addInfoMessage(context, processEmptyMsg, currentRecord, parentRecords);
                                }
                            }
                        } catch (Exception e) {
                            if (!holdError) {
                                throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
                            }
                            addErrorMessage(
                                    context,
                                    "use [" + emptyValueListener.getQuery() + "] insert into data error："
                                            + e.getMessage(), currentRecord, parentRecords, e, "SYSTEM");
                        }
                        // Re-runs the main statement with the same parameters so that rows the
                        // listener has just created are picked up. Fallback queries are not
                        // retried here.
                        queryData = dataAccess.select(readStmt, readParamsValue);
                    }
                    // Still empty after every attempt. With holdWarn false, the thrown exception
                    // ends up in the outer catch. With holdError true, that catch records it as a
                    // SYSTEM error rather than a BUSINESS warning.
                    if (queryData.isEmpty()) {
                        logger.warn(message);
                        Exception e = new TransformerException(MessageFactory.createStaticMessage(message));
                        if (!holdWarn) {
                            throw e;
                        }
                        addWarnMessage(context, message, currentRecord, parentRecords, e, "BUSINESS");
                    }
                }
                // subField takes priority over the row count, so several rows are accepted without
                // a warning when it is set.
                if (subField != null && queryData != null && !queryData.isEmpty()) {
                    currentRecord.put(subField, queryData);
                } else if (queryData.size() > 1) {
                    String message = getName() + " transformer select [" + query + "] Param [" + params
                            + "] find more than one record.";
                    logger.warn(message);
                    Exception e = new TransformerException(MessageFactory.createStaticMessage(message));
                    if (!holdWarn) {
                        throw e;
                    }
                    addWarnMessage(context, message, currentRecord, parentRecords, e, "BUSINESS");
                } else if (queryData.size() == 1) {
                    // Single-row case: the columns are copied into the record with plain Map
                    // semantics, overwriting existing keys of exactly the same spelling.
                    currentRecord.putAll(queryData.get(0));
                    String message = getName() + " transformer select [" + query + "] Param [" + params
                            + "] find one recode.";
                    addInfoMessage(context, message, currentRecord, parentRecords);
                    logger.info(message);
                }
            }
            //查不到有值字段, 使用defaultfield处理
            if (!defaultFieldValue.isEmpty()) {
                MuleMessage currentMessage = null;
                // Default handling needs an active Mule event. Without one, the exception thrown
                // here goes through the outer catch like any other failure.
                MuleEventContext event = RequestContext.getEventContext();
                if (event == null) {
                    throw new TransformerException(CoreMessages.noCurrentEventForTransformer(), this);
                }
                currentMessage = event.getMessage();
                // A copy of the current message with the mixed map as its payload, so that default
                // expressions see the merged current and parent fields.
                MuleMessage message = new DefaultMuleMessage(currentMessage);
                message.setPayload(mixMap);
                for (Iterator<String> it = defaultFieldValue.keySet().iterator(); it.hasNext();) {
                    String key = it.next();
                    String value = defaultFieldValue.get(key);
                    //复制到不区分大小写的Map中查找字段
                    Map midMap = new CaseInsensitiveHashMap<>();
                    midMap.putAll(currentRecord);
                    // A key that is present but null still gets its default. The default is stored
                    // under the configured spelling, so a record holding "id" = null can end up
                    // with both "id" and "ID".
                    if (midMap.get(key) == null) {
                        // A value containing "#[" is evaluated as a Mule expression. Any other
                        // value, including null, is stored as it is.
                        if (value != null && value.contains("#["))// 判断默认值是否为表达式。 
                        {
                            Object defaultValue = muleContext.getExpressionManager()
                                    .evaluate(value, message);
                            currentRecord.put(key, defaultValue);
                        } else {
                            currentRecord.put(key, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The record keeps whatever columns were set before the failure. With holdError true,
            // this call returns normally after recording a SYSTEM error.
            this.logger.error(getName() + "transformer error:" + e.getMessage(), e);
            if (!holdError) {
                throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
            }
            addErrorMessage(context, getName() + "transformer error:" + e.getMessage(), currentRecord, parentRecords, e,
                    "SYSTEM");
        }
    }

    /**
     * Context-free variant used without a DataImportTransformerContext. It follows the same lookup
     * order but records no messages. "No record" and "more than one record" are only logged
     * whatever holdWarn says, and every failure is rethrown, since holdError is not consulted.
     */
    @Override
    public void process(Map<String, Object> currentRecord, List<Map<String, Object>> parentRecords)
            throws TransformerException {
        try {
            Map<String, Object> mixMap = getMixAllMap(currentRecord, parentRecords);
            if (query != null && dataAccess != null) {
                List<Map> queryData = new ArrayList<Map>();
                List<Object> readParams = new ArrayList<Object>();
                String readStmt = JdbcUtils.parseStatement(query, readParams);
                Object[] readParamsValue = JdbcUtils.getParams(readParams, mixMap, query, muleContext);
                //如果有参数为空, 不执行查询
                boolean isNullParam = checkParamNull(readParamsValue);
                if (!isNullParam) {
                    queryData = dataAccess.select(readStmt, readParamsValue);
                }
                if (queryData.isEmpty() && optionOrderQueries != null && !optionOrderQueries.isEmpty()) {
                    queryData = queryData(optionOrderQueries, mixMap);
                }
                String params = "";
                if (readParamsValue != null) {
                    boolean emptyValue = true;
                    for (int i = 0; i < readParamsValue.length; i++) {
                        Object paramObj = readParamsValue[i];
                        if (paramObj != null && !"".equals(paramObj.toString())) {
                            emptyValue = false;
                            if (i == 0) {
                                params += readParamsValue[i].toString();
                            } else {
                                params += "," + readParamsValue[i].toString();
                            }
                        } else {
                            params += "," + null;
                        }
                    }
                    //如果参数为空, 结果为空, 并不存在默认的情况
                    if (emptyValue && queryData.isEmpty() && defaultFieldValue.isEmpty()) {
                        return;
                    }
                }

                if (queryData.isEmpty()) {
                    String message = getName() + " transformer query [" + query + "] Param [" + params
                            + "] did not find any record.";
                    Object retValue = null;
                    if (this.emptyValueListener != null) {
                        try {
                            // The listener gets a null context, so it must not depend on one in
                            // this path.
                            retValue = this.emptyValueListener.process(null, currentRecord, parentRecords, mixMap,
                                    muleContext);
                            if (retValue != null) {
                                //如果是MULE对象的时候 
                                if (retValue instanceof MuleMessage) {
                                    // An exception payload from the listener always aborts. The
                                    // throw is wrapped by the catch below and again by the outer
                                    // catch.
                                    if (((MuleMessage) retValue).getExceptionPayload() != null) {
                                        String processEmptyMsg = "use" + emptyValueListener.getUrl() + "save data ["
                                                + emptyValueListener.getColumnParsedValueMap().toString() + "] error："
                                                + ((MuleMessage) retValue).getExceptionPayload().getMessage();
                                        logger.error(processEmptyMsg,
                                                ((MuleMessage) retValue).getExceptionPayload().getException());
                                        throw new TransformerException(MessageFactory
                                                .createStaticMessage(processEmptyMsg),
                                                ((MuleMessage) retValue).getExceptionPayload().getException());
                                    } else {
                                        String processEmptyMsg = "use" + emptyValueListener.getUrl() + "save data ["
                                                + emptyValueListener.getColumnParsedValueMap().toString() + "] sucess";
                                        logger.info(processEmptyMsg);
                                    }
                                } //如果是数据的时候 
                                else if (retValue instanceof Integer && ((Integer) retValue).intValue() > 0) {
                                    String processEmptyMsg = "use [" + emptyValueListener.getQuery()
                                            + "] insert into data sucess";
                                }
                            }
                        } catch (Exception e) {
                            throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
                        }
                        // Re-query after the listener, as in the context variant, so newly
                        // inserted rows can be merged.
                        queryData = dataAccess.select(readStmt, readParamsValue);
                    }
                    // Only logged. Execution continues to the default-value handling.
                    if (queryData.isEmpty()) {
                        logger.warn(message);
                    }
                }
                if (subField != null && queryData != null && !queryData.isEmpty()) {
                    currentRecord.put(subField, queryData);
                } else if (queryData.size() > 1) {
                    String message = getName() + " transformer select [" + query + "] Param [" + params
                            + "] find more than one record.";
                    // With several rows and no subField, nothing is merged and only this warning
                    // is logged.
                    logger.warn(message);
                } else if (queryData.size() == 1) {
                    currentRecord.putAll(queryData.get(0));
                    String message = getName() + " transformer select [" + query + "] Param [" + params
                            + "] find one recode.";
                    logger.info(message);
                }
            }
            //查不到有值字段, 使用defaultfield处理
            if (!defaultFieldValue.isEmpty()) {
                MuleMessage currentMessage = null;
                MuleEventContext event = RequestContext.getEventContext();
                if (event == null) {
                    throw new TransformerException(CoreMessages.noCurrentEventForTransformer(), this);
                }
                currentMessage = event.getMessage();
                MuleMessage message = new DefaultMuleMessage(currentMessage);
                message.setPayload(mixMap);
                for (Iterator<String> it = defaultFieldValue.keySet().iterator(); it.hasNext();) {
                    String key = it.next();
                    String value = defaultFieldValue.get(key);
                    //复制到不区分大小写的Map中查找字段
                    Map midMap = new CaseInsensitiveHashMap<>();
                    midMap.putAll(currentRecord);
                    if (midMap.get(key) == null) {
                        if (value != null && value.contains("#["))// 判断默认值是否为表达式。 
                        {
                            Object defaultValue = muleContext.getExpressionManager()
                                    .evaluate(value, message);
                            currentRecord.put(key, defaultValue);
                        } else {
                            currentRecord.put(key, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Unlike the context variant, every exception here is rethrown wrapped, so the record
            // may be left partly filled.
            this.logger.error(e.getMessage() + ".[TransformerName:" + getName() + "]", e);
            throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
        }
    }
    
    /**
     * Tries each fallback statement in list order and returns the first non-empty result. A
     * statement with a null or empty parameter is skipped, leaving the previous empty result in
     * place. If every statement is skipped or returns nothing, an empty list is returned. Parse,
     * parameter or database errors are wrapped in a TransformerException.
     */
    private List<Map> queryData(List<String> optionOrderQueries, Map<String, Object> mixMap) throws TransformerException {
        List<Map> queryData = new ArrayList<Map>();
        try {
            for (int i = 0; i < optionOrderQueries.size(); i++) {
                List<Object> readParams = new ArrayList<Object>();
                String readStmt = JdbcUtils.parseStatement(optionOrderQueries.get(i), readParams);
                Object[] readParamsValue = JdbcUtils.getParams(readParams, mixMap, optionOrderQueries.get(i), muleContext);
                //如果有参数为空, 不执行查询
                boolean isNullParam = checkParamNull(readParamsValue);
                if (!isNullParam) {
                    queryData = dataAccess.select(readStmt, readParamsValue);
                }
                if (!queryData.isEmpty()) {
                    return queryData;
                }
            }
        } catch (Exception e) {
            throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
        }
        return queryData;
    }

    /**
     * Returns true at the first element that is null or whose toString() is the empty string. For
     * example, ["A", ""] gives true at index 1. A zero-length array gives false, so parameterless
     * statements always run.
     */
    private boolean checkParamNull(Object[] readParamsValue) {
        boolean isNullParam = false;
        for (int k = 0; k < readParamsValue.length; k++) {
            if (readParamsValue[k] == null || "".equals(readParamsValue[k].toString())) {
                isNullParam = true;
                break;
            }
        }
        return isNullParam;
    }

    public String getQuery() {
        return this.query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public IDataAccess getDataAccess() {
        return this.dataAccess;
    }

    public void setDataAccess(IDataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    public EmptyValueListener getEmptyValueListener() {
        return this.emptyValueListener;
    }

    public void setEmptyValueListener(EmptyValueListener emptyValueListener) {
        this.emptyValueListener = emptyValueListener;
    }

    public boolean isHoldError() {
        return this.holdError;
    }

    public void setHoldError(boolean holdError) {
        this.holdError = holdError;
    }

    public boolean isHoldWarn() {
        return this.holdWarn;
    }

    public void setHoldWarn(boolean holdWarn) {
        this.holdWarn = holdWarn;
    }

    public Map<String, String> getDefaultFieldValue() {
        return defaultFieldValue;
    }

    /**
     * Replacing this map changes which keys are filled after the lookup. An empty map switches
     * default handling off, and the early return for blank parameters then becomes possible.
     */
    public void setDefaultFieldValue(Map<String, String> defaultFieldValue) {
        this.defaultFieldValue = defaultFieldValue;
    }

    public List<String> getOptionOrderQueries() {
        return optionOrderQueries;
    }

    /**
     * List order is the order in which fallbacks are tried. Only the first statement that returns
     * rows counts.
     */
    public void setOptionOrderQueries(List<String> optionOrderQueries) {
        this.optionOrderQueries = optionOrderQueries;
    }

    public String getSubField() {
        return subField;
    }

    /**
     * Setting this switches row handling from merging a single row's columns to storing the full
     * row list under this key.
     */
    public void setSubField(String subField) {
        this.subField = subField;
    }
}
