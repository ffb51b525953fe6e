package com.vellelia.dee.integration.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * One configuration file of an integration context (a Spring XML or a properties file), by its
 * URL: a file of the workspace or a classpath resource.
 */
public class ConfigResource {

    private final URL url;

    public ConfigResource(URL url) {
        this.url = url;
    }

    public InputStream getInputStream() throws IOException {
        return url.openStream();
    }

    /** The location that a Spring context takes, e.g. "file:/ws/dee_Config/configs/A/a.xml". */
    public String getResourceName() {
        return url.toExternalForm();
    }
}
