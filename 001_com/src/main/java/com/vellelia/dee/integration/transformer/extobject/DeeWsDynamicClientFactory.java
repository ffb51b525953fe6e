package com.vellelia.dee.integration.transformer.extobject;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.cxf.Bus;
import org.apache.cxf.common.jaxb.JAXBUtils;
import org.apache.cxf.common.util.ReflectionInvokationHandler;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;

/**
 * A dynamic web-service client factory that keeps the JAXB model of the last WSDL it bound, so
 * callers can find the generated class of a message part. Binding files resolve beside this class
 * (simple-binding.xjb).
 */
public class DeeWsDynamicClientFactory extends JaxWsDynamicClientFactory {

	private JAXBUtils.S2JJAXBModel intermediateModel;

	public DeeWsDynamicClientFactory(Bus bus) {
		super(bus);
	}

	public JAXBUtils.S2JJAXBModel getIntermediateModel() {
		return intermediateModel;
	}

	@Override
	protected JAXBUtils.SchemaCompiler createSchemaCompiler() {
		JAXBUtils.SchemaCompiler compiler = super.createSchemaCompiler();
		Object target = ((ReflectionInvokationHandler) Proxy.getInvocationHandler(compiler)).getTarget();
		return (JAXBUtils.SchemaCompiler) Proxy.newProxyInstance(JAXBUtils.SchemaCompiler.class.getClassLoader(),
				new Class<?>[] { JAXBUtils.SchemaCompiler.class }, new ReflectionInvokationHandler(target) {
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
}
