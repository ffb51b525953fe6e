package com.vellelia.testapps;

import static org.mockito.ArgumentMatchers.anyInt;

import com.vellelia.dee.integration.DeeAutoConfiguration;
import com.vellelia.dee.integration.IntegrationRuntimeInit;
import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.integration.configfilesync.SyncRealization;
import com.vellelia.dee.integration.configfilesync.websocket.WebSocketClientMethod;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.LicInfoVerify;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * A config-sync client for ConfigSyncTest: the same program (DeeAutoConfiguration) in a JVM of its
 * own, since the workspace (DeeDeployWork, DeployConstant) and the sync settings (system
 * properties) are one per JVM. Arguments: the workspace, then the program's settings. The start's
 * runner, whose licence check refuses here, is replaced; this does what it does for a client once
 * the licence is read (setupUpdate). On the line "reload" it runs the client's reload behind the
 * licence check (on the websocket's thread the check refuses it), then prints "reloaded".
 */
public class SyncClientProgram {

	@Bean
	IntegrationRuntimeInit integrationRuntimeInit() {
		return Mockito.mock(IntegrationRuntimeInit.class);
	}

	public static void main(String[] args) throws Exception {
		DeeDeployWork.getInstance().setWorkDir(args[0]);
		SpringApplication app = new SpringApplication(DeeAutoConfiguration.class, SyncClientProgram.class);
		app.setAllowBeanDefinitionOverriding(true);
		ConfigurableApplicationContext ctx = app.run(Arrays.copyOfRange(args, 1, args.length));
		IntegrationContextManage icm = ctx.getBean(IntegrationContextManage.class);
		icm.setConfigFileRoot(DeployConstant.DEE_INTEGRATION_CONFIGS_ROOT);
		icm.setFileExt("xml");
		System.out.println("client port=" + ctx.getEnvironment().getProperty("local.server.port"));
		System.out.println("client setup: " + ctx.getBean(SyncRealization.class).getSyncClientMethod().setupUpdate());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if ("reload".equals(line)) {
				try (MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class)) {
					lic.when(() -> LicInfoVerify.verifyMaxInterface(anyInt())).thenReturn("success");
					ctx.getBean(WebSocketClientMethod.class).stopAndReloadService();
				}
				System.out.println("client reloaded");
			}
		}
		ctx.close();
		System.exit(0);
	}
}
