/*
 * Runs a configured JavaScript against the current Mule message through `JsDebugableRunner`,
 * exposing the message to the script as `message`. The script's result is discarded and the same
 * message object is returned, so a script affects the flow only by mutating that message. Before
 * each run the debugger is set up. The JVM property `bokedee-js-debug` set to "false" (in any
 * case) switches it off; otherwise the per-instance `debug` flag decides.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.dee.jsutil.script.JsDebugableRunner;
import com.vellelia.dee.jsutil.util.script.Engine;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

public class MessageJsScriptTransformer extends AbstractMessageTransformer {


    private String script;
	private Boolean debug = false;

    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {

    	final String transformerName = name;
		final MuleMessage muleMessage = message;

		String isDebug = System.getProperty("bokedee-js-debug");
		// The system property can only force debugging off. Any value other than "false",
		// including an absent property, defers to the configured flag.
		if ("false".equalsIgnoreCase(isDebug)) {
			JsDebugableRunner.initDebugger(false);
		} else {
			JsDebugableRunner.initDebugger(debug);
		}
        
        
        try {
			// The same `debug` flag is passed to the run call as well, independent of what
			// `initDebugger` was given above.
			JsDebugableRunner.run(new JsDebugableRunner.IFunction() {

				@Override
				public Object run(Engine engine) throws Exception {
					engine.addObject("message", muleMessage);
					engine.evaluateString(transformerName, script);
					return null;
				}
				
			}, debug, transformerName);
			// The script's return value is ignored; callers get back the message object the script
			// was handed.
			return muleMessage;
		} catch (Exception e) {
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
		}
    }
    
	/**
	 * Stand-alone demonstration: with the debugger on, it runs a script that puts `test` into a
	 * plain HashMap bound as `message`, then prints the map. If the script ran, the output is
	 * {test=test}.
	 */
	public static void main (String[] args) { //NOSONAR
		final Map map = new HashMap();
		JsDebugableRunner.initDebugger(true);
		try {
			JsDebugableRunner.run(new JsDebugableRunner.IFunction() {

				@Override
				public Object run(Engine engine) throws Exception {
					engine.addObject("message", map);
					String scr = "var map = message; map.put('test', \'test\');";
					engine.evaluateString("test", scr);
					return null;
				}
				
			}, true, "test");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(map);
	}
    
    

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }


    /**
     * Holds a single object reference through a getter and setter.
     */
    class ScriptMessageContext {
        private Object currentMessage;

        public Object getCurrentMessage() {
            return currentMessage;
        }

        public void setCurrentMessage(Object currentMessage) {
            this.currentMessage = currentMessage;
        }
    }

	public Boolean getDebug() {
		return debug;
	}

	public void setDebug(Boolean debug) {
		this.debug = debug;
	}
}
