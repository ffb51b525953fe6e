/*
 * Base for Spring Boot tests that drive the console through MockMvc on a fresh workspace. A static
 * block creates the temporary workspace and picks a free RMI port before any context exists, and
 * settings passes both to the application as dee.properties. Each request signs in as the built-in
 * account to get a token and posts a multipart form; write and read place and check files under
 * the workspace's dee_Config folder. The start-time runner bean is mocked, so its context setup is
 * repeated by hand before each test.
 */
package com.vellelia.dee.integration;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.web.account.LoginManager;
import com.vellelia.dee.web.account.TokenManager;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.LicInfoVerify;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.mock.web.MockPart;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/**
 * The server on a fresh workspace for the administrative jobs, signed in as the built-in
 * administrator; the start's runner (whose licence check refuses here) is mocked.
 */
@SpringBootTest(classes = DeeAutoConfiguration.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class AdminTestSupport {
	protected static final Path WORK;
	protected static final int RMI_PORT;
	static {
		try {
			// Static so the folder and port exist before Spring reads the dynamic properties.
			WORK = Files.createTempDirectory("admin");
			// Binding port 0 and closing finds a port that is free now; it is released before the
			// application binds it.
			try (ServerSocket s = new ServerSocket(0)) {
				RMI_PORT = s.getLocalPort();
			}
		} catch (IOException e) {
			// A static initializer cannot throw a checked exception, so the failure is wrapped.
			throw new UncheckedIOException(e);
		}
		// Set before any context starts, so deployment work uses the same workspace.
		DeeDeployWork.getInstance().setWorkDir(WORK.toString());
	}

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry settings) {
		settings.add("dee.properties[rmi_port]", () -> RMI_PORT);
		settings.add("dee.properties[bokedee_workspace_config-root]", WORK::toString);
	}

	/**
	 * Replaces the runner bean in the context, so its start-time work does not run.
	 */
	@MockBean
	protected IntegrationRuntimeInit runtimeInit;
	@Autowired
	protected MockMvc mvc;
	@Autowired
	protected IDeployDataAccess dao;
	@Autowired
	protected IntegrationContextManage icm;

	/** What the start's runner sets before it loads the contexts. */
	@BeforeEach
	void contextRoot() {
		// Each test needs the configuration root and file extension the mocked runner would have
		// set.
		icm.setConfigFileRoot(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
		icm.setFileExt("xml");
	}

	/** A console action (multipart, so a part can carry a file), its answer as text. */
	protected String call(String path, MockPart part, String... params) throws Exception {
		return perform(path, part, params).getContentAsString(StandardCharsets.UTF_8);
	}

	protected org.springframework.mock.web.MockHttpServletResponse perform(String path, MockPart part,
			String... params) throws Exception {
		// A fresh token for every call, from the account found by name and the administrator
		// password system property.
		String token = TokenManager.getInstance().add(new LoginManager().findAccount("bokedee",
				System.getProperty(LoginManager.ADMIN_PASSWORD_PROPERTY), dao));
		MockMultipartHttpServletRequestBuilder rb = multipart("/" + path);
		rb.header("token", token);
		if (part != null) {
			rb.part(part);
		}
		// Params come as name and value pairs, so their count must be even; ("a","1","b","2")
		// sends a=1 and b=2.
		for (int i = 0; i < params.length; i += 2) {
			rb.param(params[i], params[i + 1]);
		}
		return mvc.perform(rb).andReturn().getResponse();
	}

	/** Past the licence check, which refuses on this machine (tests begin behind it). */
	protected static MockedStatic<LicInfoVerify> behindTheLicenceCheck() {
		// A static mock applies on the creating thread until closed, so callers close it, e.g.
		// with try-with-resources.
		MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class);
		lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
		lic.when(() -> LicInfoVerify.verifyMaxInterface(anyInt())).thenReturn("success");
		return lic;
	}

	protected static Path write(String relative, String text) throws IOException {
		Path p = WORK.resolve("dee_Config").resolve(relative);
		// Parent folders are created, so any relative path under dee_Config can be written.
		Files.createDirectories(p.getParent());
		return Files.write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	protected static String read(String relative) throws IOException {
		Path p = WORK.resolve("dee_Config").resolve(relative);
		// A missing file reads as "", so callers can assert on contents without checking
		// existence.
		return Files.isRegularFile(p) ? Files.readString(p) : "";
	}
}
