/*
 * Runs a Groovy script through Mule's `Scriptable` on each message, adding a `DBoperator` over the
 * configured DataSource as `dbop` and a `ScriptUtils` as `utils` to the standard bindings. Unlike
 * the JavaScript variants, it returns the script's own result as the transformation output. The
 * engine is built and initialised inside `setScript`, so the script must be set before the first
 * message arrives.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.dee.mule.jdbc.DBoperator;
import com.vellelia.dee.mule.util.ScriptUtils;

import javax.script.Bindings;
import javax.script.ScriptException;
import javax.sql.DataSource;

import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.TransformerException;
import org.mule.module.scripting.component.Scriptable;
import org.mule.transformer.AbstractMessageTransformer;

public class ScriptWithDSTransformer extends AbstractMessageTransformer {

	private Scriptable scriptEngine;
	private String script;
	private DataSource ds;

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		// The Mule context is attached on every call because the engine is created in the setter,
		// before a context is available.
		scriptEngine.setMuleContext(muleContext);
		Bindings bindings = scriptEngine.getScriptEngine().createBindings();
		// The bindings are populated from the message first, then `dbop` and `utils` are added, so
		// those two names take precedence over any standard binding of the same name.
		scriptEngine.populateBindings(bindings, message);
		bindings.put("dbop", new DBoperator(ds));
		bindings.put("utils", new ScriptUtils());
		try {
			// Whatever the script evaluates to becomes the payload; a script that ends in null
			// produces null.
			return scriptEngine.runScript(bindings);
		} catch (ScriptException e) {
			throw new TransformerException(this, e);
		}
	}

	public String getScript() {
		return script;
	}

	/**
	 * Each call replaces the engine with a newly compiled one. An initialisation failure
	 * propagates from here, during configuration, rather than at message time.
	 */
	public void setScript(String script) throws InitialisationException {
		scriptEngine = new Scriptable();
		scriptEngine.setScriptEngineName("groovy");
		scriptEngine.setScriptText(script);
		scriptEngine.initialise();
		this.script = script;
	}

	public DataSource getDs() {
		return ds;
	}

	public void setDs(DataSource ds) {
		this.ds = ds;
	}
}
