package com.vellelia.dee.integration.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vellelia.dee.integration.rmi.RmiInboundGateway;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.config.EnableIntegration;

/**
 * The steps that call a flow of the same server over RMI (rmi://localhost:$rmi_port), against this
 * program's RmiInboundGateway on a free port whose channel "orders" answers "got " + payload.
 */
class RmiStepsTest {

	static final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

	static AnnotationConfigApplicationContext flow;

	static HttpServer http;

	static int port;

	@EnableIntegration
	static class Flow {
		@Bean
		DirectChannel orders() {
			return new DirectChannel();
		}

		@ServiceActivator(inputChannel = "orders")
		public String answer(Object payload) {
			received.add(payload);
			return "got " + payload;
		}

		@Bean
		RmiInboundGateway ordersGateway() {
			RmiInboundGateway gateway = new RmiInboundGateway();
			gateway.setRequestChannelName("orders");
			gateway.setRegistryPort(port);
			return gateway;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("rmi_port", String.valueOf(port));
		flow = new AnnotationConfigApplicationContext(Flow.class);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] b = ("http " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		});
		http.start();
	}

	@AfterAll
	static void stop() {
		flow.close();
		http.stop(0);
		System.clearProperty("rmi_port");
	}

	@Test
	void invokeIntegrationRmiCallsTheFlowOncePerElement() throws Throwable {
		assertEquals(Arrays.asList("got a", "got b"),
				Steps.message("InvokeIntegrationRMITransformer", Arrays.asList("a", "b"), "requestChannel", "orders", "useList", false).getPayload());
	}

	@Test
	void dispatchVmMutiThreadSendsEachElementInTheBackground() throws Throwable {
		received.clear();
		List<String> payload = Arrays.asList("a", "b");
		assertEquals(payload, Steps.message("DispatchVMMutiThreadTransformer", payload, "dispatchService", "orders", "useList", true, "taskExecutor",
				new SimpleAsyncTaskExecutor()).getPayload());
		Object first = received.poll(10, TimeUnit.SECONDS), second = received.poll(10, TimeUnit.SECONDS);
		assertTrue(Arrays.asList(first, second).containsAll(Arrays.asList(Collections.singletonList("a"), Collections.singletonList("b"))),
				first + " " + second);
	}

	@Test
	void dispatchWithEditRoutesEachElementByItsExpression() throws Throwable {
		Map<String, Object> vm = new HashMap<>(), web = new HashMap<>(), other = new HashMap<>();
		vm.put("expression", "#[map-payload:type]");
		vm.put("value", "vm");
		vm.put("vmUrl", "orders");
		web.put("expression", "#[map-payload:type]");
		web.put("value", "http");
		web.put("httpUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/in");
		List<Map<String, Object>> payload = Arrays.asList(Collections.singletonMap("type", "vm"), Collections.singletonMap("type", "http"),
				Collections.singletonMap("type", "x"));
		List<?> out = (List<?>) Steps.message("DispatchWithEditTransformer", payload, "useList", false, "urlDataMap", Arrays.asList(vm, web)).getPayload();
		assertEquals("got {type=vm}", out.get(0));
		assertTrue(((String) out.get(1)).startsWith("http <") && ((String) out.get(1)).contains("<string>http</string>"), (String) out.get(1));
		assertEquals(payload.get(2), out.get(2));
	}

	@Test
	void invokeIntegrationRmiForTimingSendsTheTimeAndLogsTheRun() throws Throwable {
		try {
			DeeDeployWork.getInstance().getWorkDir();
		} catch (RuntimeException noWorkDirYet) {
			DeeDeployWork.getInstance().setWorkDir(Files.createTempDirectory("dee-work").toString());
		}
		String reply = (String) Steps.message("InvokeIntegrationRMIForTimingTransformer", "tick", "requestChannel", "orders", "jobtype", "job",
				"timingTaskId", "t7", "interfaceName", "i", "serviceName", "s").getPayload();
		assertTrue(reply.startsWith("got " + new SimpleDateFormat("yyyy-MM-dd").format(new Date())), reply);
		Date now = new Date();
		String log = new String(Files.readAllBytes(Paths.get(DeployConstant.LOG_TIMINGTASK_PATH, "job", "t7",
				new SimpleDateFormat("yyyyMMdd").format(now), new SimpleDateFormat("HH").format(now) + ".txt")), StandardCharsets.UTF_8);
		assertTrue(log.contains("\"isSuccess\":true") && log.contains("\"timingTaskId\":\"t7\""), log);
	}

	@Test
	void aChannelWithoutGatewayFails() {
		assertThrows(RuntimeException.class,
				() -> Steps.message("InvokeIntegrationRMITransformer", "a", "requestChannel", "nothing", "useList", false));
	}
}
