/*
 * Picks the client and server sync implementations by the SYNC_TYPE setting. Spring supplies every
 * SyncServerMethod and SyncClientMethod bean, and each is indexed by its getType value.
 */
package com.vellelia.dee.integration.configfilesync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SyncRealization
{
    private Map<String,SyncServerMethod> ssMap=new HashMap<>();
    private Map<String,SyncClientMethod> scMap=new HashMap<>();

    public SyncRealization(List<SyncServerMethod> ss,List<SyncClientMethod> sc){
        for (SyncServerMethod s : ss) {
            // When two beans report the same type, the later one in the list replaces the earlier.
            ssMap.put(s.getType(),s);
        }
        for (SyncClientMethod s : sc) {
            scMap.put(s.getType(),s);
        }
    }

    public SyncClientMethod getSyncClientMethod(){
        // Returns null when no bean has the configured type; throws when SYNC_TYPE is unset.
        return scMap.get(getProperty("SYNC_TYPE"));
    }

    public SyncServerMethod getSyncServerMethod(){
        return ssMap.get(getProperty("SYNC_TYPE"));
    }

    /**
     * Unlike SyncManage.getProperty, a missing value throws instead of returning null.
     */
    private String getProperty(String pname){
        if(System.getProperty(pname)!=null){
            return System.getProperty(pname);
        }else if(System.getenv(pname)!=null){
            return System.getenv(pname);
        }else{
            throw new RuntimeException("没有设置配置同步协议类型");
        }
    }
}
