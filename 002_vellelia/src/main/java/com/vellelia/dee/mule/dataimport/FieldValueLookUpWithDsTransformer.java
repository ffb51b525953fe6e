/*
 * Looks up database rows for each imported record and copies their columns into that record, then
 * fills configured default fields that are still null. The two-argument process takes the named
 * parameters of query from a map built from the current and parent records. It runs the query
 * through select on a fresh connection from ds, and when nothing comes back it tries
 * optionOrderQueries in order. If that still finds nothing, it may let emptyValueListener write
 * data and then queries once more. Rows end up either as a whole list under subField or merged
 * into the record's own map.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.exchange.commons.dbutils.QueryRunnerEx;
import com.vellelia.exchange.jdbc.handler.CustomerMapListHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.ResultSetHandler;
import org.mule.DefaultMuleMessage;
import org.mule.RequestContext;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.config.i18n.MessageFactory;

public class FieldValueLookUpWithDsTransformer extends AbstractDataImportTransformer{

  /**
   * SQL with named placeholders; JdbcUtils.parseStatement turns it into a statement and collects
   * the parameter names. With query or ds unset the lookup is skipped and only the defaults are
   * applied.
   */
  private String query;

  /**
   * Field name to default value; a value containing #[ is an expression evaluated against a
   * message built from the current event, with the parameter map as payload. A default is applied
   * only where the record's field is missing or null.
   */
  private Map<String, String> defaultFieldValue = new HashMap<String, String>();

  /**
   * Called when every query has returned nothing; a MuleMessage reply with an exception payload
   * makes the record fail.
   */
  private EmptyValueListener emptyValueListener;

  /**
   * 只取出第一条记录
   */
  private boolean firstRecode = true;

  /**
   * 当第一条查询结果为空时，标识使用下面sql查询此次执行结果
   */
  private List<String> optionOrderQueries;

  /**
   * 将查找到的值记录到该字段中
   */
  private String subField;

  /**
   * Each select call opens its own connection from this source.
   */
  private DataSource ds;


  /**
   * This overload leaves the record as it is; lookups run only through the two-argument process.
   */
  @Override
  public void process(DataImportTransformerContext context,
      Map<String, Object> currentRecord,
      List<Map<String, Object>> parentRecords)
      throws TransformerException {
  }

  @Override
  public void process(Map<String, Object> currentRecord,
      List<Map<String, Object>> parentRecords)
      throws TransformerException {
    try {
      // Parameter values come from this map, and it is also the payload used when default
      // expressions are evaluated.
      Map<String, Object> mixMap = getMixAllMap(currentRecord, parentRecords);
      if ((null != query) && (null != ds)) {
        List<Map> queryData = new ArrayList<Map>();
        List<Object> readParams = new ArrayList<Object>();
        String readStmt = JdbcUtils.parseStatement(query, readParams);
        Object[] readParamsValue = JdbcUtils.getParams(readParams, mixMap, query,
            muleContext);
        // 判断参数是否有空值
        if (!checkParamNull(readParamsValue)) {
          // A null or empty parameter skips the primary query, which leaves queryData empty so the
          // fallbacks below still run.
          queryData = select(readStmt, readParamsValue);
        }
        if (queryData.isEmpty() && (optionOrderQueries != null) && !optionOrderQueries.isEmpty()) {
          // Fallback queries are tried in listed order, and the first non-empty result wins.
          queryData = queryData(optionOrderQueries, mixMap);
        }

        // Builds text for logs only. Null or empty values print as null with a leading comma and
        // the others are joined by commas, so [null, "A"] gives ",null,A" and ["A", null] gives
        // "A,null".
        String params = "";
        if (null != readParamsValue) {
          boolean emptyValue = true;
          for (int i = 0; i < readParamsValue.length; i++) {
            if ((readParamsValue[i] == null) || ("".equals(readParamsValue[i].toString()))) {
              params += "," + null;
            } else {
              emptyValue = false;
              if (0 == i) {
                params += readParamsValue[i].toString();
              } else {
                params += "," + readParamsValue[i].toString();
              }
            }
          }
          // When every parameter is empty (also when there are none), nothing was found and no
          // defaults exist, the record is left untouched and no warning is logged.
          if (emptyValue && queryData.isEmpty() && defaultFieldValue.isEmpty()) {
            return;
          }
        }
        if (queryData.isEmpty()) {
          String message =
              getName() + " transformer query [" + query + "] Param [" + params
                  + "] did not find any record.";
          Object retValue = null;
          if (emptyValueListener != null) {
            try {
              retValue =
                  emptyValueListener.process(null, currentRecord, parentRecords, mixMap,
                      muleContext);
              if (retValue != null) {
                if (retValue instanceof MuleMessage) {
                  // An exception payload on the listener's reply is logged and rethrown, which
                  // ends processing of this record.
                  if (((MuleMessage) retValue).getExceptionPayload() != null) {
                    String processEmptyMsg =
                        "use" + emptyValueListener.getUrl() + "save data ["
                            + emptyValueListener.getColumnParsedValueMap().toString() + "] error："
                            + ((MuleMessage) retValue).getExceptionPayload().getMessage();
                    logger.error(
                        processEmptyMsg,
                        ((MuleMessage) retValue).getExceptionPayload().getException());
                    throw new TransformerException(MessageFactory.createStaticMessage(
                        processEmptyMsg), ((MuleMessage) retValue).getExceptionPayload()
                        .getException());
                  } else {
                    String processEmptyMsg =
                        "use" + emptyValueListener.getUrl() + "save data ["
                            + emptyValueListener.getColumnParsedValueMap().toString() + "] sucess";
                    logger.info(processEmptyMsg);
                  }
                } else if ((retValue instanceof Integer) && ((Integer) retValue > 0)) {
                  String processEmptyMsg =
                      "use [" + emptyValueListener.getQuery() + "] insert into data sucess";
                }
              }
            } catch (Exception e) {
              // This also catches the TransformerException thrown above and wraps it once more.
              throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
            }
            // Runs the primary query again with the same parameters after the listener was called;
            // the fallback queries are not repeated.
            queryData = select(readStmt, readParamsValue);
          }
          if (queryData.isEmpty()) {
            // 记录日志信息
            logger.warn(message);
          }
        }
        // With subField set, the full row list is stored under that one key and no columns are
        // merged.
        if ((subField != null) && (queryData != null) && !queryData.isEmpty()) {
          currentRecord.put(subField, queryData);
        } else {
          if (queryData.size() > 1) {
            // For three rows with firstRecode true, only row 0's columns are merged; with it false
            // no row is merged and an error is logged.
            if (firstRecode) {
              currentRecord.putAll(queryData.get(0));
              String message =
                  getName() + " transformer select [" + query + "] Param [" + params
                      + "] find more than one record, fetch the first record.";
              logger.info(message);
            } else {
              String message =
                  getName() + " transformer select [" + query + "] Param [" + params
                      + "] find more than one record.";
              // 记录日志信息
              logger.error(message);
            }
          } else if (queryData.size() == 1) {
            // putAll overwrites record fields that share a column name with the row.
            currentRecord.putAll(queryData.get(0));
            String message =
                getName() + " transformer select [" + query + "] Param [" + params
                    + "] find one recode.";
            logger.info(message);
          }
        }
      }
      if (!defaultFieldValue.isEmpty()) {
        MuleMessage currentMessage = null;
        // Defaults need the current Mule event; without one the transformer fails even if the
        // lookup succeeded.
        MuleEventContext event = RequestContext.getEventContext();
        if (event == null) {
          throw new TransformerException(CoreMessages.noCurrentEventForTransformer(), this);
        }
        currentMessage = event.getMessage();
        MuleMessage message = new DefaultMuleMessage(currentMessage);
        message.setPayload(mixMap);
        Iterator<String> it = defaultFieldValue.keySet().iterator();
        while (it.hasNext()) {
          String key = it.next();
          String value = defaultFieldValue.get(key);
          // The record is copied into a CaseInsensitiveHashMap for the presence check. The copy is
          // rebuilt for every key, so defaults written earlier in the loop are already in it.
          Map midMap = new CaseInsensitiveHashMap();
          midMap.putAll(currentRecord);
          if (midMap.get(key) == null) {
            // Evaluation is triggered by #[ anywhere in the value, not only as a prefix.
            if ((value != null) && value.contains("#[")) {
              Object defaultValue = muleContext.getExpressionManager().evaluate(value, message);
              currentRecord.put(key, defaultValue);
            } else {
              currentRecord.put(key, value);
            }
          }
        }
      }
    } catch (Exception e) {
      // Every failure, including the TransformerExceptions raised inside, is logged with the
      // transformer name and wrapped again.
      logger.error(e.getMessage() + ".[TransformerName:" + getName() + "]", e);
      throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
    }
  }

  /**
   * 执行查询
   */
  public List<Map> select(String readStmt, Object[] readParamsValue)
      throws Exception {
    // The connection is closed in finally whatever the outcome. The handler's result is cast to a
    // list of row maps, and errors are logged and rethrown unchanged.
    ResultSetHandler resultSetHandler = new CustomerMapListHandler();
    Connection con = null;
    try {
      QueryRunnerEx queryRunner = new QueryRunnerEx();
      con = ds.getConnection();
      Object res = queryRunner.query(con, readStmt, readParamsValue, resultSetHandler);
      return (List<Map>) res;
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      throw e;
    } finally {
      if (con != null) {
        con.close();
      }
    }
  }

  /**
   * Runs each fallback query with parameters from mixMap, skipping any that has an empty
   * parameter, and stops at the first one that returns rows. An empty list comes back if none
   * does.
   */
  private List<Map> queryData(List<String> optionOrderQueries, Map<String, Object> mixMap)
      throws TransformerException {
    List<Map> queryData = new ArrayList<Map>();
    try {
      for (int i = 0; i < optionOrderQueries.size(); i++) {
        List<Object> readParams = new ArrayList<Object>();
        String readStmt = JdbcUtils.parseStatement(optionOrderQueries.get(i), readParams);
        Object[] readParamsValue =
            JdbcUtils.getParams(readParams, mixMap, optionOrderQueries.get(i),
                muleContext);
        // 判断参数是否有空值
        if (!checkParamNull(readParamsValue)) {
          queryData = select(readStmt, readParamsValue);
        }
        if (!queryData.isEmpty()) {
          break;
        }
      }
    } catch (Exception e) {
      throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
    }
    return queryData;
  }

  /**
   * Returns true as soon as one value is null or has an empty string form; for example [5, ""]
   * gives true and [5, 0] gives false.
   */
  private boolean checkParamNull(Object[] readParamsValue) {
    boolean isNullParam = false;
    for (int k = 0; k < readParamsValue.length; k++) {
      // 如果参数有空值，则不查询数据库
      if ((readParamsValue[k] == null) || "".equals(readParamsValue[k].toString())) {
        isNullParam = true;
        break;
      }
    }
    return isNullParam;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public EmptyValueListener getEmptyValueListener() {
    return emptyValueListener;
  }

  public void setEmptyValueListener(EmptyValueListener emptyValueListener) {
    this.emptyValueListener = emptyValueListener;
  }

  public Map<String, String> getDefaultFieldValue() {
    return defaultFieldValue;
  }

  public void setDefaultFieldValue(Map<String, String> defaultFieldValue) {
    this.defaultFieldValue = defaultFieldValue;
  }

  public List<String> getOptionOrderQueries() {
    return optionOrderQueries;
  }

  public void setOptionOrderQueries(List<String> optionOrderQueries) {
    this.optionOrderQueries = optionOrderQueries;
  }

  public String getSubField() {
    return subField;
  }

  public void setSubField(String subField) {
    this.subField = subField;
  }

  public DataSource getDs() {
    return ds;
  }

  public void setDs(DataSource ds) {
    this.ds = ds;
  }

  public boolean isFirstRecode() {
    return firstRecode;
  }

  public void setFirstRecode(boolean firstRecode) {
    this.firstRecode = firstRecode;
  }

}
