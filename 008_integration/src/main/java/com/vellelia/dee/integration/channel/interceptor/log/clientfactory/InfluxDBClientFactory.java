/*
 * Opens an InfluxDB connection from a ';'-separated string at construction and keeps it with that
 * string; setUrl does not reconnect.
 */
package com.vellelia.dee.integration.channel.interceptor.log.clientfactory;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;

/**
 * 客户端InfluxDB工厂
 */
public class InfluxDBClientFactory {

    private String url;
    private InfluxDB influxDBCleint;

    public InfluxDBClientFactory(String url) {
        this.url = url;
        this.influxDBCleint = createInfluxDBClient(url);
    }

    public InfluxDB getInfluxDBCleint() {
        return influxDBCleint;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    // 格式: 地址;用户名;密码;数据库
    public static InfluxDB createInfluxDBClient(String url) {
        String[] us = url.split(";");
        InfluxDB ifdb = InfluxDBFactory.connect(us[0], us[1], us[2]);
        ifdb.setDatabase(us[3]);
        return ifdb;
    }


}
