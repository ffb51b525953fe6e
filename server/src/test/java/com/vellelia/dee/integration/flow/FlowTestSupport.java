/*
 * Shares one Spring Boot server on a random port across the flow tests, using a workspace and a
 * free RMI port fixed once per JVM. Tests build interfaces as files: deploy writes the deploy
 * records under dee_Config/deployConfig and the integration XML under dee_Config/configs,
 * assembled from the inbound, channel, step and groovy snippets. Each test then calls
 * icm.loadNewIntegrationContext to load what it wrote. Before each test, loadContexts points icm
 * at the integration configs root with the xml extension, so files must be written before the
 * load.
 */
package com.vellelia.dee.integration.flow;

import com.vellelia.dee.integration.DeeAutoConfiguration;
import com.vellelia.dee.integration.IntegrationRuntimeInit;
import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.FileReadUtil;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * One server for all flow tests, on a temporary workspace whose interface folders the tests fill;
 * the licence check is not passed: each test starts at the runtime's own work behind it.
 */
@SpringBootTest(classes = DeeAutoConfiguration.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class FlowTestSupport {

	static final Path WORKSPACE;

	static final int RMI_PORT;

	static {
		try {
			// the workspace paths are fixed once per JVM (DeployConstant): another test's stays
			try {
				// getWorkDir throws while no work dir is set, and only then is a new temp
				// directory set; otherwise an earlier class's workspace is kept.
				DeeDeployWork.getInstance().getWorkDir();
			} catch (RuntimeException unset) {
				DeeDeployWork.getInstance().setWorkDir(Files.createTempDirectory("dee-flows").toString());
			}
			WORKSPACE = Paths.get(DeeDeployWork.getInstance().getWorkDir());
			// Port 0 yields a free port, released at once so the RMI registry can bind it.
			try (ServerSocket s = new ServerSocket(0)) {
				RMI_PORT = s.getLocalPort();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry settings) {
		// Registered before the context starts, so the runtime uses this RMI port and workspace
		// root.
		settings.add("dee.properties[rmi_port]", () -> RMI_PORT);
		settings.add("dee.properties[bokedee_workspace_config-root]", WORKSPACE::toString);
	}

	/** the start's runner, whose licence check refuses here */
	@MockBean
	IntegrationRuntimeInit runtimeInit;

	@Autowired
	IntegrationContextManage icm;

	@LocalServerPort
	int port;

	@BeforeEach
	void loadContexts() {
		// Set before every test because icm is one shared bean.
		icm.setConfigFileRoot(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
		icm.setFileExt("xml");
		// Exposes the random port as the system property server.port.
		System.setProperty("server.port", String.valueOf(port));
	}

	/** The header and footer the console's build puts around each integration XML. */
	static final Map<String, String> FIX = JSONUtil.fromJsonToMap(FileReadUtil.readFileWithCl("coreConfig/fixConfig/integrationFixInfo.json"));

	/**
	 * An interface as the console keeps and builds it: its deploy records (the service's first
	 * "normal" processor given as JSON) and, in configs/&lt;interface&gt;/, the common beans, the
	 * service's flow and special-config.properties.
	 */
	static void deploy(String ifName, String svcName, String processorJson, String flowXml, String special) {
		// The deploy records: interface, service with enable true, and processorJson as the
		// service's only "normal" processor.
		String d = "deployConfig/Interfaces/" + ifName + "/";
		write(d + "Interface.json", "{\"id\":\"" + ifName + "\",\"text\":\"" + ifName + "\"}");
		write(d + "Services.json", "[{\"id\":\"" + svcName + "\",\"parentId\":\"" + ifName + "\",\"text\":\"" + svcName
				+ "\",\"enable\":\"true\"}]");
		write(d + svcName + "_MessageProcessor.json", "{\"normal\":[" + processorJson + "]}");
		String c = "configs/" + ifName + "/";
		// The shared beans that channel() and the log setup refer to by id, so this file must sit
		// in the same interface folder as each flow.
		write(c + "common-config.bokedee.xml", FIX.get("header") + "\n"
				+ "<bean id=\"propertiesObject\" class=\"com.vellelia.dee.integration.transformer.extobject.PropertiesObject\"/>\n"
				+ "<bean id=\"deeDefaultInterceptor\" class=\"com.vellelia.dee.integration.channel.interceptor.DeeDefaultInterceptor\"/>\n"
				+ "<bean id=\"serviceCheckInterceptor\" class=\"com.vellelia.dee.integration.channel.interceptor.ServiceCheckInterceptor\"/>\n"
				+ "<bean id=\"ramUsageEstimatorInterceptor\" class=\"com.vellelia.dee.integration.channel.interceptor.RamUsageEstimatorInterceptor\"/>\n"
				+ "<bean id=\"nodeLogOperate\" class=\"com.vellelia.dee.integration.channel.interceptor.log.FileSystemLogImpl\"/>\n"
				+ "<bean id=\"nodeLogInterceptor\" class=\"com.vellelia.dee.integration.channel.interceptor.NodeLogInterceptor\">"
				+ "<property name=\"nodeLogOperate\" ref=\"nodeLogOperate\"/></bean>\n" + FIX.get("footer"));
		// Each flow file is wrapped in the same FIX header and footer as the common file.
		write(c + svcName + ".bokedee.xml", FIX.get("header") + "\n" + flowXml + FIX.get("footer"));
		// Holds switches such as autoRun and startIndex.
		write(c + "special-config.properties", special);
	}

	/** The inbound RMI gateway of a flow: the loop-back every entry point sends to. */
	static String inbound(String requestChannel) {
		// The bean id is the channel name plus _gateway; the tests reach it over RMI by the
		// channel name under the rmiGateway prefix.
		return "<bean id=\"" + requestChannel + "_gateway\" class=\"com.vellelia.dee.integration.rmi.RmiInboundGateway\">"
				+ "<property name=\"requestChannelName\" value=\"" + requestChannel + "\"/>"
				+ "<property name=\"registryPort\" value=\"" + RMI_PORT + "\"/></bean>\n";
	}

	/** A flow channel with the interceptors the console puts on every node. */
	static String channel(String id, boolean start, String ifName, String svcName, String node) {
		// Bean ids are used directly as names and ids in the properties map; only a start node
		// also gets serviceCheckInterceptor.
		return "<bean id=\"" + id + "\" class=\"com.vellelia.dee.integration.channel.DeeNormolChannel\">"
				+ "<property name=\"isStartNode\" value=\"" + start + "\"/><property name=\"isPackageMessage\" value=\"true\"/>"
				+ "<property name=\"propertiesObject\" ref=\"propertiesObject\"/>"
				+ "<property name=\"properties\"><map><entry key=\"interfaceName\" value=\"" + ifName + "\"/>"
				+ "<entry key=\"serviceName\" value=\"" + svcName + "\"/><entry key=\"interfaceId\" value=\"" + ifName + "\"/>"
				+ "<entry key=\"serviceId\" value=\"" + svcName + "\"/><entry key=\"id\" value=\"" + id + "\"/>"
				+ "<entry key=\"Transformer_Name\" value=\"" + node + "\"/><entry key=\"isNormal\" value=\"1\"/></map></property>"
				+ "<property name=\"interceptors\"><list><ref bean=\"deeDefaultInterceptor\"/>"
				+ (start ? "<ref bean=\"serviceCheckInterceptor\"/>" : "")
				+ "<ref bean=\"nodeLogInterceptor\"/><ref bean=\"ramUsageEstimatorInterceptor\"/></list></property></bean>\n";
	}

	/** A step: DeeIntergrationTransformer running a DeeTransformer with the given properties. */
	static String step(String input, String output, String name, String transformerClass, String entries) {
		// With a null output the output-channel attribute is left out, so the step's result goes
		// back as the reply to the caller.
		return "<int:service-activator input-channel=\"" + input + "\"" + (output == null ? "" : " output-channel=\"" + output + "\"")
				+ " method=\"execute\"><bean class=\"com.vellelia.dee.integration.DeeIntergrationTransformer\">"
				+ "<property name=\"properties\"><map><entry key=\"transformerName\" value=\"" + name + "\"/>"
				+ "<entry key=\"transformerClass\" value=\"" + transformerClass + "\"/>" + entries
				+ "</map></property></bean></int:service-activator>\n";
	}

	static String groovy(String input, String output, String name, String script) {
		// The script sits in CDATA, so quotes and angle brackets need no escaping, though a script
		// containing "]]>" would end the section.
		return step(input, output, name, "com.vellelia.dee.integration.transformer.GroovyTransformer",
				"<entry key=\"script\"><value><![CDATA[" + script + "]]></value></entry>");
	}

	static Path write(String relative, String text) {
		try {
			// Paths are relative to WORKSPACE/dee_Config; missing parents are created, and an
			// existing file is overwritten.
			Path p = WORKSPACE.resolve("dee_Config").resolve(relative);
			Files.createDirectories(p.getParent());
			return Files.write(p, text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
