/*
 * Calls a SOAP operation given by a WSDL path and an operation name from the properties map, with
 * the message payload list as its arguments, and returns the response as plain values, lists and
 * property maps. execute reads the settings, and getClient builds a CXF dynamic client once per
 * path and operation, together with the generated class of the operation's first input part,
 * caching both in clientMap. createRequester lines the payload items up with that class's declared
 * fields and turns map items into generated bean instances through populateObject and its add
 * helpers. describeResponse and its recursive helpers turn the reply back into maps and lists.
 * clientMap is shared by all threads, while credentials travel in each thread's own request
 * context.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.DeeWsDynamicClientFactory;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.common.classloader.ClassLoaderUtils;
import org.apache.cxf.common.jaxb.JAXBUtils;
import org.apache.cxf.common.util.PrimitiveUtils;
import org.apache.cxf.common.util.StringUtils;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.service.model.MessagePartInfo;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.HTTPConduitConfigurer;
import org.apache.cxf.transport.http.auth.DefaultBasicAuthSupplier;
import org.apache.cxf.transport.http.auth.HttpAuthSupplier;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.policy.IgnorablePolicyInterceptorProvider;
import org.apache.cxf.ws.policy.PolicyBuilder;
import org.apache.cxf.ws.policy.PolicyInterceptorProviderRegistry;
import org.apache.neethi.Assertion;
import org.apache.neethi.Constants;
import org.apache.neethi.Policy;
import org.springframework.cglib.core.ReflectUtils;
import org.springframework.util.Assert;

/**
 * webservice 调用
 * <p>
 * ws_path:wsdl路径
 * ws_method:函数名称
 * connectTimeout:连接超时 毫秒
 * readTimeout:读取数据超时 毫秒
 * encoding:编码方式 gzip,deflate
 * username:认证用户名
 * password:认证密码
 * cacheClass:是否缓存Class,默认true(缓存Class)
 * 注意：如果入参是数组，需配置bean元素的接口和实现，类似标准webservice接口签名
 *      @XmlElementWrapper(name = "北京夏季公益市场1楼名称", nillable = false)
 *      void setNamesTest(List<ShopStallName> testNames);
 * </p>
 */
public class DeeWebserviceTransformer implements DeeTransformer {
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * The key is ws_path joined to ws_method with no separator, e.g. "svc.wsdl" and "getUser" give
     * "svc.wsdlgetUser". Element 0 of the value is the CXF Client and element 1 is the Class of
     * the operation's first input part.
     */
    private final Map<String, Object[]> clientMap = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
        String ws_path = (String)properties.get("ws_path");
        String ws_method = (String)properties.get("ws_method");
        // Both timeouts are unboxed from Integer, so a missing connectTimeout or readTimeout
        // property throws NullPointerException here.
        int connectTimeout = (Integer)properties.get("connectTimeout");
        int readTimeout = (Integer)properties.get("readTimeout");
        String encoding = (String)properties.get("encoding");
        String username = (String)properties.get("username");
        String password = (String)properties.get("password");

        // An absent flag counts as true. With false, the cached entry is dropped, so getClient
        // rebuilds the client and regenerates classes on every such call.
        boolean cacheClass =  (properties.get("cacheClass") == null) ? true : (Boolean)properties.get("cacheClass");//默认缓存Class
        if(! cacheClass) {
            clientMap.remove(ws_path + ws_method);
        }

        Assert.notNull(ws_path, "ws_path is not allow be null!");
        Assert.notNull(ws_method, "ws_method is not allow be null!");
        // Spring Assert throws IllegalArgumentException. The payload list must hold one item per
        // declared field of the input class, in field order.
        Assert.isTrue(message.getPayload() != null && message.getPayload() instanceof List, "payload type only allow to be java.util.List");

        Object[] is = getClient(ws_path,ws_method,connectTimeout,readTimeout,encoding,username,password);

        // The operation is found in the service interface by a QName made of the service namespace
        // and ws_method. Its unwrapped-capable flag decides whether the field values go out as
        // separate arguments or inside one input object.
        Object[] requester = createRequester((Class)is[1],(List)message.getPayload(), ((Client)is[0]).getEndpoint().getEndpointInfo().getService().getInterface().getOperation(new QName(((Client)is[0]).getEndpoint().getService().getName().getNamespaceURI(),ws_method)).isUnwrappedCapable());
        // invoke returns one array element per response part, and each element is converted by
        // describeResponse.
        Object[] response = ((Client)is[0]).invoke(ws_method,requester);
        return describeResponse(response);
    }

    /**
     * The key is checked once without the lock and again inside synchronized(this), so only one
     * thread builds a client for a key. Because the lock is the whole instance, builds for
     * different keys also wait for each other.
     */
    private Object[] getClient(String ws_path,String ws_method,int connectTimeout,int readTimeout, String encoding, String username, String pw) throws Exception {
        if(clientMap.get(ws_path + ws_method) == null){
            synchronized (this) {
                if(clientMap.get(ws_path + ws_method) == null){
                    // Without credentials the client shares the current thread's default bus, so
                    // the policy registration below lands on that shared bus.
                    Bus bus = BusFactory.getThreadDefaultBus();
                    // A client with credentials is built on a bus of its own, set before the client
                    // is built, so only this client's conduits (its WSDL and schema reads and its
                    // calls) send basic auth. An empty username or password leaves auth off.
                    if(username != null && pw != null && ! "".equals(username) && ! "".equals(pw) ){
                        bus = BusFactory.newInstance().createBus();
                        // The lambda is an HTTPConduitConfigurer, which the bus applies to every
                        // HTTP conduit it creates, whatever the conduit name and address.
                        bus.setExtension((name, address, c) -> {
                            AuthorizationPolicy authorization = new AuthorizationPolicy();
                            authorization.setUserName(username);
                            authorization.setPassword(pw);
                            c.setAuthorization(authorization);
                            HttpAuthSupplier supplier = new DefaultBasicAuthSupplier();
                            c.setAuthSupplier(supplier);
                        }, HTTPConduitConfigurer.class);
                    }

                    DeeWsDynamicClientFactory ddcf = new DeeWsDynamicClientFactory(bus);
                    // The anonymous ArrayList subclass with an instance initializer is a
                    // one-element list naming the binding file passed along with the WSDL path.
                    Client client  = ddcf.createClient(ws_path, new ArrayList<String>(){
                        private static final long serialVersionUID = 1L;
                        {
                            add("simple-binding.xjb");
                        }});

                    // The WSDL definition's unknown extensibility elements are scanned for inline
                    // policies. Every assertion name found in them is collected so those
                    // assertions can be registered as ignorable.
                    List<UnknownExtensibilityElement> diext = client.getEndpoint().getEndpointInfo().getDescription().getExtensors(UnknownExtensibilityElement.class);
                    if(diext!=null){
                        Set<QName> sq = new HashSet<>();
                        PolicyBuilder pb = (PolicyBuilder) client.getBus().getExtension(PolicyBuilder.class);
                        for (UnknownExtensibilityElement e: diext) {
                            String uri = e.getElement().getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd","Id");
                            // Only elements in a policy namespace that carry a non-empty
                            // WS-Security utility Id attribute are parsed.
                            if(Constants.isPolicyElement(e.getElementType()) && !StringUtils.isEmpty(uri)){
                                try {
                                    Policy policy = pb.getPolicy(e.getElement());
                                    Iterator<List<Assertion>> i = policy.getAlternatives();
                                    while (i.hasNext()) {
                                        List<Assertion> la = i.next();
                                        for (Assertion a : la) {
                                            sq.add(a.getName());
                                        }
                                    }
                                }catch (Exception policyEx){
                                    logger.warn("Failed to build the policy '" + uri + "':"+policyEx.getMessage());
                                }
                            }
                        }
                        ((PolicyInterceptorProviderRegistry)client.getBus().getExtension(PolicyInterceptorProviderRegistry.class)).register(new IgnorablePolicyInterceptorProvider(sq));
                    }

                    // Both timeouts are in milliseconds, and CXF reads 0 as no limit. The encoding
                    // string is sent as the Accept-Encoding value, e.g. "gzip,deflate".
                    HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
                    httpClientPolicy.setConnectionTimeout(connectTimeout);
                    httpClientPolicy.setReceiveTimeout(readTimeout);
                    httpClientPolicy.setAcceptEncoding(encoding);
                    HTTPConduit conduit = (HTTPConduit) client.getConduit();
                    conduit.setClient(httpClientPolicy);
                    // Each thread gets its own request context, which carries its call's credentials.
                    client.setThreadLocalRequestContext(true);

                    // The intermediate model maps schema QNames to the Java types generated from
                    // the WSDL, and getClassByName uses it below.
                    JAXBUtils.S2JJAXBModel model = ddcf.getIntermediateModel();
                    // Only the first input part is used, so an operation whose input has no parts
                    // throws IndexOutOfBoundsException here.
                    MessagePartInfo mpi = client.getEndpoint().getEndpointInfo().getService().getInterface().getOperation(new QName(client.getEndpoint().getService().getName().getNamespaceURI(),ws_method)).getInput().getMessageParts().get(0);
                    QName name;
                    // A document-style part is looked up by its element QName and an RPC-style
                    // part by its type QName.
                    if (mpi.isElement()) {
                        name = mpi.getElementQName();
                    } else {
                        name = mpi.getTypeQName();
                    }

                    // The entry is stored only after every step has succeeded, so a failure leaves
                    // nothing cached and the next call tries again.
                    clientMap.put(ws_path + ws_method,new Object[]{client,getClassByName(model, name)});
                }
            }
        }
        // Put in this thread's request context on every call, cached client or not, so each call
        // sends its own credentials while other threads call the same client with theirs.
        if(username != null && pw != null && ! "".equals(username) && ! "".equals(pw) ){
            ((Client) clientMap.get(ws_path + ws_method)[0]).getRequestContext().put(AuthorizationPolicy.class.getName(), new AuthorizationPolicy(){{
                setUserName(username);
                setPassword(pw);
            }});
        }

        return clientMap.get(ws_path + ws_method);
    }

    /**
     * A null result, base types and enum constants pass through. Every other result becomes a
     * property map, including java types such as dates.
     */
    private List describeResponse(Object[] os) throws Exception {
        List list = new ArrayList<>();
        for(int i = 0;i < os.length;i++){
            // For example, an Integer 5 stays 5, while a generated bean becomes a map from
            // property name to value. Because isBaseType matches exact classes, a top-level
            // BigDecimal also becomes a map.
            list.add(os[i] == null || isBaseType(os[i]) || os[i] instanceof Enum ?  os[i] : describeMapObject(os[i]));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private Map<String,Object> describeMapObject(Object object) throws Exception {
         // PropertyUtils.describe gives one entry per readable property. The loop only replaces
         // values of existing keys, which is not a structural change, so the iterator stays valid.
         Map<String, Object> m1 = PropertyUtils.describe(object);
         Iterator<Map.Entry<String, Object>> it = m1.entrySet().iterator();
         while (it.hasNext()){
             Map.Entry<String, Object> me = it.next();
             // Null properties stay in the map as null entries.
             if(me.getValue() == null){
                 continue;
             }
             // Lists and object arrays become lists of property maps, one per element (java
             // elements such as String are kept as they are). Non-java values recurse. java types
             // such as String or Date, primitive arrays such as binary data, and enum constants are
             // kept as they are.
             if(me.getValue() instanceof List){
                 List<Map<String, Object>> nlo = describeArrayObject(((List) me.getValue()).toArray());
                 m1.put(me.getKey(), nlo);
             }else if(me.getValue() instanceof Object[]){
                 List<Map<String, Object>> nlo = describeArrayObject((Object[]) me.getValue());
                 m1.put(me.getKey(), nlo);
             }else if(! me.getValue().getClass().isArray() && ! (me.getValue() instanceof Enum) && ! me.getValue().getClass().getName().startsWith("java")){
                 m1.put(me.getKey(), describeMapObject(me.getValue()));
             }
         }

         return m1;
    }

    /**
     * Only these nine exact classes count, so subclasses and other java types such as Date or
     * BigDecimal return false. A null argument throws NullPointerException.
     */
    public boolean isBaseType(Object object){
        Class className = object.getClass();
        if(className.equals(java.lang.Integer.class) ||
                className.equals(java.lang.Byte.class) ||
                className.equals(java.lang.Long.class) ||
                className.equals(java.lang.Double.class) ||
                className.equals(java.lang.Float.class) ||
                className.equals(java.lang.Character.class) ||
                className.equals(java.lang.Short.class) ||
                className.equals(java.lang.Boolean.class) ||
                className.equals(java.lang.String.class)){
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String,Object>> describeArrayObject(Object[] os) throws Exception {
        List<Map<String,Object>> nl = new ArrayList<>();
        int size = os.length;
        for(int i = 0;i < size;i++){
            Object o = os[i];
            // For example, the elements of a List<String> are kept as strings rather than
            // described as beans.
            if(o.getClass().getName().startsWith("java") || o instanceof Enum){
                ((List) nl).add(o);
                continue;
            }
            // Each bean element is described the same way describeMapObject does it: lists and
            // object arrays recurse through this method, and other non-java values recurse through
            // describeMapObject.
            Map<String, Object> m = PropertyUtils.describe(o);
            Iterator<Map.Entry<String, Object>> it = m.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<String, Object> me = it.next();
                if(me.getValue() == null){
                    continue;
                }
                if(me.getValue() instanceof List){
                    List<Map<String, Object>> nlo = describeArrayObject(((List) me.getValue()).toArray());
                    m.put(me.getKey(), nlo);
                }else if(me.getValue() instanceof Object[]){
                    List<Map<String, Object>> nlo = describeArrayObject((Object[]) me.getValue());
                    m.put(me.getKey(), nlo);
                }else if(! me.getValue().getClass().isArray() && ! (me.getValue() instanceof Enum) && ! me.getValue().getClass().getName().startsWith("java")){
                    m.put(me.getKey(), describeMapObject(me.getValue()));
                }
            }

            nl.add(m);
        }
        return nl;
    }

    /**
     * Payload item i is matched to declared field i of the input class. kn keeps each field's
     * lowercased wire name for the wrapped case.
     */
    private Object[] createRequester(Class fatherClass, List pl, boolean isUnwrappedCapable) throws Exception {
        Field[] fields = fatherClass.getDeclaredFields();
        // For example, an input class with 2 fields and a payload of 3 items fails here with the
        // two counts in the message.
        Assert.isTrue(fields.length == pl.size(), "请求参数个数为["+fields.length+"]，而实际传入参数个数为["+pl.size()+"]");
        Object[] os = new Object[fields.length];
        List<String> kn = new ArrayList<>();
        for(int i = 0;i < fields.length;i++){
            Class cs = fields[i].getType();
            kn.add(getFieldName(fields[i]));
            // Java types other than List pass through unchanged. So do classes with no package,
            // which are primitives such as int and arrays such as byte[].
            if( (cs.getName().startsWith("java") && ! cs.getName().equals("java.util.List")) || cs.getPackage() == null  ){
                os[i] = pl.get(i);
            }else if(cs.getName().equals("java.util.List")){
                Assert.isTrue(pl.get(i) instanceof List,"第["+i+"]个参数必须是List类型，但实际是["+pl.get(i).getClass()+"]");
                List list = new ArrayList<>();
                // The element class comes from the field's generic argument, e.g. ShopStallName
                // for List<ShopStallName>. Map items become new instances of it and other items
                // are kept as they are.
                Class detailClass =  (Class) ((ParameterizedType)fields[i].getGenericType()).getActualTypeArguments()[0];
                int size = ((List<?>) pl.get(i)).size();
                for(int j = 0;j < size;j++ ){
                    Object o1 = ((List<?>) pl.get(i)).get(j);
                    if(o1 instanceof Map){
                        Object o2 = ReflectUtils.newInstance(detailClass);
                        this.populateObject(o2,(Map) o1);
                        list.add(o2);
                    }else{
                        list.add(o1);//基础类型
                    }
                }
                os[i] = list;
            }else{
                Assert.isTrue(pl.get(i) instanceof Map,"第["+i+"]个参数必须是Map类型，但实际是["+pl.get(i).getClass()+"]");
                // Any other field type must arrive as a Map. It is instantiated through its
                // no-argument constructor and filled by populateObject.
                Object o = ReflectUtils.newInstance(cs);
                this.populateObject(o,(Map) pl.get(i));
                os[i] = o;
            }
        }
        // When the operation is unwrapped-capable, each field value is a separate argument.
        // Otherwise the values are keyed by wire name and set on one new input object. For
        // example, fields a and b with payload ["x", {...}] give the map {a:"x", b:bean}, and
        // populateObject sets both.
        if(isUnwrappedCapable){
            return os;
        }else{
            Map m = new HashMap();
            for(int i = 0;i < kn.size();i ++){
                m.put(kn.get(i),os[i]);
            }
            Object f = ReflectUtils.newInstance(fatherClass);
            this.populateObject(f,m);//重组一下参数列表

            return new Object[]{f};
        }
    }

    @SuppressWarnings("unchecked")
    private void populateObject(Object object, Map map) throws Exception {
        Map<String, Field> fm = this.classKeyLowercase(object.getClass());
        map = this.mapKeyLowercase(map);
        Iterator<Map.Entry> it = map.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry me = it.next();
            if(me.getValue() != null){
                if(fm.containsKey(me.getKey())){
                    String fieldName = fm.get((String) me.getKey()).getName();

                    if(me.getValue() instanceof List){
                         List ndl = new ArrayList();
                         // A parameterized generic type is taken to mean a List field. Otherwise
                         // the field is treated as an array and its component type supplies the
                         // element class.
                         boolean isList = fm.get((String) me.getKey()).getGenericType() instanceof java.lang.reflect.ParameterizedType;
                         Class detailClass = isList ? (Class) ((ParameterizedType)fm.get((String) me.getKey()).getGenericType()).getActualTypeArguments()[0] : fm.get((String) me.getKey()).getType().getComponentType();
                         List dl = (List) me.getValue();
                         int size = dl.size();
                         for(int i = 0;i < size;i++){
                             if(dl.get(i) instanceof Map){
                                 Object dob = ReflectUtils.newInstance(detailClass);
                                 this.populateObject(dob,(Map) dl.get(i));
                                 ndl.add(dob);
                             }else{
                                 ndl.add(dl.get(i));
                             }
                         }
                         //此处涉及到XJC生成代码的不规范处理
                         if(isList){
                             // JAXB list properties often have only a getter that returns the live
                             // list, which is why addDetailsList falls back to addAll on the
                             // getter's result.
                             addDetailsList(object,ndl,fieldName);
                         }else{
                             addDetailsArray(object,ndl,fieldName,detailClass);
                         }
                    }else if(me.getValue() instanceof Map){
                        // A nested map becomes a new instance of the matching property's type. The
                        // lowercased Java field name, not the XmlElement name, is what gets
                        // matched against the bean property names.
                        addDetailMap(object,( Map) me.getValue(),fieldName.toLowerCase());
                    }else if(me.getValue() instanceof Date){
                        // A Date is converted through a GregorianCalendar in the default time zone
                        // into an XMLGregorianCalendar, with a new DatatypeFactory made for each
                        // value.
                        GregorianCalendar gc= new GregorianCalendar();
                        gc.setTime((Date) me.getValue());
                        ReflectUtil.setFieldValue(object,fieldName,DatatypeFactory.newInstance().newXMLGregorianCalendar(gc));
                    }else{
                        // Any other value, including an already built bean, is written under the
                        // Java field name through ReflectUtil.setFieldValue.
                        ReflectUtil.setFieldValue(object,fieldName,me.getValue());
                    }
                }
            }
        }
    }

    /**
     * The empty array made by Array.newInstance only sets the runtime type, so toArray yields a
     * detailClass[] that the setter accepts. If no property name matches, nothing is set.
     */
    private void addDetailsArray(Object object, List details, String key, Class detailClass) throws Exception {
        PropertyDescriptor[] pds = ReflectUtils.getBeanProperties(object.getClass());
        for (PropertyDescriptor pd : pds) {
            if (key.equalsIgnoreCase(pd.getName().toLowerCase())) {
                Method method = pd.getWriteMethod();
                method.invoke(object,(Object) details.toArray((Object[]) Array.newInstance(detailClass,0)));
                break;
            }
        }
    }
    private void addDetailsList(Object object, List details, String key) throws Exception {
        PropertyDescriptor[] pds = ReflectUtils.getBeanProperties(object.getClass());
        for (PropertyDescriptor pd : pds) {
            // The first property whose name matches, ignoring case, gets the whole list, either
            // through its setter or by appending to the list its getter returns.
            if (key.equalsIgnoreCase(pd.getName().toLowerCase())) {
                if(pd.getWriteMethod() != null){
                    Method method = pd.getWriteMethod();
                    method.invoke(object,details);
                }else{
                    Method method = pd.getReadMethod();
                    ((List)method.invoke(object)).addAll(details);
                }
                break;
            }
        }
    }

    /**
     * The key is the lowercased field name and is compared with the lowercased property name.
     */
    private void addDetailMap(Object object, Map detail, String key) throws Exception {
        PropertyDescriptor[] pds = ReflectUtils.getBeanProperties(object.getClass());
        for (PropertyDescriptor pd : pds) {
            if (key.equals(pd.getName().toLowerCase())) {
                // The property type is created through its no-argument constructor, filled
                // recursively from the nested map, and then passed to the setter.
                Object dob = ReflectUtils.newInstance(pd.getPropertyType());
                this.populateObject(dob,detail);
                Method method = pd.getWriteMethod();
                method.invoke(object,dob );
                break;
            }
        }

    }

    /**
     * A QName with no mapping in the model fails the assertion. A non-primitive type is loaded by
     * its binary name, so nested classes resolve with '$'. A primitive type is resolved from its
     * name by PrimitiveUtils.
     */
    private Class<?> getClassByName(JAXBUtils.S2JJAXBModel model, QName qname) throws ClassNotFoundException {
        JAXBUtils.Mapping mapping = model.get(qname);
        Assert.notNull(mapping , "根据["+qname+"]获取不到相关方法!");
        JAXBUtils.JType jType = mapping.getType().getTypeClass();
        Class<?> cls;
        if (!jType.isPrimitive()) {
            cls = ClassLoaderUtils.loadClass(jType.binaryName(), DeeWebserviceTransformer.class);
        } else {
            cls = PrimitiveUtils.getClass(jType.fullName());
        }
        return cls;
    }

    /**
     * Keys that differ only by case collapse into one entry. For example, "Name" and "NAME" both
     * become "name", and whichever the source map's iteration gives last wins.
     */
    private Map mapKeyLowercase(Map map) {
        Map m = new HashMap();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()){
            String key = (String) it.next();
            m.put(key.toLowerCase(),map.get(key));
        }
        return m;
    }

    /**
     * Only fields declared on the class itself are included, so fields inherited from a superclass
     * are never matched. Two fields with the same lowercased name leave only the later one.
     */
    private Map<String,Field> classKeyLowercase(Class c){
        Map<String,Field> m = new HashMap<>();
        Field[] fields = c.getDeclaredFields();
        for(Field field:fields) {
            m.put(getFieldName(field), field);
        }
        return m;
    }

    private String getFieldName(Field field){
        if(field.getAnnotationsByType(XmlElement.class).length > 0
                && ! field.getAnnotationsByType(XmlElement.class)[0].name().equals("##default")) {
            return field.getAnnotationsByType(XmlElement.class)[0].name().toLowerCase();
        }else{
            return field.getName().toLowerCase();
        }
    }
}
