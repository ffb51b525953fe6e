/*
 * Starts the Spring context by scanning the com.vellelia.dee packages for components and servlet
 * components, turning on scheduling and auto-configuration, and binding DeeProperties. Once the
 * properties are injected, afterPropertiesSet copies each entry that has a non-empty value into a
 * JVM system property, so that later System.getProperty calls can read it.
 */
package com.vellelia.dee.integration;

import com.vellelia.dee.integration.config.DeeProperties;

import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@ServletComponentScan("com.vellelia.dee")
@ComponentScan(basePackages={"com.vellelia.dee"})
@Configuration
@EnableScheduling
@EnableConfigurationProperties(DeeProperties.class)
@EnableAutoConfiguration
public class DeeAutoConfiguration implements InitializingBean {


    // Supplies the key/value map that afterPropertiesSet copies into system properties.
    @Autowired
    DeeProperties deeProperties;

    @Override
    public void afterPropertiesSet() throws Exception {

        Map<String, String> properties = this.deeProperties.getProperties();
        // A null or empty map leaves the system properties unchanged.
        if(properties == null || properties.size() == 0){
            return;
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if(entry.getValue() !=  null && !"".equals(entry.getValue())) {

                // 同步相关配置以大写键名写入系统属性
                if("sync_type".equals(entry.getKey()) || "config_server".equals(entry.getKey()) || "running_client".equals(entry.getKey()) || "config_server_path".equals(entry.getKey())) {
                    // Sync keys are upper-cased, e.g. sync_type becomes SYNC_TYPE.
                    System.setProperty(entry.getKey().toUpperCase(), entry.getValue());
                }
                else if ("bokedee_workspace_config-root".equals(entry.getKey()) || "bokedee_common_config-logroot".equals(entry.getKey())) {
                    // Underscores become dots, e.g. bokedee_workspace_config-root becomes
                    // bokedee.workspace.config-root, the name IntegrationRuntimeInit.run reads.
                    System.setProperty(entry.getKey().replaceAll("_", "."), entry.getValue());
                }  else {
                    // Any other key is copied under its own name; an existing system property with
                    // that name is overwritten.
                    System.setProperty(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
