/*
 * Runs a configured script through the himalaya script `Engine`, passing the payload wrapped in a
 * mutable holder bound as `currentMessageContext`. After the script runs, whatever the holder
 * contains becomes the result. A script can therefore replace the payload by calling
 * `setCurrentMessage`, or leave it as it was. Script failures are rethrown with the transformer's
 * name appended to the message.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.himalaya.util.script.Engine;
import com.vellelia.himalaya.util.script.EngineException;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;

public class MessageScriptTransformer extends AbstractTransformer {

    private String script;

    @Override
    protected Object doTransform(Object message, String encoding) throws TransformerException {
        // A fresh engine and holder are created for each call, so no script state carries over
        // between messages.
        Engine engine = new Engine();

        ScriptMessageContext smc = new ScriptMessageContext();
        smc.setCurrentMessage(message);

        engine.addObject("currentMessageContext", smc);

        try {
			engine.evaluateString(this.script);
		} catch (EngineException e) {
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage() + ".[TransformerName:" + this.getName() + "]"),e);
		}

        // The result is read back from the holder, so a script that sets it to null makes this
        // transformer return null.
        message = smc.getCurrentMessage();
        return message;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }


    /**
     * The mutable wrapper handed to the script; it is the only channel through which the script
     * returns a new payload.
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

}
