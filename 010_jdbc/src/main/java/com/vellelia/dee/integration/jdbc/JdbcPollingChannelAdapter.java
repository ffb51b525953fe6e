package com.vellelia.dee.integration.jdbc;

import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.util.ReflectionUtils;

public class JdbcPollingChannelAdapter extends org.springframework.integration.jdbc.JdbcPollingChannelAdapter {

    public JdbcPollingChannelAdapter(DataSource dataSource, String selectQuery) {
        super(dataSource, selectQuery);
    }

    public JdbcPollingChannelAdapter(JdbcOperations jdbcOperations, String selectQuery) {
        super(jdbcOperations, selectQuery);
    }

    @Override
    protected Object doReceive() {
        // Use the class loader of the wrapped driver of the first registered driver as context class loader
        Enumeration<Driver> ed = DriverManager.getDrivers();
        // With no registered driver, the context class loader is left unchanged.
        if (ed.hasMoreElements()) {
            Driver d = ed.nextElement();
            // A driver registered wrapped holds the real one in a field named "driver"; a plain
            // driver (e.g. one on the class path) is taken as it is. The driver's class loader
            // becomes this thread's context loader, so later loads on this thread resolve through it.
            Object driver = ReflectionUtils.findField(d.getClass(), "driver") == null ? d : ReflectUtil.getFieldValue(d, "driver");
            Thread.currentThread().setContextClassLoader(driver.getClass().getClassLoader());
        }
        return super.doReceive();
    }

}
