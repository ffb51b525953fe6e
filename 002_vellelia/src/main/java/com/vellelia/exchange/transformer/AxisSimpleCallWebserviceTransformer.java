/*
 * Invokes a configured SOAP operation through Axis, passing the elements of an Object[] payload as
 * input parameters and declaring a string return. Parameter names and XML types come from
 * methodParameters, mapped through xmlType. ProgramLanguage chooses the authentication style.
 * "java" uses basic credentials from soapParameters. The other style sets a SOAPAction URI and
 * adds a SOAP header built from soapParameters. transformMessage is the Mule entry point and turns
 * failures into TransformerException. callWebservice repeats the same setup for direct callers.
 * sWsdlUrl, namespace, methodName and methodParameters must be set before either method is used.
 */
package com.vellelia.exchange.transformer;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisProperties;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class AxisSimpleCallWebserviceTransformer extends AbstractMessageTransformer {
	// 用户自定义参数
	private String ProgramLanguage = "java";// 程序语言

	private String proxyHost;// 代理主机IP

	private String proxyPort;// 代理主机端口

	/**
	 * In the java branch only the "userName" and "passWord" entries are read; in the other branch
	 * every entry becomes a child element of the SOAP header.
	 */
	private Map<String, String> soapParameters;// 认证信息PARAMETER

	private String sWsdlUrl;// webservices的url

	private String namespace;// 命名空间

	private String methodName;// 服务方法名称

	/**
	 * Parameters are declared in this map's iteration order, and the payload array is matched to
	 * them by position. Example: a LinkedHashMap {"a":"string","b":"int"} expects a payload like
	 * {"x", 1}.
	 */
	private Map<String, String> methodParameters;// Key：参数名，VALUE：参数类型

	/**
	 * Local name of the SOAP header element built in the non-java branch.
	 */
	private String netClassName;

	protected transient Log logger = LogFactory.getLog(getClass());

	@SuppressWarnings("deprecation")
	@Override
	public Object transformMessage(MuleMessage message, String arg1) throws TransformerException {
		// Only an Object[] payload is sent as call arguments; any other payload returns the
		// message untouched.
		if (!(message.getPayload() instanceof Object[])) {
			return message;
		} else {
			Object[] obj = (Object[]) message.getPayload();
			Service service = new Service();
			Object ret = null;
			try {
				try {
					// The proxy is set on the static AxisProperties only when both host and port
					// are non-empty. It is not cleared here, so it stays in effect for later calls
					// in the same process.
					if (proxyHost != null && !"".equals(proxyHost) && proxyPort != null && !"".equals(proxyPort)) {
						AxisProperties.setProperty("http.proxyHost", proxyHost);
						AxisProperties.setProperty("http.proxyPort", proxyPort);
					}

					Call call = (Call) service.createCall();
					call.setTargetEndpointAddress(new URL(sWsdlUrl));
					// 2.事先准备好调用哪个方法，也就是说，服务名称
					call.setOperationName(new QName(namespace, methodName));
					// 3.设置调用的方法里面需要的参数 "IN" 即为输入
					Set<String> paramKeys = methodParameters.keySet();
					for (String key : paramKeys) {
						call.addParameter(new QName(namespace, key),
								xmlType(methodParameters.get(key)), ParameterMode.IN);
					}

					// 4.设置方法返回类型
					call.setReturnType(XMLType.XSD_STRING);
					call.setUseSOAPAction(true);

					// The language check ignores case here, but is exact in callWebservice.
					if ("java".equals(ProgramLanguage.toLowerCase())) {
						// ****用户认证****
						if (soapParameters != null && !soapParameters.isEmpty()) {
							// If either credential is the literal "example", no credentials are
							// set, and the call goes out without them.
							if ("example".equals(soapParameters.get("userName"))
									|| "example".equals(soapParameters.get("passWord"))) {
								// 说明是有错误的
							} else {
								call.setUsername(soapParameters.get("userName"));
								call.setPassword(soapParameters.get("passWord"));
								// ****用户认证***
							}
						}
					} else {
						// ****用户认证****
						call.setSOAPActionURI(namespace + "" + methodName);
						// The SOAPAction set just above joins namespace and method name with
						// nothing between them: "urn:svc/" and "Add" give "urn:svc/Add". The
						// header is added only when soapParameters has entries. It is named
						// netClassName in namespace.
						if (soapParameters != null && !soapParameters.isEmpty()) {
							SOAPHeaderElement soapHeaderElement = new SOAPHeaderElement(
									namespace, netClassName);

							soapHeaderElement.setNamespaceURI(namespace);
							Set<String> soapKeys = soapParameters.keySet();
							for (String key : soapKeys) {
								soapHeaderElement.addChildElement(key).setValue(
										soapParameters.get(key));
							}

							call.addHeader(soapHeaderElement);
						}
					}

					ret = call.invoke(obj);
					
					return ret;
				} catch (IOException e) {
					// An IOException, including a MalformedURLException from new URL, is rethrown
					// unchanged. ServiceException and SOAPException are replaced by plain
					// Exceptions that name the method or class. The outer catch wraps all of these
					// in a TransformerException.
					e.printStackTrace();
					logger.error(e.getMessage(), e);
					throw e;
				} catch (ServiceException e) {
					logger.error(e.getMessage(), e);
					throw new Exception("webservices调用失败，方法名称为：" + methodName);
				} catch (SOAPException e) {
					logger.error(e.getMessage(), e);
					throw new Exception(".net语言编写的webservices调用失败，方法的类名称为："
							+ netClassName);
				}
			} catch (Throwable e) {
				throw new TransformerException(this, e);
			}
		}
	}

	@SuppressWarnings("deprecation")
		public Object callWebservice(Object[] obj){
			Service service = new Service();
			Object ret = null;
			try {
				try {
					if (proxyHost != null && !"".equals(proxyHost) && proxyPort != null && !"".equals(proxyPort)) {
						AxisProperties.setProperty("http.proxyHost", proxyHost);
						AxisProperties.setProperty("http.proxyPort", proxyPort);
					}

					Call call = (Call) service.createCall();
					call.setTargetEndpointAddress(new URL(sWsdlUrl));
					// 2.事先准备好调用哪个方法，也就是说，服务名称
					call.setOperationName(new QName(namespace, methodName));
					// 3.设置调用的方法里面需要的参数 "IN" 即为输入
					Set<String> paramKeys = methodParameters.keySet();
					for (String key : paramKeys) {
						call.addParameter(new QName(namespace, key),
								xmlType(methodParameters.get(key)), ParameterMode.IN);
					}

					// 4.设置方法返回类型
					call.setReturnType(XMLType.XSD_STRING);
					call.setUseSOAPAction(true);

					if ("java".equals(ProgramLanguage)) {
						// ****用户认证****
						if (soapParameters != null && !soapParameters.isEmpty()) {
								call.setUsername(soapParameters.get("userName"));
								call.setPassword(soapParameters.get("passWord"));
								// ****用户认证***
						}
					} else if (".net".equals(ProgramLanguage)) {
						// ****用户认证****
						call.setSOAPActionURI(namespace + "" + methodName);
						if (soapParameters != null && !soapParameters.isEmpty()) {
							SOAPHeaderElement soapHeaderElement = new SOAPHeaderElement(
									namespace, netClassName);

							soapHeaderElement.setNamespaceURI(namespace);
							Set<String> soapKeys = soapParameters.keySet();
							for (String key : soapKeys) {
								soapHeaderElement.addChildElement(key).setValue(
										soapParameters.get(key));
							}

							call.addHeader(soapHeaderElement);
						}
					}

					ret = call.invoke(obj);
					
					return ret;
				} catch (IOException e) {
					e.printStackTrace();
					logger.error(e.getMessage(), e);
				} catch (ServiceException e) {
					e.printStackTrace();
					logger.error(e.getMessage(), e);
				} catch (SOAPException e) {
					e.printStackTrace();
					logger.error(e.getMessage(), e);
				}
			} catch (Throwable e) {
				return ret;
			}
			return ret;
			
		}
	/**
	 * Maps a type name, ignoring case, to an XSD QName: "Int" gives xsd:int and "DateTime" gives
	 * xsd:dateTime. A name outside string, int, boolean, datetime and double yields null. typeName
	 * must not be null, because toLowerCase is called on it.
	 */
	private QName xmlType(String typeName) {
		if ("string".equals(typeName.toLowerCase())) {
			return XMLType.XSD_STRING;
		} else if ("int".equals(typeName.toLowerCase())) {
			return XMLType.XSD_INT;
		} else if ("boolean".equals(typeName.toLowerCase())) {
			return XMLType.XSD_BOOLEAN;
		} else if ("datetime".equals(typeName.toLowerCase())) {
			return XMLType.XSD_DATETIME;
		} else if ("double".equals(typeName.toLowerCase())) {
			return XMLType.XSD_DOUBLE;
		}
		return null;
	}

	public String getProgramLanguage() {
		return ProgramLanguage;
	}

	public void setProgramLanguage(String programLanguage) {
		ProgramLanguage = programLanguage;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public Map<String, String> getSoapParameters() {
		return soapParameters;
	}

	public void setSoapParameters(Map<String, String> soapParameters) {
		this.soapParameters = soapParameters;
	}

	public String getsWsdlUrl() {
		return sWsdlUrl;
	}

	public void setsWsdlUrl(String sWsdlUrl) {
		this.sWsdlUrl = sWsdlUrl;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Map<String, String> getMethodParameters() {
		return methodParameters;
	}

	public void setMethodParameters(Map<String, String> methodParameters) {
		this.methodParameters = methodParameters;
	}

	public String getNetClassName() {
		return netClassName;
	}

	public void setNetClassName(String netClassName) {
		this.netClassName = netClassName;
	}

}
