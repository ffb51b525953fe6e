/*
 * Starts the real application twice on an empty workspace, with a random server port and a free
 * RMI port, and expects both starts to fail at the licence check. The first has no licence file;
 * the second has one of the right shape but no valid content, and its refusal must match what
 * verifyMaxInterface(0) returns. The workspace folders and files the start laid out before
 * refusing are checked after the second run.
 */
package com.vellelia.dee.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.lic.parse.LicUtils;
import com.vellelia.dee.web.util.LicInfoVerify;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;

/**
 * The program's start, as DeeApplication runs it, on an empty workspace: it lays out dee_Config
 * and stops at the licence check.
 */
class DeeApplicationStartTest {

    private static Throwable start(Path workspace) throws Exception {
        int rmiPort;
        try (ServerSocket s = new ServerSocket(0)) {
            rmiPort = s.getLocalPort();
        }
        // Any Throwable passes; the start is expected to fail, wrapped in whatever layers Spring
        // adds.
        Throwable thrown = assertThrows(Throwable.class, () -> SpringApplication.run(DeeAutoConfiguration.class,
                "--server.port=0", "--dee.properties[bokedee_workspace_config-root]=" + workspace,
                "--dee.properties[rmi_port]=" + rmiPort));
        // Walks to the innermost cause, which carries the licence check's message.
        while (thrown.getCause() != null) {
            thrown = thrown.getCause();
        }
        return thrown;
    }

    @Test
    void startLaysOutTheWorkspaceAndStopsAtTheLicenceCheck(@TempDir Path workspace) throws Exception {
        assertEquals("lic file not found!", start(workspace).getMessage());

        // Three pieces joined with the licence split key give the file the parser's shape without
        // valid content.
        String notALicence = String.join(LicUtils.BOKEDEE_SPLIT_KEY, "AAAA", "BBBB", "CCCC");
        Files.write(workspace.resolve("dee.lic"), notALicence.getBytes(StandardCharsets.UTF_8));
        Throwable refusal = start(workspace);

        // The expected text comes from calling the check directly here, so the message is not
        // written into the test.
        assertEquals(LicInfoVerify.verifyMaxInterface(0), refusal.getMessage());
        // Created during startup, before the licence check refused.
        File baseConfig = workspace.resolve("dee_Config/deployConfig/BaseConfig").toFile();
        assertTrue(new File(baseConfig, "SystemConfig.json").isFile());
        assertTrue(workspace.resolve("dee_Config/configs").toFile().isDirectory());
        assertTrue(workspace.resolve("dee_Config/userinfo/operator.json").toFile().isFile());
    }
}
