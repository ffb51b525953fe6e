package com.vellelia.dee.integration.channel.interceptor.log.custom;

import java.util.List;
import java.util.Map;

/**
 * 客户定制日志
 */
public interface CustomLog {


    /**
     * 设置连接参数
     *
     * @param connectParams
     */
    void setConnectParams(String connectParams);

    /**
     * 获取用户使用的存储名称
     *
     * @return ES、InfluxDB
     */
    String getStorageName();


    /**
     * 写入日志信息
     *
     * @param sideMetrics
     */
    void writeLog(List<Map<String, Object>> sideMetrics);

    /**
     * 读取日志信息
     *
     * @param params
     * @return
     */
    Map readLog(Map<String, Object> params) throws Exception ;

    /**
     * 读取明细日志信息
     *
     * @param params
     * @return
     */
    List readDetailLog(Map<String, Object> params) throws Exception ;

    /**
     * 删除日志信息
     *
     * @return
     */
    long deleteLog(Map<String, Object> params);


    /**
     * Returns a command line string; its format is left to each implementation.
     */
    String getCommandLine();
}
