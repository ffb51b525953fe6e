package com.vellelia.dee.integration.transformer.extobject;

import com.vellelia.dee.integration.util.WebServiceUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.cxf.Bus;
import org.apache.cxf.common.jaxb.JAXBUtils;
import org.apache.cxf.common.util.ReflectionInvokationHandler;
import org.apache.cxf.endpoint.dynamic.DynamicClientFactory;

/**
 * CXF's dynamic client factory that keeps the JAXB model it binds the WSDL's schemas with, so
 * callers can find the generated class of an operation's input part, and compiles the generated
 * classes with the class path the SOAP inbound's classes are compiled with.
 */
public class DeeWsDynamicClientFactory extends DynamicClientFactory {

	private JAXBUtils.S2JJAXBModel intermediateModel;

	public DeeWsDynamicClientFactory(Bus bus) {
		super(bus);
	}

	/**
	 * The model of the last createClient call.
	 */
	public JAXBUtils.S2JJAXBModel getIntermediateModel() {
		return intermediateModel;
	}

	/**
	 * The compiler of the factory, wrapped with the same kind of handler (the factory unwraps it)
	 * so that the model bind() returns is kept.
	 */
	@Override
	protected JAXBUtils.SchemaCompiler createSchemaCompiler() {
		JAXBUtils.SchemaCompiler compiler = super.createSchemaCompiler();
		Object target = ((ReflectionInvokationHandler) Proxy.getInvocationHandler(compiler)).getTarget();
		return (JAXBUtils.SchemaCompiler) Proxy.newProxyInstance(JAXBUtils.SchemaCompiler.class.getClassLoader(),
				new Class<?>[] {JAXBUtils.SchemaCompiler.class}, new ReflectionInvokationHandler(target) {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						Object result = super.invoke(proxy, method, args);
						if ("bind".equals(method.getName())) {
							intermediateModel = (JAXBUtils.S2JJAXBModel) result;
						}
						return result;
					}
				});
	}

	/** javac's class path as the SOAP inbound's (from the program's jar: its classes and libraries unpacked). */
	@Override
	protected boolean compileJavaSrc(String classPath, List<File> srcList, String dest) {
		try {
			return super.compileJavaSrc(WebServiceUtils.getDeeIntegrationRuntime(Thread.currentThread().getContextClassLoader()), srcList, dest);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
