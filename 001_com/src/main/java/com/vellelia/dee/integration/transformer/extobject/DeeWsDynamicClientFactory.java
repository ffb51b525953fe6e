package com.vellelia.dee.integration.transformer.extobject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.apache.cxf.Bus;
import org.apache.cxf.common.jaxb.JAXBUtils;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;

/**
 * CXF's dynamic JAX-WS client factory that keeps the JAXB model it builds from the WSDL's schemas,
 * so that the callers can map a message part's QName to the class generated for it.
 */
public class DeeWsDynamicClientFactory extends JaxWsDynamicClientFactory {

    private volatile JAXBUtils.S2JJAXBModel intermediateModel;

    public DeeWsDynamicClientFactory(Bus bus) {
        super(bus);
    }

    /** The model of the last client created. */
    public JAXBUtils.S2JJAXBModel getIntermediateModel() {
        return intermediateModel;
    }

    @Override
    protected JAXBUtils.SchemaCompiler createSchemaCompiler() {
        JAXBUtils.SchemaCompiler compiler = super.createSchemaCompiler();
        return (JAXBUtils.SchemaCompiler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { JAXBUtils.SchemaCompiler.class }, (proxy, method, args) -> {
                    try {
                        Object result = method.invoke(compiler, args);
                        if ("bind".equals(method.getName())) {
                            intermediateModel = (JAXBUtils.S2JJAXBModel) result;
                        }
                        return result;
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
