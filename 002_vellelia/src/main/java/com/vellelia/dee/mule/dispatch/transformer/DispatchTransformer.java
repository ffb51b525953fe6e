package com.vellelia.dee.mule.dispatch.transformer;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.module.client.MuleClient;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

/**
 * 分发模块，用于数据提交
 */
@SuppressWarnings({"rawtypes"})
public class DispatchTransformer extends AbstractMessageTransformer {

	private String dispatchUrl = "#[map-payload:dispatchUrl?]";
	private String orderType = "#[map-payload:orderType?]";
	// Maps an order type to a list of target strings in call's format. It is read only when
	// dispatchUrl resolves to null.
	private Map<String, List> dispatchUrls = new HashMap<String, List>();
	// Milliseconds, applied as both the connect timeout and the socket timeout of the HTTP client.
	private Integer timeOut = 60000;

	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {
		Object payload = message.getPayload();

		String sdispatchUrl = null;
		String sorderType = null;
		if (dispatchUrl.startsWith("#[")) {
			sdispatchUrl = (String) muleContext.getExpressionManager().evaluate(dispatchUrl, message);
		} else {
			sdispatchUrl = dispatchUrl;
		}

		if (orderType.startsWith("#[")) {
			sorderType = (String) muleContext.getExpressionManager().evaluate(orderType, message);
		} else {
			sorderType = orderType;
		}

		// 根据执行目标将定单分类，对于有dispatchUrls执行目标列表的先把它放入流的Properties属性集，后面全局dispatchUrls处理
		if (sdispatchUrl != null) {
			message.setProperty("dee_dispatch_url", sdispatchUrl);
		}
		if (sorderType != null) {
			message.setProperty("dee_dispatch_order_type", sorderType);
		}

		if (sdispatchUrl != null) {
			if (sdispatchUrl.indexOf("http://") != -1) {
				HttpClient hc = new HttpClient();
				hc.getHttpConnectionManager().getParams().setConnectionTimeout(timeOut);
				hc.getHttpConnectionManager().getParams().setSoTimeout(timeOut);
				PostMethod post = new UTF8PostMethod(sdispatchUrl);
				// The payload must be Serializable, otherwise this cast throws ClassCastException.
				post.setRequestBody(ObjectEncodingHelper.toXStream((Serializable) payload));
				try {
					int status = hc.executeMethod(post);
					// Only status 200 counts as success. Any other status throws with the response
					// body as its text, and the finally block still releases the connection.
					if (status == 200) {
						message.setPayload(post.getResponseBodyAsString());
					} else {
						throw new RuntimeException(post.getResponseBodyAsString());
					}

				} catch (HttpException e) {
					throw new RuntimeException("暂时不支持的分发形式！", e);
				} catch (IOException e) {
					throw new RuntimeException("暂时不支持的分发形式！", e);
				} finally {
					post.releaseConnection();
				}
			} else {
				call(sdispatchUrl, message);
			}
		} else {
			if (dispatchUrls.isEmpty()) {
				throw new RuntimeException("暂时不支持的分发地址！" + sdispatchUrl);
			}
			if (!dispatchUrls.isEmpty()) {

				List disUrls = dispatchUrls.get(message.getProperty("dee_dispatch_order_type"));
				// If the order type has no entry, no target is called and the message is returned
				// unchanged.
				if (disUrls != null) {
					for (int i = 0; i < disUrls.size(); i++) {
						call((String) disUrls.get(i), message);
					}
				}
			}

		}
		return message;
	}

	private MuleMessage call(String url, MuleMessage message) {
		MuleMessage mmReturn = null;
		try {
			String[] sdptUrl = url.split(",");
			String connectorName = null;
			String dispUrl = null;
			if (sdptUrl.length == 2) {
				connectorName = sdptUrl[0];
				dispUrl = sdptUrl[1];
			} else {
				dispUrl = sdptUrl[0];
			}
			MuleClient mc = new MuleClient(muleContext);
			// 这里需要生成新的消息对象进行传递
			MuleMessage mm = new DefaultMuleMessage(message);
			mmReturn = mc.send(dispUrl, mm);
			if (mmReturn == null) {
				// A null reply is replaced by a NullPayload message, so the original message ends
				// up with a NullPayload payload.
				mmReturn = new DefaultMuleMessage(NullPayload.getInstance(), muleContext);
			}

			if (null != mmReturn.getExceptionPayload()) {
				throw new RuntimeException(mmReturn.getExceptionPayload().getException());
			}

			message.setPayload(mmReturn.getPayload());
			return mmReturn;
		} catch (Exception e) {
			// Every failure here, including an exception payload returned by the target, reaches
			// the caller wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public static class UTF8PostMethod extends PostMethod {

		public UTF8PostMethod(String url) {
			super(url);
		}

		/**
		 * Fixes the request charset at UTF-8, so the string body is encoded as UTF-8.
		 */
		@SuppressWarnings("unchecked")
		public String getRequestCharSet() {
			return "UTF-8";
		}
	}

	public Map<String, List> getDispatchUrls() {
		return dispatchUrls;
	}

	public void setDispatchUrls(Map<String, List> dispatchUrls) {
		this.dispatchUrls = dispatchUrls;
	}

	public String getDispatchUrl() {
		return dispatchUrl;
	}

	public void setDispatchUrl(String dispatchUrl) {
		this.dispatchUrl = dispatchUrl;
	}

	public Integer getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(Integer timeOut) {
		this.timeOut = timeOut;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

}
