/*
 * Runs a Groovy script supplied as text in the transformer config. Compiled classes are cached in
 * the static scriptClassMap, keyed by the full script text, so all instances share them. Each call
 * makes a fresh object and binds message, payload, headers and deeLogger, plus dbop when a
 * dataSource is configured.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.DBoperator;
import com.vellelia.dee.integration.transformer.extobject.DeeLogger;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;
import groovy.lang.Script;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class GroovyTransformer implements DeeTransformer {
    public static final Map<String, Class<?>> scriptClassMap = new ConcurrentHashMap<>();

    private Log log = LogFactory.getLog(getClass());

    @Override
    public Object execute(MessageProxy message, Map<String, Object> transformerConfig) throws Throwable {
        String script = (String) transformerConfig.get("script");
        Assert.notNull(script, "script must not be null!");

        DataSource dataSource = (DataSource) transformerConfig.get("dataSource");

        // With a null message no variables are bound at all, not even deeLogger.
        Map<String, Object> scriptVariables = new HashMap<>();
        if (message != null) {
            scriptVariables.put("message", message);
            scriptVariables.put("payload", message.getPayload());
            scriptVariables.put("headers", message.getHeaders());
            if (dataSource != null)
                scriptVariables.put("dbop", new DBoperator(dataSource));
            scriptVariables.put("deeLogger", new DeeLogger(log, (String) transformerConfig.get("transformerName")));

        }

        return execute(getScriptClass(script), scriptVariables);
    }

    private Class<?> getScriptClass(String script) {
        if (scriptClassMap.get(script) == null)
            synchronized (this) {
                // The map is checked again after taking this instance's lock, so callers waiting
                // on the same lock reuse the class compiled by the first; each new script gets its
                // own GroovyClassLoader under Spring's default class loader.
                if (scriptClassMap.get(script) == null) {
                    GroovyClassLoader groovyClassLoader = AccessController.doPrivileged((PrivilegedAction<GroovyClassLoader>) () -> new GroovyClassLoader(ClassUtils.getDefaultClassLoader()));
                    scriptClassMap.put(script, groovyClassLoader.parseClass(script));
                }
            }

        return scriptClassMap.get(script);
    }

    private Object execute(Class<?> scriptClass, Map<String, Object> variables) throws Exception {
        // A Script receives the variables as its binding, and the result of its run() is returned;
        // any other compiled class is returned as the new instance itself.
        GroovyObject goo = (GroovyObject) scriptClass.newInstance();

        if (goo instanceof Script) {
            ((Script) goo).setBinding(new Binding(variables));
            return ((Script) goo).run();
        } else {
            return goo;
        }
    }
}
