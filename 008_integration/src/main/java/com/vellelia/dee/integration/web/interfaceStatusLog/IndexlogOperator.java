/*
 * Builds and prunes a Lucene index of interface run logs. addLogToLucene opens one writer and
 * first indexes records newer than a cutoff from the configured storage backend, through addIndex,
 * getLog and generateBdFields. It then scans each service's debug log directories for recently
 * changed files, parses their records and indexes them with the same field builder. The cutoff is
 * the later of 24 hours ago and the endTimeStamp saved by the previous run, and each successful
 * run saves its own times through the static fileReadTimeFlag map. The deleteLog overloads each
 * open their own writer and close it in finally; the runtime-log helpers build plain Lucene fields
 * for another document shape.
 */
package com.vellelia.dee.integration.web.interfaceStatusLog;

import com.vellelia.dee.integration.channel.interceptor.log.NodeLog;
import com.vellelia.dee.integration.constant.StorageInstanceConstant;
import com.vellelia.dee.lucene.BdField;
import com.vellelia.dee.lucene.LuceneUtils;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.deploy.constant.StorageTypeConstant;
import com.vellelia.dee.web.util.CompressUtils;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.Base64;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

/**
 *接口运行日志lucene索引处理类。
 *业务逻辑中涉及到向lucene中添加索引，都通过该类进行逻辑控制
 */
public class IndexlogOperator {

    protected static final Log logger = LogFactory.getLog(IndexlogOperator.class);
    /**
     * Shared static map that is filled and handed whole to updateLuceneuse; its keys persist
     * between calls and are overwritten on each update.
     */
    private static Map fileReadTimeFlag = new HashMap();
    
    /**
     * 读取持久化日志及文件日志，创建索引
     * @param deployDataAccess
     * @throws Exception 
     */
    public static Map addLogToLucene(IDeployDataAccess deployDataAccess) throws Exception{
        // Sums records indexed from storage and from files; it is returned under "count" even
        // after a failure, so it then shows only the work done before the error.
        int count = 0;
        long time = 0;
        long end = 0;
        Map result = new HashMap();
        // Stays 1 unless the catch block sets it to 0 and adds "msg".
        result.put("indexStatus", 1);
        LuceneUtils luceneUtils = null;
        long starttime = new Date().getTime();
        // 86400000 ms is 24 hours, so nothing older than a day is read, even when the last saved
        // end time is earlier.
        long oneDayAgo = starttime - 86400000;
        String indexPath = DeployConstant.LOG_LUCENE_INDEX_PATH;
        try {
            Map<String, String> map = deployDataAccess.getSystemConfigMap();
            String storageType = null;
            if(map!=null){
                storageType = map.get("storageType");
            }
            // One writer serves the whole run; addIndex and addIndexFromFile both write through
            // it, and finally closes it.
            luceneUtils = new LuceneUtils(indexPath);
            luceneUtils.beginWriter();
            Map params = new HashMap();
            Map luceneUseMap = deployDataAccess.getLuceneuse();
            if(luceneUseMap!=null && luceneUseMap.get("endTimeStamp")!=null) {
              end = (Long)luceneUseMap.get("endTimeStamp");             	
            }
            // Example: with now T and a saved end of T - 2h, time is T - 2h; with no saved end (0)
            // or one older than a day, time is T - 86400000.
            time = oneDayAgo > end ? oneDayAgo : end;
            // A null storage type or "2" means file storage only: only the debug log files below.
            if(storageType == null || "2".equals(storageType)){
                //file
            }else{
                // These params go to NodeLog.readLog; addTime carries the cutoff, and getLog later
                // adds an "id" key to the same map.
                params.put("storageType", storageType);
                params.put("connectParams", map.get("connectParams"));
                params.put("deployDataAccess", deployDataAccess);

                params.put("addTime", time);
                count = addIndex(luceneUtils,storageType,params);
            }
            List<Map<String, String>> interfaces = deployDataAccess.findAllInterfaceList();
            for (Map<String,String> interfaceMap : interfaces) {
            	String interfaceName = interfaceMap.get("text");
            	String interfaceId  = interfaceMap.get("id");
            	List<Map<String, String>> services = deployDataAccess.findAllServiceList(interfaceId);
            	for (Map<String,String> serviceMap : services) {
            		 String serviceName = serviceMap.get("text");
            		 String serviceId = serviceMap.get("id");
            		 List<File> fileList = new ArrayList<File>();
            		 File serviceDir = new File(DeployConstant.LOG_DEBUGLOG_PATH+"/"+interfaceName+"/"+serviceName);    
                     if(serviceDir!=null && serviceDir.exists()){
	                      File[] files = serviceDir.listFiles();
	                      // Each child directory is read; listFiles() gives null for a plain file,
	                      // which is skipped.
	                      for (File file : files) {
	                    	  File[] files1= file.listFiles();
	                    	  if (files1 == null) {
	                    		  continue;
	                    	  }
	                          for (File file1 : files1) {
	                        	  // Strictly newer than the cutoff, so a file last changed exactly
	                        	  // at the cutoff is skipped.
	                        	  if(file1.lastModified()>time){
	                        		  fileList.add(file1);
	                        	  }
	                          }
	                      }
	                      if(fileList!=null&&!fileList.isEmpty()){
	                    	  List list = new ArrayList<>();
	                    	  // The two patterns match timestamps with and without milliseconds,
	                    	  // chosen by length below.
	                    	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	                    	  SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                    	  for (File file : fileList) {
	                    		if(file.isFile()){
	                    			String content = FileUtils.readFileToString(file, "UTF-8");
	                    			Map fieldMap = new HashMap();
	                    			// The file name becomes the document's logid.
	                    			fieldMap.put("id", file.getName());
	                    			fieldMap.put("serviceName", serviceName);
	                    			fieldMap.put("interfaceName", interfaceName);
	                    			fieldMap.put("serviceId", serviceId);
	                    			fieldMap.put("interfaceId", interfaceId);
	                    			Long startTime = null;
	                    			Long endTime = null;
	                    			fieldMap.put("source", "file");
	                    			// Each piece between separator lines is one record; trailing
	                    			// empty pieces are dropped by String.split.
	                    			String[] source = content.split("===================BokeDee===================");
	                    			String payload_content="";
	                    			int status = 1;
	                    			int sourceCount = source.length;
	                    			for (int i = 0; i < sourceCount; i++) {
	                    				int index = source[i].indexOf("BASE64:");
	                    				// The 7 characters of "BASE64:" are skipped, and the rest
	                    				// is base64-decoded and then decompressed; a piece without
	                    				// the marker is used as plain text.
	                    				String str = (index!=-1)? new String(CompressUtils.decompress(Base64.decode(source[i].substring(index+7).toCharArray()))):source[i];
	                    				// Pieces with no "id" text anywhere, such as blank ones,
	                    				// add nothing to the payload or times.
	                    				if(str.indexOf("id")>-1){
	                    					Map transfomrMap = JSONUtil.fromJsonToMap(str);
	                    					// Payloads are joined with no separator, and a missing
	                    					// Payload_Content appends the text "null".
	                    					payload_content += transfomrMap.get("Payload_Content");
	                    					// starttimestamp and startTime are set only when the
	                    					// first piece passes the id check.
	                    					if(i == 0){
	                    						// Length over 19 means milliseconds are present:
	                    						// "2020-01-02 03:04:05.678" (23 chars) uses sdf,
	                    						// "2020-01-02 03:04:05" (19 chars) uses sdf2.
	                    						if(((String)transfomrMap.get("Process_DateTime")).length()>19){
	                    							startTime = sdf.parse((String) transfomrMap.get("Process_DateTime")).getTime();
	                    						}else{
	                    							startTime = sdf2.parse((String) transfomrMap.get("Process_DateTime")).getTime();
	                    						}
	                    						fieldMap.put("starttimestamp", transfomrMap.get("Process_DateTime"));
	                    					}
	                    					// The end time comes from the last record, wherever
	                    					// the file's content ends.
	                    					if(((String)transfomrMap.get("Process_DateTime")).length()>19){
	                    						endTime = sdf.parse((String) transfomrMap.get("Process_DateTime")).getTime();
	                    					}else{
	                    						endTime = sdf2.parse((String) transfomrMap.get("Process_DateTime")).getTime();
	                    					}
		                    				// Once any record has isnormal "0", status stays 0 for
		                    				// the whole file.
		                    				if(transfomrMap.get("isnormal")!=null && "0".equals(transfomrMap.get("isnormal").toString())){
		                    					status = 0;
		                    				}
	                    				}
	                    			}
	                    			// Duration in ms from first to last record; for 03:04:05.678
	                    			// to 03:04:06.000 it stores 322.
	                    			fieldMap.put("usetimestamp", endTime-startTime);
	                    			fieldMap.put("status", status);
	                    			fieldMap.put("payload_content", payload_content);
	                    			list.add(fieldMap);
	                    		}
	                    	  }
	                        // One addDocs call per service directory that has recent files.
	                        int addIndexSize = addIndexFromFile(luceneUtils,list);
	                        count+=addIndexSize;
	                      }
                    }
				}
			}
            // Stores this run's start and end; the next run reads from the end (endTimeStamp).
            updateFileReadTimeFlag(deployDataAccess,starttime,System.currentTimeMillis());
        } catch (Exception e) {
            // On failure the time flag is not updated, so the next run reads again from the
            // previous saved end.
            logger.error(e.getMessage(), e);
            result.put("indexStatus", 0);
            result.put("msg", e.getMessage());
        } finally {
            if (luceneUtils != null) {
                luceneUtils.closeWriter();
            }
        }
        result.put("count", count);
        return result;
    }


    
    /**
     * 根据索引删除索引表中的数据
     * @param indexTitle  标签数组
     * @param indexInfo 标签数组对应的值 
     * @param timeTitle 时间标签
     * @param dateLower 时间下限
     * @param dateUpper 时间上限
     * @return Map：result:是否成功，data:结果
     * @throws IOException 
     */
    public static Map deleteLog(String[] indexTitle,String[] indexInfo,String timeTitle,String dateLower
    		,String dateUpper) throws IOException{
    	String indexPath = DeployConstant.LOG_LUCENE_INDEX_PATH;
    	Map result = new HashMap();
		result.put("result", true);
        LuceneUtils luceneUtils = null;
        try {
            luceneUtils = new LuceneUtils(indexPath);
            luceneUtils.beginWriter();
            // indexTitle and indexInfo are parallel arrays of field names and values, passed with
            // the time field and bounds to LuceneUtils.
            luceneUtils.delDoc(indexTitle,indexInfo,timeTitle,dateLower,dateUpper);
        } catch (Exception e) {
    		result.put("result", false);
    		result.put("data", e.getMessage());
            logger.error(e.getMessage(), e);
            // finally still runs after this return and closes the writer; an IOException from
            // closeWriter leaves this method, unlike the other overload.
            return result;
        } finally {
            if (luceneUtils != null) {
                luceneUtils.closeWriter();
            }
        }
        return result;
    }
    
    /**
     * 删除索引表中过期日志
     */
    public static Map deleteLog(String timeTitle,String dateLower,
                                String dateUpper,boolean merge){
        String indexPath = DeployConstant.LOG_LUCENE_INDEX_PATH;
        Map result = new HashMap();
        result.put("result", true);
        // An empty "data" marks success; on failure it holds the exception message.
        result.put("data", "");
        LuceneUtils luceneUtils = null;
        try {
            luceneUtils = new LuceneUtils(indexPath);
            luceneUtils.beginWriter();
            luceneUtils.delDoc(timeTitle,dateLower,dateUpper);
            // Merging runs after the deletes, on the same open writer.
            if (merge){
                luceneUtils.merge();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            result.put("result", false);
            result.put("data", e.getMessage());
        } finally {
            if(luceneUtils!=null){
                try {
                    // A close failure is only logged, so the returned result can still report
                    // success.
                    luceneUtils.closeWriter();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return result;
    }
    /**
     *取出数据存入索引表
     *
     */
    private static int addIndex(LuceneUtils luceneUtils,String storageType,Map params) throws Exception{
        // Records come from the NodeLog chosen by storageType and are mapped to field lists before
        // one addDocs call.
        List list = getLog(params,storageType);
        if(!list.isEmpty()){
            List indexList = generateBdFields(list);
            luceneUtils.addDocs(indexList);
            // The size is read before the list is cleared, so the count is still correct.
            int size = list.size();
            list.clear();
            return size;
        }else{
        	return 0;
        }
    }

    /**
     * 取目标数据
     *
     * @param params
     * @return
     * @throws Exception
     */
    private static List getLog(Map params,String storageType) throws Exception {
        // storageType is the key that picks the registered NodeLog instance.
        Map<String,NodeLog> storageInstances = StorageInstanceConstant.getStorageInstances();
        NodeLog nodeLog = storageInstances.get(storageType);
        return getLog(nodeLog,storageType,params);
    }
    
    private static List getLog(NodeLog nodeLog,String storageType, Map params) throws Exception {
        // readLog returns a map whose "list" entry holds the summary records.
        Map result = nodeLog.readLog(params);
         //分页的数据
        List<Map> list = (List<Map>)result.get("list");
        
        if(list.size()==0){

        }else{
	         for (Map map : list) {
	        	 // params is changed in place, so after the loop it keeps the last record's id.
	        	 params.put("id", map.get("id"));
	        	 // Each record's detail rows are read by id, and their payload_content values are
	        	 // collected into one list that replaces the record's payload_content.
	        	 List<Map> child = nodeLog.readDetailLog(params);
	        	 List payload_contents = new ArrayList<>();
	        	 for (Map map1 : child) {
	        		 payload_contents.add(map1.get("payload_content"));
				}
	        	 map.put("payload_content", payload_contents);
	        	 // source is set to the display value that StorageTypeConstant maps from the
	        	 // storage type key.
	        	 Map<String, String> storageTypes = StorageTypeConstant.getStorageTypes();
	        	 map.put("source", storageTypes.get(storageType));
			}
        }

        return list;
    }

    /**
     * Each record becomes a list of BdFields, all indexed and stored; only payload_content is
     * tokenized for full-text search, and the rest match as whole values.
     */
    private static List generateBdFields(List list) throws Exception {
        List indexList  = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            // A new formatter is made for each record.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            List luceneList = new ArrayList();
            Map map = (Map) list.get(i);
            BdField bdField = new BdField();
            bdField.setFieldName("logid");
            bdField.setValue(map.get("id"));
            bdField.setIndexed(true);
            bdField.setStored(true);
            bdField.setTokenized(false);
            luceneList.add(bdField);
            bdField = new BdField();
            bdField.setFieldName("servicename");
            // The camelCase key from file records is used when present; records without it fall
            // back to the lowercase key.
            if (map.containsKey("serviceName")) {
                bdField.setValue(map.get("serviceName"));
            } else {
                bdField.setValue(map.get("servicename"));
            }
            bdField.setIndexed(true);
            bdField.setStored(true);
            bdField.setTokenized(false);
            luceneList.add(bdField);
            bdField = new BdField();
            bdField.setFieldName("interfacename");
            if (map.containsKey("interfaceName")) {
                bdField.setValue(map.get("interfaceName"));
            } else {
                bdField.setValue(map.get("interfacename"));
            }
            bdField.setIndexed(true);
            bdField.setStored(true);
            bdField.setTokenized(false);
            luceneList.add(bdField);
            bdField = new BdField();
            bdField.setFieldName("serviceid");
            bdField.setValue(map.get("serviceId"));
            bdField.setIndexed(true);
            bdField.setStored(true);
            bdField.setTokenized(false);
            luceneList.add(bdField);
            bdField = new BdField();
            bdField.setFieldName("interfaceid");
            bdField.setValue(map.get("interfaceId"));
            bdField.setIndexed(true);
            bdField.setStored(true);
            bdField.setTokenized(false);
            luceneList.add(bdField);
            bdField = new BdField();
            bdField.setFieldName("status");
            // status and usetimestamp are turned into strings, so both must be present in every
            // record.
            bdField.setValue(map.get("status").toString());
            bdField.setIndexed(true);
            bdField.setStored(true);
            bdField.setTokenized(false);
            luceneList.add(bdField);
            bdField = new BdField();
            bdField.setFieldName("payload_content");
            bdField.setValue(map.get("payload_content"));
            bdField.setIndexed(true);
            bdField.setStored(true);
            bdField.setTokenized(true);
            luceneList.add(bdField);
            bdField = new BdField();
            bdField.setFieldName("usetimestamp");
            bdField.setValue(map.get("usetimestamp").toString());
            bdField.setIndexed(true);
            bdField.setStored(true);
            bdField.setTokenized(false);
            luceneList.add(bdField);
            bdField = new BdField();
            bdField.setFieldName("starttimestamp");
            bdField.setValue(map.get("starttimestamp"));
            bdField.setIndexed(true);
            bdField.setStored(true);
            bdField.setTokenized(false);
            luceneList.add(bdField);
            bdField = new BdField();

            // starttimestamp parses as "yyyy-MM-dd HH:mm:ss.SSS", or as "yyyy-MM-dd HH:mm:ss" when it
            // has no milliseconds (19 characters), as the file reader accepts. For example,
            // "2020-01-02 03:04:05.678" becomes "20200102" for day-level lookups.
            String starttimestamp = map.get("starttimestamp").toString();
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
            // sdf keeps the millisecond pattern; the plain pattern is used only when the value has
            // 19 characters or fewer.
            Date date = (starttimestamp.length() > 19 ? sdf : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(starttimestamp);
            String starttimedate = sdf1.format(date);
            bdField.setFieldName("starttimedate");
            bdField.setValue(starttimedate);
 
            bdField.setIndexed(true);
            bdField.setStored(true);
            bdField.setTokenized(false);
            luceneList.add(bdField);
            bdField = new BdField();
            bdField.setFieldName("source");
            bdField.setValue(map.get("source"));
            bdField.setIndexed(true);
            bdField.setStored(true);
            bdField.setTokenized(false);
            luceneList.add(bdField);
            indexList.add(luceneList);
        }
        return indexList;
    }

    /**
     * StringField indexes each value as one token for exact match, and TextField analyzes
     * payloadStr for full-text search; all six fields are stored.
     */
    private static List generateRuntimeBdFields(List list) throws Exception {
        List indexList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            List luceneList = new ArrayList();
            Map map = (Map) list.get(i);
            // Every value is cast to String, so each record's entries must be strings.
            StringField interfaceName = new StringField("interfaceName", (String) map.get("interfaceName"), Field.Store.YES);
            StringField text = new StringField("text", (String) map.get("text"), Field.Store.YES);
            StringField date = new StringField("date", (String) map.get("date"), Field.Store.YES);
            StringField time = new StringField("time", (String) map.get("time"), Field.Store.YES);
            StringField fileName = new StringField("fileName", (String) map.get("fileName"), Field.Store.YES);
            TextField payloadStr = new TextField("payloadStr", (String) map.get("payloadStr"), Field.Store.YES);
            luceneList.add(interfaceName);
            luceneList.add(text);
            luceneList.add(date);
            luceneList.add(time);
            luceneList.add(fileName);
            luceneList.add(payloadStr);
            indexList.add(luceneList);
        }
        return indexList;
    }
    
    /**
     * Returns the number of records, not fields; an empty list writes nothing and returns 0.
     */
    private static int addIndexFromFile(LuceneUtils luceneUtils,List list) throws Exception{
        List indexList = new ArrayList();
        if(!list.isEmpty()){
        	indexList = generateBdFields(list);
            luceneUtils.addDocs(indexList);
            return list.size();
        }else{
        	return 0;
        }
    }

    /**
     * The caller supplies the writer and owns opening and closing it; documents go through
     * runtimeAddDocs, not addDocs.
     */
    public static int addIndexFromRuntimeLog(LuceneUtils luceneUtils,List list) throws Exception{
        List indexList = new ArrayList();
        if(!list.isEmpty()){
            indexList = generateRuntimeBdFields(list);
            luceneUtils.runtimeAddDocs(indexList);
            return list.size();
        }else{
            return 0;
        }

    }

    /**
     * Both times are stored as epoch millis and as "yyyy-MM-dd HH:mm:ss.SSS" text; a null argument
     * leaves the previous values of its keys in the static map.
     */
    private static boolean updateFileReadTimeFlag(IDeployDataAccess deployDataAccess, Long startTimeStamp, Long endTimeStamp){
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    	if(endTimeStamp!=null){
           fileReadTimeFlag.put("endDateTime", sdf.format(new Date(endTimeStamp)));
           fileReadTimeFlag.put("endTimeStamp", endTimeStamp);
    	}
    	if(startTimeStamp!=null){
            fileReadTimeFlag.put("startDateTime", sdf.format(new Date(startTimeStamp)));
            fileReadTimeFlag.put("startTimeStamp", startTimeStamp);
     	}
        // Returns what updateLuceneuse reports; addLogToLucene does not check it.
        boolean flag = deployDataAccess.updateLuceneuse(fileReadTimeFlag);
        return flag;
    }
    
}
