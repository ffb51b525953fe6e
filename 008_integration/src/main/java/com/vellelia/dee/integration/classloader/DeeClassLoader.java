package com.vellelia.dee.integration.classloader;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads the classes of the extension jars (extend_path) for the integration contexts, after its
 * parent. A jar whose ignore status (IgnoreInfo: jar name to 0 or 1) is 1 is left out.
 */
public class DeeClassLoader extends URLClassLoader {

    public DeeClassLoader(URL[] urls, Map<String, Integer> ignoreStatus, ClassLoader parent) {
        super(loaded(urls, ignoreStatus), parent);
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

    /** Makes this loader the context class loader of the calling thread. */
    public void setCurrentClassLoader() {
        Thread.currentThread().setContextClassLoader(this);
    }
}
