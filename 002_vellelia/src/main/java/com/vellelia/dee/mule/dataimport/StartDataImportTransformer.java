/*
 * Starts an import chain. An optional OGNL expression picks the data out of the incoming object,
 * which is then either returned as is or wrapped in a new DataImportTransformerContext that later
 * steps, such as MessageBeanProcessTransformer, read.
 */
package com.vellelia.dee.mule.dataimport;

import ognl.Ognl;
import ognl.OgnlException;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;

public class StartDataImportTransformer extends AbstractTransformer {
	private String valueGainFrom;
	private boolean useContext = true;

	@Override
	protected Object doTransform(Object message, String encoding)
			throws TransformerException {
		Object realMsg = null;
		// Null means the whole message is the data.
		if(valueGainFrom != null) {
			try {
				realMsg = Ognl.getValue(valueGainFrom, message);
			} catch (OgnlException e) {
				throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
			}
		} else {
			realMsg = message;
		}
		
		// Defaults to true, and a new context is built for every message.
		if(useContext) {
			DataImportTransformerContext ditc = new DataImportTransformerContext();
			ditc.setData(realMsg);
			return ditc;
		} else {
			return realMsg;
		}
	}

	public String getValueGainFrom() {
		return valueGainFrom;
	}

	public void setValueGainFrom(String valueGainFrom) {
		this.valueGainFrom = valueGainFrom;
	}

	public boolean isUseContext() {
		return useContext;
	}

	public void setUseContext(boolean useContext) {
		this.useContext = useContext;
	}
}
