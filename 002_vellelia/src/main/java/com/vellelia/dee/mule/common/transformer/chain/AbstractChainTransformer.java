/*
 * Wraps an incoming payload in a ChainResult unless it already is one, hands it with the Mule
 * context to the subclass's doChain, and returns that same ChainResult so the next chain
 * transformer receives it. Any exception from doChain is rethrown as a TransformerException naming
 * this transformer.
 */
package com.vellelia.dee.mule.common.transformer.chain;

import org.mule.api.MuleContext;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;

/**
 * 串连消息类型的Transformer<br>
 * 已有结果，执行相关内容，
 * 
 *
 */
public abstract class AbstractChainTransformer extends AbstractTransformer{

	protected Object doTransform(Object msg, String encoding) throws TransformerException{
		ChainResult cr = null;
		if(msg instanceof ChainResult){
			cr = (ChainResult)msg;
		}else{
			cr = new ChainResult(msg);
		}
		try{
			doChain(cr, muleContext);
		}catch(Exception e){
			throw new TransformerException(MessageFactory.createStaticMessage("Error to exctute Transformer ["+name+"]"), e);
		}
		
		return cr;
	}

	protected abstract void doChain(ChainResult cr, MuleContext context) throws Exception;

}
