/*
 * Calls a SOAP operation through Axis, using a fixed operation QName. It passes
 * "saveAdapterObject" and an argument array: the payload's "mapWebserviceData" entry serialized to
 * XStream XML, then true and false. The call's response is not used; the transformer returns the
 * payload's "BokeDeeData" entry instead. A payload that is not a Map is passed on as the unchanged
 * message.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class AxisInvokeMapWebserviceTransformer extends AbstractMessageTransformer {

	protected transient Log logger = LogFactory.getLog(getClass());
	private String sWsdlUrl;

	@Override
	public Object transformMessage(MuleMessage message, String arg1) throws TransformerException {
		if (!(message.getPayload() instanceof Map)) {
			return message;
		}

		Map map = (Map) message.getPayload();

		Service service = new Service();
		try {
			Call openCall = (Call) service.createCall();
			openCall.setTargetEndpointAddress(sWsdlUrl);
			openCall.setUseSOAPAction(true);
			openCall.setSOAPActionURI("");
			openCall.setOperationName(new QName("http://webservice.mid.myerp.vellelia.com",
					"unsafeInvokeService"));
			String saveMessage = ObjectEncodingHelper.toXStream((Serializable) map.get("mapWebserviceData"));
			Object[] obj = new Object[] { saveMessage, true, false };
			openCall.invoke(new Object[] { "saveAdapterObject", obj });
		} catch (ServiceException e) {
			// Both Axis failure types are logged and rethrown as a TransformerException, so the
			// flow stops instead of returning "BokeDeeData".
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			throw new TransformerException(this, e);
		} catch (RemoteException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			throw new TransformerException(this, e);
		}
		return map.get("BokeDeeData");
	}

	public String getSWsdlUrl() {
		return sWsdlUrl;
	}

	public void setSWsdlUrl(String wsdlUrl) {
		sWsdlUrl = wsdlUrl;
	}

}
