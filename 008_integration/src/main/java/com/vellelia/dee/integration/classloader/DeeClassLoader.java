package com.vellelia.dee.integration.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Logger;

/**
 * Loads the classes of the extension jars (extend_path) for the integration contexts, after its
 * parent. A jar whose ignore status (IgnoreInfo: jar name to 0 or 1) is 1 is left out. The JDBC
 * drivers of these jars are registered with DriverManager wrapped (ExtensionDriver), ahead of the
 * others, until the loader is closed: DriverManager hands a driver only to callers whose class
 * loader sees its class, and the JDBC poller takes this loader from the first driver's "driver".
 */
public class DeeClassLoader extends URLClassLoader {

    private final List<Driver> drivers = new ArrayList<>();

    public DeeClassLoader(URL[] urls, Map<String, Integer> ignoreStatus, ClassLoader parent) {
        super(loaded(urls, ignoreStatus), parent);
        ServiceLoader.load(Driver.class, this).stream().filter(p -> p.type().getClassLoader() == this)
                .forEach(p -> drivers.add(new ExtensionDriver(p.get())));
        if (!drivers.isEmpty()) {
            try {
                List<Driver> others = Collections.list(DriverManager.getDrivers());
                for (Driver d : drivers) {
                    DriverManager.registerDriver(d);
                }
                for (Driver d : others) {
                    DriverManager.deregisterDriver(d);
                    DriverManager.registerDriver(d);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static URL[] loaded(URL[] urls, Map<String, Integer> ignoreStatus) {
        List<URL> kept = new ArrayList<>();
        for (URL url : urls) {
            String path = url.getPath();
            Object status = ignoreStatus == null ? null : ignoreStatus.get(path.substring(path.lastIndexOf('/') + 1));
            if (status == null || Integer.parseInt(status.toString()) != 1) {
                kept.add(url);
            }
        }
        return kept.toArray(new URL[0]);
    }

    @Override
    public void close() throws IOException {
        try {
            for (Driver d : drivers) {
                DriverManager.deregisterDriver(d);
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        super.close();
    }

    /** Makes this loader the context class loader of the calling thread. */
    public void setCurrentClassLoader() {
        Thread.currentThread().setContextClassLoader(this);
    }

    /** A driver of the extension jars as DriverManager keeps it: the real one in "driver". */
    static class ExtensionDriver implements Driver {
        private final Driver driver;

        ExtensionDriver(Driver driver) {
            this.driver = driver;
        }

        public Connection connect(String url, Properties info) throws SQLException {
            return driver.connect(url, info);
        }

        public boolean acceptsURL(String url) throws SQLException {
            return driver.acceptsURL(url);
        }

        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return driver.getPropertyInfo(url, info);
        }

        public int getMajorVersion() {
            return driver.getMajorVersion();
        }

        public int getMinorVersion() {
            return driver.getMinorVersion();
        }

        public boolean jdbcCompliant() {
            return driver.jdbcCompliant();
        }

        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return driver.getParentLogger();
        }
    }
}
