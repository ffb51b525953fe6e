/*
 * Works like the plain JavaScript message transformer, but also exposes a `DBoperator` built on
 * the configured DataSource as `dbop` and a `ScriptUtils` instance as `utils`. The script runs for
 * its side effects only; the same MuleMessage is returned after it finishes. A new `DBoperator`
 * and `ScriptUtils` are created on every call, so no database helper state carries over between
 * messages.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.dee.jsutil.script.JsDebugableRunner;
import com.vellelia.dee.jsutil.util.script.Engine;
import com.vellelia.dee.mule.jdbc.DBoperator;
import com.vellelia.dee.mule.util.ScriptUtils;

import javax.sql.DataSource;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

public class MessageJsScriptWithDSTransformer extends AbstractMessageTransformer {


    private String script;
	private DataSource ds;
	private Boolean debug=false;

    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
    	final String transformerName = name;
    	final MuleMessage muleMessage = message;
    	// The DataSource is read at call time, so `setDs` must have run before the first message.
    	final DBoperator dboperator = new DBoperator(ds);
    	final ScriptUtils utils = new ScriptUtils();
    	
		// A value of "false" for `bokedee-js-debug` always disables the debugger; any other value
		// leaves the decision to the `debug` field.
		String isDebug = System.getProperty("bokedee-js-debug");
		if ("false".equalsIgnoreCase(isDebug)) {
			JsDebugableRunner.initDebugger(false);
		} else {
			JsDebugableRunner.initDebugger(debug);
		}
    	
    	
        try {
			JsDebugableRunner.run(new JsDebugableRunner.IFunction() {

				@Override
				public Object run(Engine engine) throws Exception {
					engine.addObject("message", muleMessage);
					engine.addObject("dbop", dboperator);
					engine.addObject("utils", utils);
					engine.evaluateString(transformerName, script);
					return null;
				}
				
			}, debug, transformerName);
			// Returns the message the script received, whatever the script returned.
			return muleMessage;
		} catch (Exception e) {
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
		}
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script){
    	this.script = script;
    }


	public Boolean getDebug() {
		return debug;
	}

	public void setDebug(Boolean debug) {
		this.debug = debug;
	}

	public DataSource getDs() {
		return ds;
	}

	public void setDs(DataSource ds) {
		this.ds = ds;
	}
}
