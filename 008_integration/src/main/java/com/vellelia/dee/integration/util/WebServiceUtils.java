/*
 * Generates, compiles and publishes SOAP endpoints for WebService inbound services, and builds
 * JSON request templates for remote WSDL operations. publishWebService reads the enabled services'
 * JSON definitions under the workspace config root and has JCodeModel write bean classes, an
 * annotated service interface and an implementation class for each service. It compiles them with
 * CXF's compiler, loads them through a URLClassLoader per service and publishes a JAX-WS endpoint
 * on the given Bus. Endpoints and loaders are kept in two static maps keyed by interface name,
 * which closeWebService and isWebService read. The generated implementation calls back into
 * castData to shape the VM service's Map or List result. generatorJsonForWS builds a dynamic CXF
 * client from a WSDL, finds the JAXB class of an operation's first input part and describes its
 * fields as a placeholder JSON array.
 */
package com.vellelia.dee.integration.util;

import com.vellelia.dee.integration.extobject.DeeObjectInputStream;
import com.vellelia.dee.integration.transformer.DeeWebserviceTransformer;
import com.vellelia.dee.integration.transformer.extobject.DeeWsDynamicClientFactory;
import com.vellelia.dee.integration.webservice.DeeWebServiceFactoryBean;
import com.vellelia.dee.integration.webservice.WSIAuthorizationInterceptor;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.helger.jcodemodel.AbstractJClass;
import com.helger.jcodemodel.AbstractJType;
import com.helger.jcodemodel.EClassType;
import com.helger.jcodemodel.JAnnotationArrayMember;
import com.helger.jcodemodel.JAnnotationUse;
import com.helger.jcodemodel.JBlock;
import com.helger.jcodemodel.JCodeModel;
import com.helger.jcodemodel.JDefinedClass;
import com.helger.jcodemodel.JExpr;
import com.helger.jcodemodel.JFieldVar;
import com.helger.jcodemodel.JInvocation;
import com.helger.jcodemodel.JMethod;
import com.helger.jcodemodel.JMod;
import com.helger.jcodemodel.JVar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.common.classloader.ClassLoaderUtils;
import org.apache.cxf.common.jaxb.JAXBUtils;
import org.apache.cxf.common.util.PrimitiveUtils;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.helpers.JavaUtils;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.service.model.MessagePartInfo;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.HTTPConduitConfigurer;
import org.apache.cxf.transport.http.auth.DefaultBasicAuthSupplier;
import org.apache.cxf.transport.http.auth.HttpAuthSupplier;
import org.springframework.util.Assert;

public class WebServiceUtils {
    /**
     * Prefix of every generated package; the full package is this plus interfaceName + "." +
     * serviceName, e.g. interface "orders" and service "s1" give
     * com.vellelia.dee.integration.ws.cxf.orders.s1. It ends with a dot so plain concatenation
     * forms the name.
     */
    public static final String BASE_PACKAGE_NAME = "com.vellelia.dee.integration.ws.cxf." ;
    private static final String PARAM_DEFINE = "paramDefine";
    private static final String WEBSERVICE = "WebService";
    private static final String TARGET_NAMESPACE = "targetNamespace";
    private static final String IS_ARRAY = "isArray";
    private static final String SERVICE_NAME = "serviceName";
    private static final String METHOD_NAME = "methodName";
    private static final String LOCAL_NAME = "localName";
    /**
     * Appended to the method name for both the request wrapper's local name and its class name, so
     * the published wrapper element carries exactly this spelling; changing it changes the
     * contract clients see.
     */
    private static final String REQUEST_OBJECT_SUFFIX = "Resquest";
    private static final String RESPONSE_OBJECT_SUFFIX = "Response";
    private static final String REQUEST_PARAMS = "requestParams";
    private static final String RESPONSE_PARAMS = "responseParams";
    private static final String OBJECT_NAME = "Object";
    /**
     * IS_AUTH, USER_NAME and PASS_WORD are keys of a service's paramDefine map; wsCompilerAndLoad
     * reads them to decide on the authorization interceptor.
     */
    private static final String IS_AUTH = "isAuth";
    private static final String USER_NAME = "username";
    private static final String PASS_WORD = "password";
    //webservice发布列表,key 接口名称，value 服务名称 ,value Endpoint
    private static Map<String, Map<String,EndpointImpl>> wsServices = new ConcurrentHashMap<String, Map<String,EndpointImpl>>();
    //每个接口下的每个服务有一个classloader
    public static Map<String, Map<String, ClassLoader>> wsClassloader = new ConcurrentHashMap<String, Map<String, ClassLoader>>();

    private static Log logger = LogFactory.getLog(WebServiceUtils.class);

    /**
     * Needs the system property bokedee.workspace.config-root; if it is unset, every path built
     * here begins with the string "null". Each service is generated under
     * java/<interface>/<service> and compiled to classes/<interface>/<service> before it is
     * published.
     */
    public static void publishWebService(String interfaceName, Bus bus) throws Exception{
        //判断接口是否为WS服务
        Map<String, Map> wsService = isWSService(interfaceName);

        // The map is registered before any service is compiled, so it holds only the endpoints
        // added before a failure. It replaces any earlier map under this name, whose endpoints are
        // closed only through closeWebService.
        HashMap endpoint = new HashMap();
        wsServices.put(interfaceName, endpoint);

        String wsPath = System.getProperty("bokedee.workspace.config-root")+"/dee_Config/deployConfig/webserviceCode";
        //删除以前接口部署过的文件
        deleteOldConfig(wsPath, interfaceName);

        // Each key is a service name taken from its *_MessageProcessor.json file name, and each
        // value is that service's parsed paramDefine map.
        for(String key : wsService.keySet()){
            String srcPath = System.getProperty("bokedee.workspace.config-root")+"/dee_Config/deployConfig/webserviceCode/java/" + interfaceName +"/" + key;
            String classesPath = System.getProperty("bokedee.workspace.config-root")+"/dee_Config/deployConfig/webserviceCode/classes/"+interfaceName +"/" + key;
            createJava(wsService.get(key),srcPath,interfaceName, key);
            //编译JAVA文档,并加载编译后的class文件
            endpoint.put(key, wsCompilerAndLoad(srcPath,classesPath,interfaceName,key, (String)wsService.get(key).get(SERVICE_NAME), wsService.get(key),bus));
        }
    }

    /**
     * Removes only this interface's source and class trees under the shared webserviceCode
     * directory; other interfaces' generated files stay in place.
     */
    private static void deleteOldConfig(String wsPath, String interfaceName) {
        String jPath = wsPath + "/java/" +interfaceName;
        String cPath = wsPath+"/classes/"+interfaceName;
        File jFile = new File(jPath);
        File cFile = new File(cPath);
        if(jFile.exists()){
            FileUtils.deleteTree(jFile);
        }
        if(cFile.exists()){
            FileUtils.deleteTree(cFile);
        }
    }

    /**
     * Closes each published endpoint of the interface and drops its class-loader entry. The
     * endpoint map itself stays in wsServices, so isWebService still reports true for this
     * interface after closing.
     */
    public static void closeWebService(String interfaceName) throws Exception{
        Map<String, EndpointImpl> endpointMap = wsServices.get(interfaceName);
        if(endpointMap!=null && endpointMap.size()!=0){
            for(String serviceName : endpointMap.keySet()){
                endpointMap.get(serviceName).close();
            }
        }
        wsClassloader.remove(interfaceName);
    }

    /**
     * True once publishWebService has recorded at least one endpoint for the interface.
     */
    public static boolean isWebService(String interfaceName){
        Map<String, EndpointImpl> endpointMap = wsServices.get(interfaceName);
        if(endpointMap==null || endpointMap.size()==0){
            return false;
       }
        return true;
    }

    /**
     * Compiles every .java file under javaf into classes, creates a URLClassLoader over that
     * directory, instantiates the generated Impl class and publishes it. A failed or empty compile
     * is only logged; the steps after it still run.
     */
    private static EndpointImpl wsCompilerAndLoad(String javaf, String classes, String interfaceName, String serviceName, String wsServiceName, Map wsmap, Bus bus) throws Exception {
        // Capitalized to match the generated names, e.g. "orderService" gives the class
        // OrderServiceImpl and the address "/OrderService".
        wsServiceName = StringUtils.capitalize(wsServiceName);
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        File javaDir = new File(javaf);
        File classesDir = new File(classes);
        if(!classesDir.exists()){
            classesDir.mkdirs();
        }
        List<File> srcFiles = org.apache.cxf.helpers.FileUtils.getFilesRecurseUsingSuffix(javaDir, ".java");
        // With no source files the compiler is not called at all, because the isEmpty check
        // short-circuits.
        if(srcFiles.isEmpty() || !compileJavaSrc(srcFiles,classes.toString(),classLoader)) {
            logger.error( "["+srcFiles+"]"+ "目录下java文件编译失败！");
        }else{
            logger.info( "["+srcFiles+"]"+ "目录下java文件编译成功！");
        }

        URL[] urls = null;
        // toURI on the existing classes directory yields a URL ending in "/", which URLClassLoader
        // reads as a directory of class files rather than as a jar.
        try {
            urls = new URL[] { new File(classes).toURI().toURL() };
        } catch (MalformedURLException mue) {
            throw new IllegalStateException(
                    "Internal error; a directory returns a malformed URL: "
                            + mue.getMessage(), mue);
        }

        // The parent is the current context loader, so generated classes can resolve
        // DeeWebServiceFactoryBean, WebServiceUtils and the JAX-WS annotations they reference.
        URLClassLoader urlClassLoader = URLClassLoader.newInstance(urls,classLoader);
        // Keeps one loader per interface and service pair; closeWebService drops the whole
        // interface entry.
        if(!wsClassloader.containsKey(interfaceName)){
            wsClassloader.put(interfaceName, new HashMap<String, ClassLoader>());
        }
        wsClassloader.get(interfaceName).put(serviceName, urlClassLoader);
        // newInstance needs a public no-argument constructor, which the generated Impl has by
        // default since createImplementsJava declares none.
        EndpointImpl endpoint = new EndpointImpl(bus, loadAllClasses(classes, urlClassLoader, interfaceName, serviceName, wsServiceName).newInstance());
        //加入鉴权
        if(wsmap.get(IS_AUTH)!=null && ((Integer)wsmap.get(IS_AUTH))==1){
            endpoint.getInInterceptors().add(
                    new WSIAuthorizationInterceptor((String)wsmap.get(USER_NAME), (String)wsmap.get(PASS_WORD)));

        }
        endpoint.publish("/" + wsServiceName);
        logger.info( "["+wsServiceName+"]"+ "WS服务发布成功");
        // After publishing, the thread's context loader becomes this service's loader. The next
        // service in publishWebService's loop reads it as its parent at the start of this method,
        // so loaders of one interface chain one after another.
        ClassLoaderUtils.setThreadContextClassloader(urlClassLoader);
        return endpoint;
    }

    /**
     * @param classesDir
     * @param classLoader
     * @param interfaceName
     * @param serviceName
     * @param wsServiceName
     * @return Class对象
     * @throws ClassNotFoundException
     */
    private static Class loadAllClasses(String classesDir, ClassLoader classLoader, String interfaceName, String serviceName,String wsServiceName) throws ClassNotFoundException {
        // Loads every class file in the service's package directory through the given loader, so
        // the bean classes are defined there too, and returns the one named <WsServiceName>Impl,
        // or null if no file has that name.
        Class implClass = null;
         // Package dots become path separators, e.g.
         // classes/com/vellelia/dee/integration/ws/cxf/orders/s1.
         File file = new File(classesDir+"/"+ (BASE_PACKAGE_NAME+interfaceName+ "." + serviceName).replace('.', '/'));
         File[] files = file.listFiles(new FileFilter(){
             public boolean accept(File file) {
                 return file.getName().endsWith(".class");
             }
         });
         // listFiles returns null when the directory does not exist, so a missing package
         // directory ends in NullPointerException here.
         for(File f : files){
             // Strips the six characters of ".class", e.g. "OrderServiceImpl.class" becomes
             // "OrderServiceImpl".
             String className = f.getName().substring(0 , f.getName().length()-6);
            Class c = classLoader.loadClass(BASE_PACKAGE_NAME+interfaceName+"."+serviceName+"."+className);
            if(className.equals(StringUtils.capitalize(wsServiceName)+"Impl")){
                implClass = c;
            }
         }
         return implClass;
    }

    /**
     * @param srcList 文件集合
     * @param dest 存放编译后文件的目录
     * @return
     * @throws Exception
     */
    private static boolean compileJavaSrc(List<File> srcList, String dest,ClassLoader classLoader) throws Exception {
        // Compiles with CXF's Compiler against the class path from getDeeIntegrationRuntime, so
        // the generated code can see this project's classes, and returns whether compileFiles
        // reported success.
        org.apache.cxf.common.util.Compiler javaCompiler = new org.apache.cxf.common.util.Compiler();
        javaCompiler.setEncoding("UTF-8");
        javaCompiler.setClassPath(getDeeIntegrationRuntime(classLoader));
        javaCompiler.setOutputDir(dest);

        // Targets Java 9 on a runtime that JavaUtils reports as Java 9 compatible and 1.8
        // otherwise.
        if(JavaUtils.isJava9Compatible()) {
            javaCompiler.setTarget("9");
        } else {
            /** 支持jdk1.8 以上的版本编译 **/
            javaCompiler.setTarget("1.8");
        }
        return javaCompiler.compileFiles(srcList);
    }

    // 查找dee-integration-runtime jar并复制到临时目录，作为编译的classpath
    public static String getDeeIntegrationRuntime(ClassLoader classLoader ) throws Exception {

        // The copied jar in the temp directory is reused on every later call, across restarts too,
        // until someone deletes it.
        File file = new File(System.getProperty("java.io.tmpdir")+  "/dee-integration-runtime.jar");

        if(file.exists()){
            return file.getAbsolutePath();
        }

        // Walks from the given loader up through its parents, stopping at null or at the system
        // loader's parent, and checks the URLs of each URLClassLoader; the first URL whose path
        // contains the jar name is copied.
        ClassLoader scl = ClassLoader.getSystemClassLoader();
        ClassLoader tcl = classLoader;
        do {
            if (tcl instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader)tcl).getURLs();
                // Guards against a null URL array so the loop below treats it as empty.
                if (urls == null) {
                    urls = new URL[] {};
                }
                for (URL url : urls) {
                    if (url.getPath().contains("dee-integration-runtime")) {
                        org.apache.commons.io.FileUtils.copyInputStreamToFile(url.openStream(), file);
                        return file.getAbsolutePath();
                    }
              }
          }

          tcl = tcl.getParent();
        } while (null != tcl && !tcl.equals(scl.getParent()));

        // no such jar (the program runs from its own jar or classes): its class path; javac reads no
        // nested jar, so the Spring Boot jar's classes and libraries (java -jar) are unpacked for it
        String classPath = System.getProperty("java.class.path");
        // Only a class path of exactly one jar is unpacked. The directory name carries the jar's
        // modification time, so a rebuilt jar gets a fresh directory and the same jar reuses the
        // old one.
        if (classPath.endsWith(".jar") && !classPath.contains(File.pathSeparator)) {
            File unpacked = new File(System.getProperty("java.io.tmpdir"), "dee-server-" + new File(classPath).lastModified());
            try (ZipFile jar = new ZipFile(classPath)) {
                for (ZipEntry entry : Collections.list(jar.entries())) {
                    File to = new File(unpacked, entry.getName());
                    // Writes only BOOT-INF entries whose length on disk differs from the entry
                    // size; a missing file has length 0, so repeat runs skip files already
                    // unpacked.
                    if (entry.getName().startsWith("BOOT-INF/") && !entry.isDirectory() && to.length() != entry.getSize()) {
                        org.apache.commons.io.FileUtils.copyInputStreamToFile(jar.getInputStream(entry), to);
                    }
                    // Each BOOT-INF/lib entry adds its unpacked path, e.g. "app.jar" with
                    // BOOT-INF/lib/a.jar becomes
                    // "app.jar:<tmp>/dee-server-<time>/BOOT-INF/lib/a.jar" where the separator is
                    // ':'; the classes directory is appended after the loop.
                    classPath += entry.getName().matches("BOOT-INF/lib/.+") ? File.pathSeparator + to : "";
                }
            }
            classPath += File.pathSeparator + new File(unpacked, "BOOT-INF/classes");
        }
        return classPath;
    }

    /**
     * Returns a map from service name to parsed paramDefine for the interface's enabled services
     * whose first "normal" entry is an inbound WebService with a paramDefine. If the interface
     * directory is missing, files stays null and the loop throws NullPointerException.
     */
    private static Map<String, Map> isWSService(String interfaceName) {
        String workDir = System.getProperty("bokedee.workspace.config-root");
        String interfaceDir = workDir + "/dee_Config/deployConfig/Interfaces/" + interfaceName ;
        List enableService = isEnableService(interfaceDir+"/Services.json");
        File file = new File(interfaceDir);
        Map wsMap = new HashMap();
        File[] files = null;
        if(file!=null && file.isDirectory()){
            files = file.listFiles(new FileFilter(){
                public boolean accept(File file) {
                    // Keeps only message-processor files of enabled services; the prefix before
                    // "_MessageProcessor" is the service name, e.g. "s1_MessageProcessor.json"
                    // gives "s1".
                    return file.getName().endsWith("_MessageProcessor.json") && enableService.contains(file.getName().split("_MessageProcessor")[0]);
                }
            });
        }

        for(File f : files){
            String serviceJson = FileReadUtil.readContent(f);
            Map serviceMap = JSONUtil.fromJsonToMap(serviceJson);
            List<Map> normal = (List) serviceMap.get("normal");
            if(normal==null || normal.size()==0){
                continue;
            }
            // Only the first entry of "normal" decides whether the service is a WebService entry
            // point.
            Map map = normal.get(0);
            //过滤非ws入口的服务
            if(!"inbound".equals(map.get("bigType")) || !"WebService".equals(map.get("smallType")) || map.get(PARAM_DEFINE)==null){
                continue ;
            }
            // paramDefine is itself a JSON string nested in the processor JSON, hence the second
            // parse.
            Map paramDefineMap = JSONUtil.fromJsonToMap((String)map.get(PARAM_DEFINE));
            wsMap.put(f.getName().split("_MessageProcessor")[0], paramDefineMap);
        }
        return wsMap;
    }

    /**
     * Lists the "text" names of Services.json entries whose "enable" equals the string "true"; a
     * value that JSONUtil yields in another form is not matched.
     */
    private static List isEnableService(String servicesFile) {
        File file = new File(servicesFile);
        List<Map> servicesList = new ArrayList<Map>();
        List enableServices = new ArrayList();
        if(file!=null){
            String services = FileReadUtil.readContent(file);
            servicesList = (List) JSONUtil.fromJson(services,List.class);
        }
        for(Map map : servicesList){
            if("true".equals(map.get("enable"))){
                enableServices.add(map.get("text"));
            }
        }
        return enableServices;
    }

    /**
     * Called from the generated Impl code to turn the VM service's result into the method's return
     * type. Data of exactly class c is returned as it is, an array type needs a List and any other
     * type needs a Map; a failed check throws IllegalArgumentException from Spring's Assert.
     */
    public static Object castData(Class c, Object object){
        Assert.notNull(object,"response data is null");
        if(object.getClass()==c){
            return object;
        }
        Assert.isTrue(!c.isArray() || (c.isArray()&&object instanceof List) , "response data must be type of List");
        Assert.isTrue(c.isArray() || (!c.isArray()&&object instanceof Map) , "response data type is ["+object.getClass()+"], but need be ["+c+"]");
        try {
            // For a return type such as Item[] with a List of two Maps, listToObjectArray builds a
            // two-element array; a single Map goes through mapToObject. Checked conversion
            // failures are rethrown unchecked.
            if(c.isArray()){
                return MapAndBeanConvertUtil.listToObjectArray(c, (List)object);
            }
            return MapAndBeanConvertUtil.mapToObject(c, (Map)object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Bean classes for Object parameters are defined before the interface and implementation,
     * which reference them by name; build then writes every class defined in this model under
     * srcPath.
     */
    public static void createJava(Map map, String srcPath, String interfaceName ,String serviceName) throws Exception {
        //创建Java生成对象
        JCodeModel codeMode = new JCodeModel();
        List<Map> requestParams = (List) map.get(REQUEST_PARAMS);
        List<Map> responseParam = (List) map.get(RESPONSE_PARAMS);
        for(Map m : requestParams){
            // Every parameter map needs a "type" entry, since equals is called on it directly.
            if(m.get("type").equals(OBJECT_NAME)){
                createPojoJava(codeMode, m ,interfaceName,serviceName);
            }
        }
        for(Map m : responseParam){
            if(m.get("type").equals(OBJECT_NAME)){
                createPojoJava(codeMode, m, interfaceName, serviceName);
            }
        }
        createInterfaceJava(codeMode, map, interfaceName, serviceName);
        createImplementsJava(codeMode , map ,interfaceName, serviceName);
        File srcFile = new File(srcPath);
        FileUtils.createFloder(srcFile);
        codeMode.build(srcFile);
    }

    /**
     *
     * @param jCodemodel
     * @param m
     * @param interfaceName 接口名
     * @param serviceName 服务名
     * @throws Exception
     */
    private static void createPojoJava(JCodeModel jCodemodel, Map m, String interfaceName, String serviceName) throws Exception {
        // Generates a Serializable JAXB bean with field access. Each property yields a private
        // field, a getter and a setter, and the field name also goes into propOrder. For key
        // "orderItem" the class is OrderItem, the field orderItem, the accessors getOrderItem and
        // setOrderItem, and the element name "orderItem". Object properties recurse, so two Object
        // entries with the same key would define the same class twice, which JCodeModel rejects.
        List<Map> fields = (List)m.get("ObjectProperties");
        JDefinedClass genClass = jCodemodel._class(BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)m.get("key")));
        genClass._implements(Serializable.class);
        JAnnotationUse classAnno1 = genClass.annotate(XmlAccessorType.class);
        classAnno1.param(XmlAccessType.FIELD);
        JAnnotationUse classAnno2 = genClass.annotate(XmlType.class);
        classAnno2.param("name",(String)m.get("key"));
        JAnnotationArrayMember arrayp = classAnno2.paramArray("propOrder");

        for(Map am : fields){
            // Rewrites the short names Date and BigDecimal to full class names in place so
            // parseType can resolve them; the later passes over the same maps find the full name
            // already set.
            handleDateAndBigDecimal(am);
            AbstractJType ajtype;
            if(am.get("type").equals(OBJECT_NAME)){
                createPojoJava(jCodemodel, am, interfaceName, serviceName);
                // isArray is compared with the string "true", so each property map must have that
                // key; "true" turns the type into an array, e.g. Item[].
                ajtype = jCodemodel.parseType(am.get(IS_ARRAY).equals("true")?BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)am.get("key"))+"[]":BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)am.get("key")));
            }else{
                ajtype = jCodemodel.parseType(am.get(IS_ARRAY).equals("true")?(String)am.get("type")+"[]":(String)am.get("type"));
            }
            String fieldName = StringUtils.uncapitalize((String)am.get("key"));
            // propOrder lists the uncapitalized Java field names, the same names the fields get
            // below, as field access requires.
            arrayp.param(fieldName);
            //生成属性
            JFieldVar field = genClass.field(JMod.PRIVATE, ajtype, fieldName);
            //生成注解
            JAnnotationUse fieldAnno = field.annotate(XmlElement.class);
            fieldAnno.param("name", (String)am.get("key"));

            //生成get方法
            JMethod getMethod = genClass.method(JMod.PUBLIC, ajtype, "get"+StringUtils.capitalize(fieldName));
            JBlock  jbo = getMethod.body();
            jbo._return(field);
            //生成set方法
            JMethod setMethod = genClass.method(JMod.PUBLIC, jCodemodel.VOID, "set"+StringUtils.capitalize(fieldName));
            setMethod.param(ajtype, fieldName);
            JBlock sjbo = setMethod.body();
            sjbo.assign(JExpr._this().ref(fieldName), JExpr.ref(fieldName));
        }
    }

    private static void createInterfaceJava(JCodeModel jCodemodel, Map m, String interfaceName, String serviceName) throws Exception {
        JDefinedClass genClass = jCodemodel._class(BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)m.get(SERVICE_NAME)), EClassType.INTERFACE);
        JAnnotationUse classAnno = genClass.annotate(WebService.class);
        classAnno.param(TARGET_NAMESPACE,(String)m.get(TARGET_NAMESPACE));
        classAnno.param("name", (String)m.get(SERVICE_NAME));
        //生成serviceMethod方法
        Map responsem = (Map) ((List)m.get("responseParams")).get(0);
        handleDateAndBigDecimal(responsem);
        AbstractJType rmtype;
        if(responsem.get("type").equals(OBJECT_NAME)){
            rmtype = jCodemodel.parseType(responsem.get(IS_ARRAY).equals("true")?BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)responsem.get("key"))+"[]":BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)responsem.get("key")));
        }else{
            rmtype = jCodemodel.parseType(responsem.get(IS_ARRAY).equals("true")?(String)responsem.get("type")+"[]":(String)responsem.get("type"));
        }
        JMethod serviceMethod = genClass.method(JMod.PUBLIC, rmtype, (String)m.get(METHOD_NAME));
        JAnnotationUse wrAnno = serviceMethod.annotate(WebResult.class);
        wrAnno.param("name", (String)responsem.get("key"));
        // An empty namespace leaves the result and parameter elements unqualified, while the
        // wrapper elements use the service's targetNamespace.
        wrAnno.param(TARGET_NAMESPACE, "");
        JAnnotationUse requestWAnno = serviceMethod.annotate(RequestWrapper.class);
        requestWAnno.param(LOCAL_NAME, m.get(METHOD_NAME)+REQUEST_OBJECT_SUFFIX);
        requestWAnno.param(TARGET_NAMESPACE, (String)m.get(TARGET_NAMESPACE));
        requestWAnno.param("className" , BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)m.get(METHOD_NAME)) + REQUEST_OBJECT_SUFFIX);
        JAnnotationUse wmAnno = serviceMethod.annotate(WebMethod.class);
        wmAnno.param("action", "urn:"+StringUtils.capitalize((String)m.get(METHOD_NAME)));
        JAnnotationUse responseWAnno = serviceMethod.annotate(ResponseWrapper.class);
        responseWAnno.param(LOCAL_NAME, m.get(METHOD_NAME)+RESPONSE_OBJECT_SUFFIX);
        responseWAnno.param(TARGET_NAMESPACE, (String)m.get(TARGET_NAMESPACE));
        responseWAnno.param("className", BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)m.get(METHOD_NAME))+RESPONSE_OBJECT_SUFFIX);

        List<Map> fields = (List)m.get(REQUEST_PARAMS);
        for(Map am : fields){
            handleDateAndBigDecimal(am);
            AbstractJType ajtype;
            if(am.get("type").equals(OBJECT_NAME)){
                ajtype = jCodemodel.parseType(am.get(IS_ARRAY).equals("true")?BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)am.get("key"))+"[]":BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)am.get("key")));
            }else{
                ajtype = jCodemodel.parseType(am.get(IS_ARRAY).equals("true")?(String)am.get("type")+"[]":(String)am.get("type"));
            }
            JVar pjv = serviceMethod.param(ajtype, (String)am.get("key"));
            JAnnotationUse wpAnno = pjv.annotate(WebParam.class);
            wpAnno.param("name", (String)am.get("key"));
            wpAnno.param(TARGET_NAMESPACE, "");
        }
    }

    /**
     * Generates <ServiceName>Impl, which extends DeeWebServiceFactoryBean, implements the
     * generated interface and publishes as "<serviceName>Service" on port "<serviceName>Port". Its
     * body packs the parameters into a HashMap, calls invokeVMService with
     * "boke_dee_ws_<interface>_<service>", passes the result through castData with the return
     * type's class literal and casts the result to the declared type.
     */
    private static void createImplementsJava(JCodeModel jCodemodel, Map m ,String interfaceName, String serviceName) throws Exception {
        JDefinedClass genClass = jCodemodel._class(BASE_PACKAGE_NAME + interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)m.get(SERVICE_NAME))+"Impl");
        genClass._extends(DeeWebServiceFactoryBean.class);
        genClass._implements(jCodemodel.ref(BASE_PACKAGE_NAME + interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)m.get(SERVICE_NAME))));
        JAnnotationUse classAnno = genClass.annotate(WebService.class);
        classAnno.param("serviceName", m.get(SERVICE_NAME)+"Service");
        classAnno.param("portName", m.get(SERVICE_NAME)+"Port");
        classAnno.param(TARGET_NAMESPACE,(String)m.get(TARGET_NAMESPACE));
        classAnno.param("endpointInterface",BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)m.get(SERVICE_NAME)));
        //生成serviceMethod方法
        Map responsem = (Map) ((List)m.get(RESPONSE_PARAMS)).get(0);
        handleDateAndBigDecimal(responsem);
        AbstractJType rmtype;
        if(responsem.get("type").equals(OBJECT_NAME)){
            rmtype = jCodemodel.parseType(responsem.get(IS_ARRAY).equals("true")?BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)responsem.get("key"))+"[]":BASE_PACKAGE_NAME+ interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)responsem.get("key")));
        }else{
            rmtype = jCodemodel.parseType(responsem.get(IS_ARRAY).equals("true")?(String)responsem.get("type")+"[]":(String)responsem.get("type"));
        }
        JMethod serviceMethod = genClass.method(JMod.PUBLIC, rmtype, (String)m.get(METHOD_NAME));
        JBlock sjbo = serviceMethod.body();
        // The locals pm, vmreturn and returnObject share a scope with the parameters, so no
        // request key may use these names, or the generated code does not compile.
        JVar pmVar = sjbo.decl(jCodemodel.parseType("java.util.Map"),"pm");
        sjbo.assign(pmVar, JExpr._new(jCodemodel.parseType("java.util.HashMap")));

        List<Map> fields = (List)m.get(REQUEST_PARAMS);
        for(Map am : fields){
            handleDateAndBigDecimal(am);
            AbstractJType ajtype;
            if(am.get("type").equals(OBJECT_NAME)){
                ajtype = jCodemodel.parseType(am.get(IS_ARRAY).equals("true")?BASE_PACKAGE_NAME + interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)am.get("key"))+"[]":BASE_PACKAGE_NAME + interfaceName + "."+ serviceName+ "." + StringUtils.capitalize((String)am.get("key")));
            }else{
                ajtype = jCodemodel.parseType(am.get(IS_ARRAY).equals("true")?(String)am.get("type")+"[]":(String)am.get("type"));
            }
            serviceMethod.param(ajtype, (String)am.get("key"));
            // Each key is both the Java parameter name and the map key, e.g. key "id" yields
            // pm.put("id", id), so keys must be valid Java identifiers.
            sjbo.add(pmVar.invoke("put").arg((String)am.get("key")).arg(JExpr.ref((String)am.get("key"))));
        }
        JVar vmreturnVar = sjbo.decl(jCodemodel.parseType("Object"),"vmreturn");
        sjbo.assign(vmreturnVar, JExpr._super().invoke("invokeVMService").arg("boke_dee_ws_"+interfaceName+"_"+serviceName).arg(JExpr.ref("pm")));

        AbstractJClass utilClass = jCodemodel.ref(WebServiceUtils.class);
        // For an array return type the class literal is e.g. Item[].class, which makes castData
        // take its List branch.
        JInvocation castMethod = utilClass.staticInvoke("castData").arg(JExpr.dotClass(rmtype)).arg(JExpr.ref("vmreturn"));
        JVar returnObject = sjbo.decl(jCodemodel.parseType("Object"),"returnObject");
        sjbo.assign(returnObject , castMethod);
        sjbo._return(JExpr.cast(rmtype, returnObject));
    }

    /**
     * Only these two short names are rewritten; every other type string is passed to parseType
     * unchanged.
     */
    private static void handleDateAndBigDecimal(Map m) {
        if("Date".equals(m.get("type"))){
            m.put("type", "java.util.Date");
        }
        if("BigDecimal".equals(m.get("type"))){
            m.put("type", "java.math.BigDecimal");
        }
    }

    /**
     * Produces a placeholder JSON array with one element per declared field of the operation's
     * input class, in field order. For fields String id and List<Item> items it gives
     * ["java.lang.String", [{...Item fields...}]], with nested classes described by
     * generatorObjectByClass.
     */
    public static String generatorJsonForWS(String ws_path , String ws_method,String username,String pw) throws Exception {
        Class fatherClass = getWSClientClass(ws_path,ws_method,username,pw);
        Field[] fields = fatherClass.getDeclaredFields();
        List<Object> values = new ArrayList<Object>();
        for(int i=0;i<fields.length;i++){
            Class cs = fields[i].getType();
            //基础类型或java类 和对象类型
            if((cs.getName().startsWith("java") && !cs.getName().equals("java.util.List")) || (cs.getPackage() == null)){
                if(cs.isAssignableFrom(XMLGregorianCalendar.class)){
                    values.add(Date.class.getName());
                }else{
                    values.add(cs.getName());
                }
            }else if(cs.getName().equals("java.util.List")){
                //list类型
                List lv = new ArrayList();
                // A List field must be declared with a concrete class argument, since the first
                // type argument is cast to Class.
                Class detailClass = (Class)((ParameterizedType)fields[i].getGenericType()).getActualTypeArguments()[0];
                if(needReflect(detailClass)){
                    lv.add(generatorObjectByClass(detailClass));
                    values.add(lv);
                }else{
                    lv.add(detailClass.getName());
                    values.add(lv);
                }
            }else{
                values.add(generatorObjectByClass(cs));
            }
        }
        return JavaFormatJson.formatJson(JSONUtil.toJson(values));
    }

    /**
     * Uses the thread's default bus unless both credentials are non-empty. In that case a private
     * bus sets basic authorization on every HTTP conduit it configures and is shut down in the
     * finally block, while the default bus is left running.
     */
    private static Class getWSClientClass(String ws_path,String ws_method,String username,String pw) throws Exception{
        Bus bus = BusFactory.getThreadDefaultBus();
        Bus authBus = null;
        if(username!=null && pw!=null && !"".equals(username) && !"".equals(pw)){
            bus = authBus = BusFactory.newInstance().createBus();
            bus.setExtension(new HTTPConduitConfigurer(){
                @Override
                public void configure(String name, String address, HTTPConduit httpConduit) {
                    AuthorizationPolicy authorization = new AuthorizationPolicy();
                    authorization.setUserName(username);
                    authorization.setPassword(pw);
                    httpConduit.setAuthorization(authorization);

                    HttpAuthSupplier supplier = new DefaultBasicAuthSupplier();
                    httpConduit.setAuthSupplier(supplier);
                }
            }, HTTPConduitConfigurer.class);
        }
        try {
            DeeWsDynamicClientFactory ddcf = new DeeWsDynamicClientFactory(bus);
            Client client = ddcf.createClient(ws_path,new ArrayList<String>(){
			private static final long serialVersionUID = 1L;
		{
                // A binding customization read from the class path is applied when the dynamic
                // client generates its JAXB classes.
                add("/com/vellelia/dee/integration/transformer/extobject/simple-binding.xjb");
            }});
            JAXBUtils.S2JJAXBModel  model = ddcf.getIntermediateModel();
            // The operation is looked up by ws_method in the service's namespace, so it must be
            // the operation's exact local name; only the first input message part is used.
            MessagePartInfo mpi = client.getEndpoint().getEndpointInfo().getService().getInterface().getOperation(new QName(client.getEndpoint().getService().getName().getNamespaceURI(), ws_method)).getInput().getMessageParts().get(0);
            QName name ;
            // A document-style part is identified by its element QName, any other part by its type
            // QName; either one is the key into the JAXB model.
            if( mpi.isElement() ){
                name = mpi.getElementQName();
            }else{
                name = mpi.getTypeQName();
            }
            return getClassByName(model,name);
        } finally {
            if(authBus != null){
                authBus.shutdown(true);
            }
        }
    }

    /**
     * The binary name keeps nested classes loadable, e.g. Outer$Inner. A QName with no mapping
     * fails the Assert with the QName in the message, and primitive types are resolved through
     * PrimitiveUtils instead of a class loader.
     */
    private static Class<?> getClassByName(JAXBUtils.S2JJAXBModel model,QName qname) throws ClassNotFoundException{
        JAXBUtils.Mapping mapping = model.get(qname);
        Assert.notNull(mapping,"根据["+qname+"]获取不到相关方法!");
        JAXBUtils.JType jType = mapping.getType().getTypeClass();
        Class<?> cls;
        if(!jType.isPrimitive()){
            cls = ClassLoaderUtils.loadClass(jType.binaryName(), DeeWebserviceTransformer.class);
        }else{
            cls = PrimitiveUtils.getClass(jType.fullName());
        }
        return cls;
    }

    private static Map generatorObjectByClass(Class<?> c) throws Exception {
        Map map = new HashMap();
        setDefaultValue(c,map);
        return map;
    }

    /**
     * Only the class's own non-static fields are described, not inherited ones. The checks run in
     * a fixed order: List, Date, XMLGregorianCalendar, array, Map, a field of the class's own
     * type, then any other class, which recurses into a nested map. A field of the class's own
     * type is recorded by name, which stops that recursion.
     */
    private static void setDefaultValue(Class<?> c, Map map) throws Exception{
        Field[] declaredFields = c.getDeclaredFields();
        for (Field declaredField : declaredFields) {
            if(Modifier.isStatic(declaredField.getModifiers())){
                continue;
            }
            declaredField.setAccessible(true);
            Class<?> type = declaredField.getType();

            // String, BigDecimal, primitives and their wrappers are leaves and are recorded by
            // class name.
            if(needReflect(type)){

                if(type.isAssignableFrom(List.class)){
                    handleList(declaredField, map);
                    continue;
                }
                if(type.isAssignableFrom(Date.class)){
                    map.put(declaredField.getName(), Date.class.getName());
                    continue;
                }
                if(type.isAssignableFrom(XMLGregorianCalendar.class)){
                    map.put(declaredField.getName() , Date.class.getName());
                    continue;
                }
                if(type.isArray()){
                    handleArray(declaredField, map, type);
                    continue;
                }
                if(type.isAssignableFrom(Map.class) ){
                    map.put(declaredField.getName(), Map.class.getName());
                    continue;
                }
                if(type == c){
                    map.put(declaredField.getName(), type.getName());
                    continue;
                }
                Map map1 = new HashMap();
                map.put(declaredField.getName(), map1);
                setDefaultValue(type, map1);
            }else{
                map.put(declaredField.getName(), type.getName());
            }
        }
    }

    /**
     * Returns false for leaf types, e.g. int, Integer or String, and true for other classes such
     * as Item or Date, which setDefaultValue then handles.
     */
    private static boolean needReflect(Class<?> c){
        return c != BigDecimal.class && c != String.class && !c.isPrimitive() && !isBaseTypePackaging(c);
    }

    private static boolean isBaseTypePackaging(Class<?> c){
        return c.equals(Integer.class)||
                c.equals(Byte.class)||
                c.equals(Long.class)||
                c.equals(Double.class)||
                c.equals(Float.class)||
                c.equals(Character.class)||
                c.equals(Short.class)||
                c.equals(Boolean.class);
    }

    /**
     * The map for a nested element class is put into the list before setDefaultValue fills it;
     * because the same reference is shared, the fields still appear. A raw List field adds no
     * entry at all.
     */
    private static void handleList(Field declaredField, Map map) throws Exception{
        List dataList = new ArrayList();
        Type genericType = declaredField.getGenericType();
        if(genericType instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) genericType;
            Class<?> type = (Class<?>) pt.getActualTypeArguments()[0];
            if(needReflect(type)){
                Map map1 = new HashMap();
                dataList.add(map1);
                map.put(declaredField.getName(), dataList);
                setDefaultValue(type,map1);
            }else{
                dataList.add(type.getName());
                map.put(declaredField.getName(), dataList);
            }
        }
    }

    /**
     * A primitive component type gets a one-slot Object[], because Array.newInstance would create
     * e.g. int[], which cannot be used as an Object[]; the single slot is the placeholder for one
     * element.
     */
    private static void handleArray(Field declaredField, Map map, Class<?> c) throws Exception {
        Class<?> componentType = c.getComponentType();
        Object[] oArray = componentType.isPrimitive() ? new Object[1] : getObjectArray(componentType);
        if(needReflect(componentType)){
            Map map1 = new HashMap();
            oArray[0] = map1;
            map.put(declaredField.getName(), oArray);
            setDefaultValue(componentType,map1);
        }else{
            oArray[0] = componentType.getName();
            map.put(declaredField.getName(), oArray);
        }
    }

    /**
     * Creates a one-element array of the given component class; the cast to T[] is unchecked.
     */
    private static <T> T[] getObjectArray(Class<?> c) {
        return (T[]) Array.newInstance(c, 1);
    }

    /**
     * Deserializes bytes with DeeObjectInputStream, passing the interface and service names
     * through; try-with-resources closes the stream after one object is read.
     */
    public static Object fromByteArray(String interfaceName, String serviceName, byte[] bytes) throws IOException, ClassNotFoundException {
        try (DeeObjectInputStream o = new DeeObjectInputStream(interfaceName, serviceName, new ByteArrayInputStream(bytes))){
            return o.readObject();
        }
    }

}
