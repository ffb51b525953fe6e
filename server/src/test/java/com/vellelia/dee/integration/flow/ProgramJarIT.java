/*
 * Starts the built jar in a child JVM through Spring Boot's PropertiesLauncher, with the test
 * classes on loader.path and BehindTheLicence as loader.main, so the packaged classes boot without
 * the usual startup runner. The test deploys the greeter interface first and waits for the child's
 * marker line in its log. It then calls the generated SOAP greeter over HTTP, posts the shutdown
 * action, and checks that the process ends with exit code 0.
 */
package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.DeeAutoConfiguration;
import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * The packaged program in a JVM of its own, its classes read from the jar's nested jars as
 * java -jar reads them (after mvn package: failsafe): a generated SOAP endpoint compiles and
 * answers, and DeeStop.do ends the program.
 */
class ProgramJarIT {

	/** The jar's program behind the licence check: the start's runner left out, the interfaces loaded. */
	public static class BehindTheLicence {
		public static void main(String[] args) {
			// The work directory must be set before the context starts, because the deployment
			// work reads it while loading.
			DeeDeployWork.getInstance().setWorkDir(System.getProperty("bokedee.workspace.config-root"));
			SpringApplication app = new SpringApplication(DeeAutoConfiguration.class);
			// The bean factory post-processor removes the integrationRuntimeInit definition before
			// any bean is created, so that runner never runs. The loading it would do is done by
			// hand once run returns.
			app.addInitializers(c -> c.addBeanFactoryPostProcessor(
					f -> ((BeanDefinitionRegistry) f).removeBeanDefinition("integrationRuntimeInit")));
			IntegrationContextManage icm = app.run(args).getBean(IntegrationContextManage.class);
			icm.setConfigFileRoot(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
			icm.setFileExt("xml");
			icm.loadNewIntegrationContext();
			// The test polls the log file for this exact text to know that the interfaces are
			// loaded.
			System.out.println("-- loaded --");
		}
	}

	@Test
	void soapEndpointIsCompiledInThePackagedProgramAndDeeStopEndsIt() throws Exception {
		FlowJobsTest.deployGreeter();
		int port;
		// Binding port 0 and closing the socket again finds a port that is free for the child's
		// server.port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Takes the first file in target that matches dee-server-*.jar, so mvn package must
		// already have built it.
		File[] jar = new File("target").listFiles((d, n) -> n.matches("dee-server-.*\\.jar"));
		File out = new File("target/program-jar-it.log");
		String ws = FlowTestSupport.WORKSPACE.toString();
		// The workspace and RMI port go in both as a system property and as dee.properties
		// entries, the same values the in-process flow tests use.
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbokedee.workspace.config-root=" + ws,
				"-Djava.io.tmpdir=target", "-Dloader.path=target/test-classes", "-Dloader.main=" + BehindTheLicence.class.getName(), "-cp", jar[0].getPath(),
				"org.springframework.boot.loader.PropertiesLauncher", "--server.port=" + port,
				"--dee.properties[bokedee_workspace_config-root]=" + ws, "--dee.properties[rmi_port]=" + FlowTestSupport.RMI_PORT)
				.redirectErrorStream(true).redirectOutput(out).start();
		try {
			// Waits at most 360 × 500 ms = 3 minutes, ending early once the child exits or prints
			// the marker; if loading never finished, the greet call below fails.
			for (int i = 0; i < 360 && program.isAlive() && !new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8)
					.contains("-- loaded --"); i++) {
				Thread.sleep(500);
			}
			String reply = FlowJobsTest.greet(port, "u", "p").getBody();
			assertTrue(reply.contains(">hi dee</greeting>"), reply);

			String stop = new TestRestTemplate().postForObject("http://127.0.0.1:" + port + "/DeeStop.do?action=shutdown", null,
					String.class);
			// The shutdown action answers with this text before the JVM goes down; waitFor then
			// gives it 60 seconds to end, with exit code 0.
			assertEquals("Shutdown hook executing!!!", stop.trim());
			assertTrue(program.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, program.exitValue());
		} finally {
			// Has no effect once the child has exited; otherwise it kills the child so that a
			// failed assertion does not leave it running.
			program.destroyForcibly();
		}
	}
}
