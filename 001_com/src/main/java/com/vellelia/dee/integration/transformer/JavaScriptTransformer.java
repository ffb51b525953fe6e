/*
 * Runs a JavaScript snippet taken from properties through a javax.script engine and returns
 * whatever the script evaluates to. The public execute builds the variables the script can see,
 * and the private execute wraps them in bindings for that single evaluation.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.DBoperator;
import com.vellelia.dee.integration.transformer.extobject.DeeLogger;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

public class JavaScriptTransformer implements DeeTransformer {

    /**
     * One engine serves each transformer instance, found by the short name "js"; each evaluation
     * receives fresh bindings built from its own variables.
     */
    private ScriptEngine scriptEngine = new ScriptEngineManager().getEngineByName("js");

    private Log log = LogFactory.getLog(getClass());

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
        String script = (String) properties.get("script");
        // 校验
        Assert.notNull(script, "script must not be null!");

        DataSource dataSource = (DataSource) properties.get("dataSource");

        Map<String, Object> scriptVariables = new HashMap<String, Object>();
        // message, payload and headers are bound only when a message is present, and dbop
        // additionally needs a dataSource in properties, so scripts cannot rely on these names
        // existing.
        if (message != null) {
            scriptVariables.put("message", message);
            scriptVariables.put("payload", message.getPayload());
            scriptVariables.put("headers", message.getHeaders());
            if (dataSource != null) {
                scriptVariables.put("dbop", new DBoperator(dataSource));
            }
        }

        // 日志
        scriptVariables.put("deeLogger", new DeeLogger(log, (String) properties.get("transformerName")));

        return execute(script, scriptVariables);
    }

    private Object execute(String script, Map<String, Object> variables) throws Exception {
        Bindings bindings = new SimpleBindings(variables);
        return scriptEngine.eval(script, bindings);
    }

}
