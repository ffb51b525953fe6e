/*
 * Adapts NodeLog onto a CustomLog: each log call is passed unchanged to the one CustomLog held in
 * a field, and its result or exception is returned as is. setCustomLog must run before any log
 * method is used.
 */
package com.vellelia.dee.integration.channel.interceptor.log;

import com.vellelia.dee.integration.channel.interceptor.log.custom.CustomLog;

import java.util.List;
import java.util.Map;

/**
 * 日志的自定义实现
 */
public class CustomLogImpl implements NodeLog {

	/**
	 * Null until setCustomLog is called; every delegating method dereferences it without a check,
	 * so calling one earlier throws NullPointerException.
	 */
	private CustomLog customLog;

    @Override
    public void writeLog(List<Map<String, Object>> logObject) {
        this.customLog.writeLog(logObject);
    }

    @Override
    public Map readLog(Map<String, Object> paramObject) throws Exception {
        return this.customLog.readLog(paramObject);
    }

    @Override
    public List readDetailLog(Map<String, Object> paramObject) throws Exception {
        return this.customLog.readDetailLog(paramObject);
    }

    @Override
    public long deleteLog(Map<String, Object> paramObject) {
        return this.customLog.deleteLog(paramObject);
    }

    @Override
    public String getCommandLine() throws Exception {
        return this.customLog.getCommandLine();
    }

    public CustomLog getCustomLog() {
        return customLog;
    }

    /**
     * Swapping the delegate redirects only calls made after this point.
     */
    public void setCustomLog(CustomLog customLog) {
        this.customLog = customLog;
    }
}
