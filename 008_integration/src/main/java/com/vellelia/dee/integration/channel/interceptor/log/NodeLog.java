/*
 * Defines a log store that writes a run's entries, reads summaries and step details, deletes by
 * filter and returns setup commands. Its default helpers derive the custom key fields and the
 * status flag from the entries.
 */
package com.vellelia.dee.integration.channel.interceptor.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public interface NodeLog {

    public void writeLog(List<Map<String, Object>> logObject) ;

    /**
     * map:<br>
     * List<Properties> list:内含一值Map, 为 key:list ,value 为 属性对象[{id},{starttimestamp},{endtimestamp},{usetimestamp},{interfaceName},{serviceName},{status},{key0},{key1},{key2},{key3},{key4}]
     */
    public Map readLog(Map<String,Object> paramObject) throws Exception;
    
    /**
     * List 属性对象
     */
    public List readDetailLog(Map<String,Object> paramObject) throws Exception ;

    public long deleteLog(Map<String,Object> paramObject) ;
    
    /**
	 * 返回日志存储在外部的deployment命令行
	 */
	public String getCommandLine() throws Exception;

    
    /**
     * Copies every entry field whose name starts with "key" as a string; later entries override
     * earlier ones, and a null value throws.
     */
    default Map handleExtendsKey(List<Map<String, Object>> logObject) {
        Map m = new HashMap();
        for(Map<String, Object> stringObjectMap:logObject) {
           for(String s:stringObjectMap.keySet()) {
               if(s.startsWith("key")) {
                   m.put(s,stringObjectMap.get(s).toString());
               }
           }
        }
        return m;
    }
    
    /**
     * Returns 0 if the first entry has interfaceStatus and 1 otherwise; later entries are not
     * checked.
     */
    default Integer isNormal(List<Map<String, Object>> logObject) {
        return logObject.get(0).get("interfaceStatus") != null ? 0 : 1;
    }


}
