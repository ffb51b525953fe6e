/*
 * Performs one follow-up action for an imported record, chosen by configuration. When url is set,
 * it resolves columnValueMap against the record's mix map, sends the result to that endpoint
 * through a MuleClient and returns the reply. Otherwise, when dataAccess is set, it runs query
 * with parameters drawn from the mix map and returns the row count. With neither set it returns
 * null, and url wins when both are set.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.dee.mule.jdbc.IDataAccess;
import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.mule.util.EnDeCodeUtil;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.module.client.MuleClient;

/**
 * 
 * 数据导入后空值事件监听器，用于监听多个数据表的数据导入后空值信息<br>
 * 
 *
 */
public class EmptyValueListener {

	// 列名与取值（可含表达式）的映射
	private Map<String, String> columnValueMap = new HashMap<String, String>();

	private String encoding = "UTF-8";

	// 调用服务路径
	private String url;

	private String query;

	private IDataAccess dataAccess;

	// 调用服务时设置的properties
	private Map properties = new HashMap();

	// 调用服务时设置的timeout
	private int timeOut = 30000;

	private Map<String, Object> columnParsedValueMap;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object process(DataImportTransformerContext context,
			Map<String, Object> currentRecord,
			List<Map<String, Object>> parentRecords,
			Map<String, Object> mixMap, MuleContext muleContext)
			throws Exception {
		// 调用外部Esb服务处理
		if (url != null) {
			// The map is rebuilt on each call but kept as a field, so getColumnParsedValueMap
			// shows the last call's values, and calls on one instance share it.
			columnParsedValueMap = new HashMap<String, Object>();
			if (columnValueMap != null) {
				Iterator<String> it = columnValueMap.keySet().iterator();
				// The mix map is wrapped as a message payload so that Mule expressions can be
				// evaluated against it.
				MuleMessage message = new DefaultMuleMessage(mixMap, muleContext);
				while (it.hasNext()) {
					String key = it.next();
					String value = columnValueMap.get(key);
					// 解析表达式
					Object parsedValue = value;
					// Only values containing the expression marker #[ are evaluated; other values
					// are sent as literal strings. A null value throws NullPointerException here.
					if (value.contains("#[")) {
						parsedValue = muleContext.getExpressionManager()
								.evaluate(value, message);
					}
					columnParsedValueMap.put(key, parsedValue);
				}
			}
			MuleClient client = new MuleClient(muleContext);
			List dataList = new ArrayList();
			// The single map is wrapped in a list, serialized with XStream and encoded with the
			// configured encoding. It is then sent together with the properties map as message
			// properties.
			dataList.add(columnParsedValueMap);
			MuleMessage muleMessage = new DefaultMuleMessage(EnDeCodeUtil
					.encode(ObjectEncodingHelper.toXStream((Serializable) dataList),
							encoding), properties, muleContext);
			// send is synchronous and waits up to timeOut milliseconds, which defaults to 30000.
			MuleMessage mm = client.send(this.url, muleMessage, timeOut);
			return mm;
		}
		// 执行规定sql
		if (dataAccess != null) {
			List<Object> readParams = new ArrayList<Object>();
			// query is turned into the statement to run, and its parameters are collected into
			// readParams; getParams then resolves those parameters against mixMap.
			String readStmt = JdbcUtils.parseStatement(query, readParams);
			Object[] readParamsValue = JdbcUtils.getParams(readParams, mixMap, query, muleContext);
			// The statement goes through saveOrUpdate whatever kind of statement it is, and its
			// Integer result is returned.
			Integer rows = dataAccess.saveOrUpdate(readStmt, readParamsValue);
			return rows;
		}
		return null;
	}

	public Map<String, String> getColumnValueMap() {
		return columnValueMap;
	}

	public void setColumnValueMap(Map<String, String> columnValueMap) {
		this.columnValueMap = columnValueMap;
	}

	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, Object> getColumnParsedValueMap() {
		return columnParsedValueMap;
	}

	public IDataAccess getDataAccess() {
		return dataAccess;
	}

	public void setDataAccess(IDataAccess dataAccess) {
		this.dataAccess = dataAccess;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

}
