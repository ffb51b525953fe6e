/*
 * Sends a Mule message's payload to the Taobao open-platform API and replaces the payload with
 * part of each response. transformMessage hands the payload, or each element of a List payload, to
 * invokeTaobao. That method looks up the request class through findRequestClassName, fills its
 * setters from appParameters through invokeMethod, and executes it with a DefaultTaobaoClient.
 * Every configured string first passes through parseProp, so it may be a Mule expression evaluated
 * against the current message. The response getter named by returnMethod is then called by
 * reflection, and List results become maps that writeBackParam enriches.
 */
package com.vellelia.dee.mule.taobao.top.transformer;

import com.vellelia.exchange.transformer.BeanToMapTransformer;
import com.vellelia.himalaya.util.reflect.ReflectUtil;
import com.sun.istack.NotNull;
import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.TaobaoClient;
import com.taobao.api.TaobaoRequest;
import com.taobao.api.TaobaoResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

public class TaobaoTopTransformer extends AbstractMessageTransformer {

	@NotNull
	private String serverURL;

	@NotNull
	private String appkey;

	@NotNull
	private String appSecret;

	/**
	 * Response format handed to the client, resolved through parseProp on each call.
	 */
	private String format = "xml";
	
	/**
	 * When this resolves to a non-null value, the request is executed with it as the session
	 * argument.
	 */
	private String sessionKey;

	/**
	 * Keys are request property names, where underscores are allowed; values are literals or
	 * #[...] expressions resolved for each message.
	 */
	private Map appParameters = new HashMap();

	@NotNull
	private String taoBaoApi;
	
	/**
	 * Maps an API name to a request class name; filled from a resource on first use when null or
	 * empty, then reused by later calls.
	 */
	private Properties taoBaoApiMappingClass;

	/**
	 * Name of the response property to read: "body" becomes a call to getBody.
	 */
	private String returnMethod = "body";

	/**
	 * Key to literal or expression pairs copied into every converted result map.
	 */
	private Map writeBackParams = new HashMap();
	
	/**
	 * Sub codes for which an unsuccessful response is still returned instead of raising an error.
	 */
	private List<String> ignoreSubErrorCode = new ArrayList<String>();
	
	/**
	 * Handed to BeanToMapTransformer when List results are converted.
	 */
	private boolean isFilterNullFields = true;

	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		
		Object payload = message.getPayload();
		if (payload instanceof List) {
			// one Taobao call per payload element, results are collected together
			List results = new ArrayList();
			List payloadList = (List) payload;
			for(int i=0,size=payloadList.size(); i<size; i++){
				// Each element becomes the payload of a message built from the original, so
				// expressions in the configuration see that element.
				MuleMessage mm = new DefaultMuleMessage(payloadList.get(i),message,muleContext);
				TaobaoResponse tresp = invokeTaobao(mm);
				// Resolved again for each element; the first letter is upper-cased after "get",
				// and an empty name fails at substring(0, 1).
				String returnMethodName = (String) parseProp(returnMethod.trim(),message);
				Object value = ReflectUtil.callMethod(
						tresp,
						new StringBuilder("get")
								.append(returnMethodName.substring(0, 1).toUpperCase())
								.append(returnMethodName.substring(1)).toString(),
						new Object[0]);
				// List values are flattened into results as maps, other non-null values are added
				// as one entry, and null values add nothing.
				if (value instanceof List) {
					BeanToMapTransformer btmt = new BeanToMapTransformer();
					btmt.setFilterNullFields(isFilterNullFields);
					List<Map> transData = (List<Map>) btmt.transform(value);
					writeBackParam(transData, mm);
					results.addAll(transData);
				} else {
					if(value != null){
						results.add(value);
					}
				}
			}
			// The element list is kept on the message for later steps, even though the payload is
			// replaced below.
			message.setProperty("dee_taobao_top_params", payloadList);
			if(!results.isEmpty()){
				message.setPayload(results);
				return message;
			}
			// When no element produced any data, null is returned instead of the message.
			return null;
		}else{
			TaobaoResponse tresp = invokeTaobao(message);
			String returnMethodName = (String) parseProp(returnMethod.trim(),message);
			Object value = ReflectUtil.callMethod(
					tresp,
					new StringBuilder("get")
							.append(returnMethodName.substring(0, 1).toUpperCase())
							.append(returnMethodName.substring(1)).toString(),
					new Object[0]);
			// Set before the payload is replaced, so the property holds the original request
			// payload.
			message.setProperty("dee_taobao_top_params", message.getPayload());
			if (value instanceof List) {
				BeanToMapTransformer btmt = new BeanToMapTransformer();
				btmt.setFilterNullFields(isFilterNullFields);
				List<Map> transData = (List<Map>) btmt.transform(value);
				writeBackParam(transData, message);
				message.setPayload(transData);
			}
			if(value == null){
				// no data returned: null tells the caller to skip further processing
				return null;
			}
			// A List value keeps the converted maps set above as the payload.
			if (!(value instanceof List)) {
				message.setPayload(value);
			}
		}
		return message;
	}

	/**
	 * For each result map, every value is evaluated again against mm; with
	 * {"shop":"#[header:id]"}, three maps each get "shop" set to that header value.
	 */
	private void writeBackParam(List<Map> transData, MuleMessage mm) {
		if (writeBackParams.isEmpty())
			return;
		for (Map data : transData) {
			Iterator it = writeBackParams.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Object writeBackValue = parseProp((String) writeBackParams.get(key), mm);
				data.put(key, writeBackValue);
			}
		}
	}
	
	private TaobaoResponse invokeTaobao(MuleMessage message) throws TransformerException{
		try {
			// An API name with no entry in the mapping gives null, which is reported as an
			// unsupported API.
			String mappingClassName = findRequestClassName(((String) parseProp(
					taoBaoApi, message)).trim());
			if (mappingClassName == null) {
				throw new TransformerException(
						MessageFactory.createStaticMessage(
								"\u63a5\u53e3\u5e73\u53f0\u76ee\u524d\u4e0d\u652f\u6301\u8c03\u7528\u6dd8\u5b9d\u63a5\u53e3["
										+ parseProp(taoBaoApi, message) + "]"));
			}

			// A new client is built on every call from values resolved against this message.
			TaobaoClient client = new DefaultTaobaoClient(
					((String) parseProp(serverURL,message)).trim(),
					((String) parseProp(appkey,message)).trim(),
					((String) parseProp(appSecret,message)).trim(),
					((String) parseProp(format,message)).trim());

			Class clazz = Class.forName(mappingClassName.trim());
			// The mapped class must have a no-argument constructor reachable through newInstance.
			TaobaoRequest tr = (TaobaoRequest) clazz.newInstance();

			if (!appParameters.isEmpty()) {
				Iterator it = appParameters.keySet().iterator();
				while (it.hasNext()) {
					String paramName = (String) it.next();
					invokeMethod(tr, paramName.trim(),
							parseProp((String) appParameters.get(paramName),message));
				}
			}

			TaobaoResponse tresp = null;
			// Null when sessionKey is unset, because parseProp returns null unchanged.
			if (parseProp(sessionKey,message) != null)
				tresp = client.execute(tr,(String)parseProp(sessionKey.trim(),message));
			else
				tresp = client.execute(tr);
				
			// A failed response is returned only when its sub code is in ignoreSubErrorCode;
			// otherwise the error is raised.
			if (!tresp.isSuccess()  && !this.ignoreSubErrorCode.contains(tresp.getSubCode())) {
				throw new TransformerException(
						MessageFactory.createStaticMessage("" +
								"Access taobao system error code is " + tresp.getErrorCode() + ":"+ tresp.getMsg() + "\n" + 
								"Access taobao business error code is" + tresp.getSubCode() + ":" + tresp.getSubMsg()
						));
			}
			return  tresp;
		} catch (Exception e) {
			throw new TransformerException(
					MessageFactory.createStaticMessage(e.getMessage()));
		}
	}

	/**
	 * Finds a setter by comparing names without case after removing underscores: "num_iid" matches
	 * setNumIid. Long parameters get Long.valueOf(String.valueOf(value)), other types receive the
	 * value as-is. Only the first match is called, and a name with no setter is passed over
	 * without notice.
	 */
	private void invokeMethod(TaobaoRequest tr, String propertyName,
			Object value) {
		Method[] methods = tr.getClass().getMethods();
		String paramn = propertyName;
		if (propertyName.indexOf("_") != -1)
			paramn = propertyName.replace("_", "");
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equalsIgnoreCase(new StringBuilder("set").append(paramn)
					.toString())) {
				if ("Long".equalsIgnoreCase(methods[i].getParameterTypes()[0].getSimpleName())) {
					ReflectUtil.callMethod(tr, methods[i].getName(),
							new Object[] { Long.valueOf(String.valueOf(value)) },
							new Class[] { Long.class });
				} else {
					ReflectUtil.callMethod(tr, methods[i].getName(),
							new Object[] { value });
				}
				break;
			}
		}
	}

	/**
	 * Only strings starting with "#[" are evaluated by the Mule expression manager; any other
	 * string is returned as-is.
	 */
	private Object parseProp(String prop, MuleMessage message) {
		if (prop != null && prop.startsWith("#[")) {
			return muleContext.getExpressionManager().evaluate(prop.trim(),
					message);
		}
		return prop;
	}

	/**
	 * The properties resource is read relative to this class's package; the result is null when
	 * the API name has no entry.
	 */
	private String findRequestClassName(String taoBaoApi)
			throws TransformerException {
		if (taoBaoApiMappingClass == null || taoBaoApiMappingClass.isEmpty()) {
			InputStream in = TaobaoTopTransformer.class
					.getResourceAsStream("taoBaoApiMappingClass.properties");
			taoBaoApiMappingClass = new Properties();
			try {
				taoBaoApiMappingClass.load(in);
				return  (String) taoBaoApiMappingClass.get(taoBaoApi.trim());
			} catch (IOException e) {
				throw new TransformerException(
						MessageFactory.createStaticMessage(
								"\u8bfb\u53d6taoBaoApiMappingClass\u6587\u4ef6\u5931\u8d25\uff1a"
										+ e.getMessage()));
			}
		}else{
			return  (String) taoBaoApiMappingClass.get(taoBaoApi.trim());
		}
	}

	/**
	 * The accessors below let the configuration set each field; the collection setters store the
	 * given object itself.
	 */
	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getTaoBaoApi() {
		return taoBaoApi;
	}

	public void setTaoBaoApi(String taoBaoApi) {
		this.taoBaoApi = taoBaoApi;
	}

	public String getReturnMethod() {
		return returnMethod;
	}

	public void setReturnMethod(String returnMethod) {
		this.returnMethod = returnMethod;
	}

	public boolean isFilterNullFields() {
		return isFilterNullFields;
	}

	public void setFilterNullFields(boolean isFilterNullFields) {
		this.isFilterNullFields = isFilterNullFields;
	}

	public Map getWriteBackParams() {
		return writeBackParams;
	}

	public void setWriteBackParams(Map writeBackParams) {
		this.writeBackParams = writeBackParams;
	}

	public Map getAppParameters() {
		return appParameters;
	}

	public void setAppParameters(Map appParameters) {
		this.appParameters = appParameters;
	}

	public List<String> getIgnoreSubErrorCode() {
		return ignoreSubErrorCode;
	}

	public void setIgnoreSubErrorCode(List<String> ignoreSubErrorCode) {
		this.ignoreSubErrorCode = ignoreSubErrorCode;
	}

}
