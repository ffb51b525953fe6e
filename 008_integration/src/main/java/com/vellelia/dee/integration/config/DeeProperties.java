package com.vellelia.dee.integration.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The program's settings, "dee.properties[key]=value" in application.properties or on the command
 * line (the brackets keep the underscores of the keys). DeeAutoConfiguration copies them into
 * system properties, where the runtime reads them.
 */
@ConfigurationProperties(prefix = "dee")
public class DeeProperties {

    private Map<String, String> properties = new LinkedHashMap<>();

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
