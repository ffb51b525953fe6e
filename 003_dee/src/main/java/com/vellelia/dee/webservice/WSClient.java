/*
 * Makes a SOAP call described by a BokeDeeRequest's parameter map. The constructor copies the WSDL
 * URL, method name, argument list, timeouts and optional credentials; sendRequest creates the
 * service port, configures its request context, then calls the named port method by reflection and
 * returns its result as a String.
 */
package com.vellelia.dee.webservice;

import com.vellelia.dee.BDClient;
import com.vellelia.dee.BokeDeeRequest;
import com.vellelia.dee.service.BokeDeeServiceWS;
import com.vellelia.dee.service.BokeDeeServiceWSService;

import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;

public class WSClient implements BDClient {

	private URL wsdlLocation;
	private String method;
	private List parameter;
	private int readTimeout;
	private int connectTimeout;
	private String username;
	private String password;

	/**
	 * Holds the current thread's credentials so the process-wide default Authenticator gives each
	 * thread only its own.
	 */
	private static final ThreadLocal<PasswordAuthentication> CREDENTIALS = new ThreadLocal<PasswordAuthentication>();
	private static final Authenticator AUTHENTICATOR = new Authenticator() {
		protected PasswordAuthentication getPasswordAuthentication() {
			return CREDENTIALS.get();
		}
	};

	public WSClient(BokeDeeRequest bdr) {
		Map map = bdr.getParameterMap();
		this.readTimeout=bdr.getReadTimeOut();
		this.connectTimeout=bdr.getConnectTimeOut();
		this.wsdlLocation = (URL) map.get("wsdlLocation");
		this.method = (String) map.get("method");
		this.parameter = (List) map.get("parameter");

		this.username=(String)map.get("username");
		this.password=(String)map.get("password");
	}

	public String sendRequest() {
		try {
			if(this.username!=null && this.password!=null){
				CREDENTIALS.set(new PasswordAuthentication(username, password.toCharArray()));
				Authenticator.setDefault(AUTHENTICATOR);
			} else {
				// With no credentials, this clears any earlier default so it is not used when the
				// WSDL is fetched.
				Authenticator.setDefault(null);
			}
			BokeDeeServiceWSService bw = new BokeDeeServiceWSService(this.wsdlLocation);
			BokeDeeServiceWS bds = bw.getDeeSpServiceWrapped();
			BindingProvider bp = (BindingProvider) bds;  
			Map<String, Object> requestContext = bp.getRequestContext();
			// Timeouts go under two key sets, each read by a different JAX-WS runtime.
			requestContext.put("com.sun.xml.ws.request.timeout", this.readTimeout);
			requestContext.put("com.sun.xml.ws.connect.timeout", this.connectTimeout);
			requestContext.put("javax.xml.ws.client.receiveTimeout", this.readTimeout);
			requestContext.put("javax.xml.ws.client.connectionTimeout", this.connectTimeout);
			requestContext.put(BindingProvider.USERNAME_PROPERTY, this.username);
			requestContext.put(BindingProvider.PASSWORD_PROPERTY, this.password);
			
			// look up the port method by name and invoke it with the given parameters
			Method invokeMethod = null;
			Method[] methods = bds.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				// The first public method with a matching name is used, so overloads are not told
				// apart by parameter types.
				if (this.method.equals(methods[i].getName())) {
					invokeMethod = methods[i];
					break;
				}
			}
			if (invokeMethod == null) {
				throw new RuntimeException(new StringBuilder("方法[").append(this.method).append("]不存在!").toString());
			}

			// A null parameter list or a non-String result throws here, and the catch wraps it in
			// a RuntimeException.
			return (String) invokeMethod.invoke(bds, parameter.toArray());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// This runs on success and on failure, so a pooled thread does not keep credentials
			// for a later call.
			CREDENTIALS.remove();
		}
	}
}
