/*
 * Walks an imported record tree and calls the subclass's process method on every record at the
 * deepest level named by the tablePath property. doTransform parses tablePath into table names and
 * accepts a Map, a List of Maps, or a DataImportTransformerContext holding either. The recursion
 * in lookup descends one path segment per level and collects the ancestor records on the way down.
 * Subclasses get getMixAllMap to flatten those ancestors into prefixed keys, plus helpers that
 * file error, warn and info beans in the context under this transformer's name. Records are
 * changed in place and the message itself is returned.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.dee.mule.dataimport.msgbean.ErrorBean;
import com.vellelia.dee.mule.dataimport.msgbean.InfoBean;
import com.vellelia.dee.mule.dataimport.msgbean.WarnBean;
import com.vellelia.dee.mule.jdbc.JdbcUtils;
import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.sun.istack.NotNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.RequestContext;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;
import org.mule.transport.NullPayload;

/**
 * 数据导入Transformer的抽象基类<br>
 * 
 *
 */
public abstract class AbstractDataImportTransformer extends AbstractTransformer {
	
	/**
	 * 导入数据的数据表路径
	 */
	@NotNull
	private String tablePath;

	/** 特殊处理的列名（行号）*/
	private String rowNumColumn = "norowno";
	
	/**
	 * 导入文件名称<br>
	 * <p>
	 * 待导入的文件的名称。
	 * </p>
	 */
	private static final String DEE_MULE_IMPORT_FILE_NAME = "mule.data.import.file.name";
	
	/**
	 * 用于标识处理对象当前的表名<br>
	 * <p>
	 * 该值用于标识对象处于导入对象中的哪一级目录。一级目录由属性<code>mixMap.h1</code>来表示，二级目录由<code>mixMap.h1.h2</code>来表示，依次类推。
	 * </p>
	 */
	public static final String META_KEY_TABLE_NAME = "mule.data.import.table-name";

	/**
	 * Bundles the record, its ancestors, the cause and the context's whole source data into an
	 * ErrorBean of the given type. The context is dereferenced, so this helper works only from the
	 * context overload of process.
	 */
	protected void addErrorMessage(DataImportTransformerContext context, String message,Map currentRecord ,List<Map<String,Object>> parentRecords, Throwable exception, String messageType){
		ErrorBean bean = new ErrorBean(messageType);
		bean.setCurrentRecord(currentRecord);
		bean.setException(exception);
		bean.setMessage(message);
		bean.setParentRecords(parentRecords);
		bean.setSourceData(context.getData());
		
		context.addError(getName(), bean);
	}
	
	/**
	 * Same shape as addErrorMessage, but the bean is filed under warnings for this transformer's
	 * name.
	 */
	protected void addWarnMessage(DataImportTransformerContext context, String message,Map currentRecord ,List<Map<String,Object>> parentRecords, Throwable exception, String messageType){
		WarnBean bean = new WarnBean();
		bean.setCurrentRecord(currentRecord);
		bean.setMessage(message);
		bean.setException(exception);
		bean.setParentRecords(parentRecords);
		bean.setSourceData(context.getData());
		
		context.addWarn(getName(), bean);
	}
	
	/**
	 * The text is stored both as the message and as the detail message, and no exception is
	 * recorded for info entries.
	 */
	protected void addInfoMessage(DataImportTransformerContext context, String message,Map currentRecord ,List<Map<String,Object>> parentRecords){
		InfoBean bean = new InfoBean();
		bean.setCurrentRecord(currentRecord);
		bean.setMessage(message);
		bean.setDetailMessage(message);
		bean.setParentRecords(parentRecords);
		bean.setSourceData(context.getData());
		
		context.addInfo(getName(), bean);
	}
	
	/**
	 * 记录级处理函数<br>
	 * @param context 处理上下文
	 * @param currentRecord 当前行记录
	 * @param parentRecords 上级行记录（包括父、祖父单据）
	 *
	 * @throws TransformerException
	 */
	public abstract void process(DataImportTransformerContext context, Map<String, Object> currentRecord ,
			List<Map<String, Object>> parentRecords) throws TransformerException;
	
	public abstract void process( Map<String, Object> currentRecord ,
			List<Map<String, Object>> parentRecords) throws TransformerException;
	
	@Override
	protected Object doTransform(Object message, String encoding)
			throws TransformerException {
		try{
			// A null or NullPayload message passes through untouched, before tablePath is even
			// parsed.
			if(message==null || message instanceof NullPayload){
				return message;
			}
			// Element 0 of the parsed list stands for the level of the incoming records
			// themselves; lookup reads child tables from element 1 on.
			List<String> tablePaths = JdbcUtils.parseTablePath(getTablePath());		
			
			// For a context, its data is walked and the context is passed along so
			// process(context, ...) runs; any other payload uses the overload without a context.
			if(message instanceof DataImportTransformerContext){
				Object data = ((DataImportTransformerContext)message).getData();
				processData(data,tablePaths,(DataImportTransformerContext)message);
			}else{
				processData(message,tablePaths,null);
			}
			return message;
		}catch(Exception e){
			// Any failure, including a TransformerException from process, is rewrapped with the
			// transformer name appended to its message.
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()+".[TransformerName:"
			+this.getName()+"]"), e);
		}
	}

	private void processData(Object data,List tablePaths,DataImportTransformerContext context)
			throws TransformerException {

		// A single Map is one top-level record, and no row number or file name is added to it.
		if(data instanceof Map){
			Map dataMap = (Map)data;
			lookup(dataMap, tablePaths,new ArrayList<Map<String, Object>>(),context);
		}else if(data instanceof List){
			// Each list element must be a Map; anything else raises a ClassCastException, which
			// doTransform rewraps.
			for(int i=0;i<((List)data).size();i++){
				Map subData = (Map)((List)data).get(i);
				// Row numbers start at 1, so the third element gets rowNumColumn = 3, overwriting
				// any value already stored under that key.
				subData.put(rowNumColumn, i+1);
				if(!subData.containsKey(DEE_MULE_IMPORT_FILE_NAME)){
					// The file name comes from the current Mule event's originalFilename property,
					// and only when the record does not already carry one. This step needs an
					// active event context.
					subData.put(DEE_MULE_IMPORT_FILE_NAME, RequestContext.getEventContext().getMessage().getProperty("originalFilename"));
				}
				lookup(subData, tablePaths,new ArrayList<Map<String, Object>>(),context);
			}
		}else{
			// Any other payload type is rejected with a TransformerException naming the
			// transformer and the payload class.
			throw new TransformerException(MessageFactory
					.createStaticMessage("["+getName()+" transformer] \u4e0d\u652f\u6301\u6d88\u606f\u7c7b\u578b ["+data.getClass()+"]"));
		}
	}


	/**
	 * 迭代处理数据记录
	 * <p>
	 * 主要用于处理有层次的记录
	 * </p>
	 * @param dataLine
	 * @param tablePaths
	 * @param parentRecords
	 * @param context
	 * @throws TransformerException
	 */
	@SuppressWarnings("unchecked")
	private void lookup(Map<String, Object> dataLine, List<String> tablePaths,List<Map<String,Object>> parentRecords,DataImportTransformerContext context) throws TransformerException {

		// The copy protects the caller's list, because this level removes its first element before
		// recursing and sibling records share the caller's list.
		List<String> remainedPaths = new ArrayList<String>();
		remainedPaths.addAll(tablePaths);
		// With fewer than two names left, this record is at the target level, so process runs on
		// it. An empty path list also ends up here and processes the top records.
		if(remainedPaths.size()<2){
			if(context!=null){
				this.process(context,dataLine,parentRecords);
			}else{
				this.process(dataLine,parentRecords);
			}
		}else{
			// 每条记录使用独立的上级记录列表，避免同级记录混入
			List<Map<String,Object>> currentParents = new ArrayList<Map<String,Object>>(parentRecords);
			// Each record gets its own copy of the ancestor list with itself appended, so a
			// sibling processed later never sees an earlier sibling as a parent.
			currentParents.add(dataLine);
			
			// For example, with paths [h, d1, d2], the top record's child list is read under key
			// d1 and the walk recurses with [d1, d2]. At that level the child list under d2 is
			// read, and a record reached with [d2] is processed.
			String nextTable =  remainedPaths.get(1);
			remainedPaths.remove(0);
			// 这里直接处理map和list，这里设定为子表的名称跟Map或者List对应的Key相同。如果要考虑复杂的情况，再增加其他条件
			Object detailItem = dataLine.get(nextTable);
			// A missing or non-List child value ends this branch silently. Non-Map elements are
			// skipped, but they still count toward the row numbers of the elements after them.
			if(detailItem!=null && detailItem instanceof List){
				List detailList = (List)detailItem;
				for(int i=0;i<detailList.size();i++){
					Object detailLine = detailList.get(i);
					if((detailLine instanceof Map)){
						((Map)detailLine).put(rowNumColumn, i+1);
						lookup((Map<String,Object>)detailLine, remainedPaths,currentParents,context);
					}
				}
			}
		}
		
	}
	
	/**
	 * 获取综合的属性值<br>
	 * <p>
	 * 源属性按照上级名称来做前缀。<br>
	 * <lu>
	 * 	<ol>当前行属性为<code>tabc1</code></ol>
	 *  <ol>上一级汇总属性为<code>h1.tbacd1</code></ol>
	 * <lu>
	 * 
	 * @param currentRecord
	 * @param parentRecords
	 * @return
	 * @throws TransformerException 
	 */
	protected Map<String,Object> getMixAllMap(Map<String,Object> currentRecord ,List<Map<String,Object>> parentRecords) throws TransformerException{
		// 这里应该设置成不区分大小写
		Map mixMap = new CaseInsensitiveHashMap<Object>();
		// The current record's own keys go in without a prefix, and ancestor entries are added
		// afterwards under dotted keys.
		mixMap.putAll(currentRecord);
		if(parentRecords!=null && parentRecords.size()>0){
			String path = null;
			for(int i=0;i<parentRecords.size();i++){
				Map<String,Object> record = parentRecords.get(i);
				
				// When a record has a META_KEY_TABLE_NAME value, that value names its segment of
				// the prefix.
				String currentPath = (String)record.get(META_KEY_TABLE_NAME);
				// 未设置表名时按层级生成 h1、h2……
				if(currentPath==null){
					// For example, two ancestors without table names give keys h1.code for the
					// first and h1.h2.code for the second, each prefix extending the one before
					// it.
					currentPath = "h"+(i+1);
				}
				if(path==null){
					path= currentPath;
				}else{
					path = path+"."+currentPath;
				}
				Iterator<Map.Entry<String, Object>> iter = record.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry<String, Object> entry = iter.next();
					// Every entry is copied, including META_KEY_TABLE_NAME and rowNumColumn, so
					// those values also appear under the prefix.
					String key = path+"."+entry.getKey();
					mixMap.put(key, entry.getValue());
				}
			}
		}
		
		return mixMap;
	}

	public String getTablePath() {
		return tablePath;
	}

	public void setTablePath(String tablePath) {
		this.tablePath = tablePath;
	}

	public String getRowNumColumn() {
		return rowNumColumn;
	}

	public void setRowNumColumn(String rowNumColumn) {
		this.rowNumColumn = rowNumColumn;
	}


}
