/*
 * Checks config sync between this server, started as config server, and a client running
 * SyncClientProgram in a second JVM with its own workspace and ports. The test builds an "orders"
 * interface through the console, starts the client, then waits on files and the client's output:
 * the built flow appears, the client's old configuration is zipped into configbackup and replaced,
 * and its reload stops at the licence check. With the check mocked, console calls make the server
 * ask the client to update and both sides' logs are checked. Finally "reload" on the client's
 * standard input makes it reload and answer HTTP on its own port.
 */
package com.vellelia.dee.integration.configfilesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.AdminTestSupport;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.testapps.SyncClientProgram;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Config sync over the /configfilesync websocket: this server (config_server true) and a client,
 * the same program in another JVM on its own port and workspace (SyncClientProgram), which takes
 * the server's interfaces, backs up its own, rebuilds and reloads, and runs the synced flow; the
 * console's configFileSyncController.do and the page that GET /configfilesync shows.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class ConfigSyncTest extends AdminTestSupport {
	static final String SYNC = "configFileSyncController.do", SAVE = "interfaceInfoSaveController.do";

	@DynamicPropertySource
	static void configServer(DynamicPropertyRegistry settings) {
		settings.add("dee.properties[config_server]", () -> "true");
	}

	@LocalServerPort
	int port;
	@Autowired
	ICoreDataAccess core;

	// Polls every 300 ms and fails with the description after 120 seconds.
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 120_000; !done.getAsBoolean(); Thread.sleep(300)) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
		}
	}

	// Missing or unreadable files read as "", so await conditions can run before the file exists.
	static String text(Path p) {
		try {
			return Files.isRegularFile(p) ? Files.readString(p) : "";
		} catch (Exception e) {
			return "";
		}
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Error responses are read from the error stream, so their body comes back instead of an
		// exception.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The server's sync log of the day through the console (behind the licence check). */
	String serverLog(String date) {
		try {
			// The log for a yyyyMMdd date, as a list of maps whose "updatemessage" texts are
			// joined into one string for contains checks.
			List<Map> log = (List) JSONUtil.fromJsonToMap(call(SYNC, null, "actionType", "getUpdateConfigLog", "date", date)).get("data");
			return log.stream().map(m -> (String) m.get("updatemessage")).toList().toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Through the console: interface "orders", service "receive": HTTP in on "orders", a Groovy step. */
	void ordersInterface() throws Exception {
		// Mutable because the saved interface's id is read back from this same map.
		Map itf = new HashMap(Map.of("text", "orders", "autoRun", "true", "responseTime", "600000", "startIndex", ""));
		dao.saveOrUpdateInterface(itf);
		String i = (String) itf.get("id");
		dao.saveOrUpdateServices(i, new ArrayList(List.of(new HashMap(Map.of("id", "", "text", "receive", "enable", "true",
				"recordMpLog", "false")))), core.findDefaultMessageProcessors());
		String s = (String) ((Map) dao.findAllServiceList(i).get(0)).get("id");
		// Each row is bigType, smallType, className and text; attrs holds each node's properties
		// at the same index.
		String[][] nodes = { { "inbound", "Http", "", "in" },
				{ "transformer_au", "GroovyTransformer", "com.vellelia.dee.integration.transformer.GroovyTransformer", "answer" } };
		// The script answers "synced " plus the request's no, so no=A1 gives "synced A1".
		List<Map> attrs = List.of(Map.of("host", "127.0.0.1", "port", "8080", "request_channel", "orders"), Map.of("script", "'synced ' + payload.no"));
		String upNode = null;
		// Each node is saved under the previous one (null for the first); the last processor of
		// the "normal" list is taken as the one just saved.
		for (int k = 0; k < nodes.length; k++) {
			String[] n = nodes[k];
			assertEquals("success", call(SAVE, null, "actionType", "saveProcessor", "interfaceId", i, "serviceId", s, "flowMode", "正常流程",
					"bigType", n[0], "smallType", n[1], "className", n[2], "text", n[3], "enable", "true", "isRef", "false", "upNode", upNode));
			List<Map> mps = dao.findMessageProcessorList(i, s, "normal");
			upNode = (String) mps.get(mps.size() - 1).get("id");
			assertEquals("success", call(SAVE, null, "actionType", "saveOrUpdatePropertyGrid", "attr", JSONUtil.toJson(attrs.get(k)),
					"text", JSONUtil.toJson(Map.of("interfaceId", i, "serviceId", s, "processorId", upNode, "flowMode", "正常流程"))));
		}
	}

	@Test
	void aClientTakesTheServersConfigurationBacksUpItsOwnAndRunsIt(@TempDir Path client) throws Exception {
		ordersInterface();
		// Without the licence mock the console's answer is not JSON.
		assertFalse(call(SYNC, null, "actionType", "getSyncType").startsWith("{"));
		// The page GET /configfilesync serves opens a WebSocket.
		assertTrue(get("http://127.0.0.1:" + port + "/configfilesync").contains("new WebSocket("));

		// the client's own configuration, which it backs up before it takes the server's
		Path own = client.resolve("dee_Config/deployConfig/BaseConfig/Connector.json");
		Files.createDirectories(own.getParent());
		Files.writeString(own, "[{\"text\":\"own\"}]");
		int rmi;
		try (ServerSocket s = new ServerSocket(0)) {
			rmi = s.getLocalPort();
		}
		Path out = client.resolve("client.out");
		// Same Java and class path; the client is told it is a running client and where the config
		// server listens, and all its output goes to client.out.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx512m", "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), SyncClientProgram.class.getName(), client.toString(), "--server.port=0",
				"--dee.properties[bokedee_workspace_config-root]=" + client, "--dee.properties[rmi_port]=" + rmi,
				"--dee.properties[running_client]=true", "--dee.properties[config_server_path]=127.0.0.1:" + port)
						.redirectErrorStream(true).redirectOutput(out.toFile()).start();
		// The client's standard input stays open here; "reload" is written to it later.
		try (OutputStream toClient = p.getOutputStream()) {
			Path built = client.resolve("dee_Config/configs/orders/receive.bokedee.xml");
			// Also stops waiting when the client has died, so the checks below fail at once
			// instead of timing out.
			await("the synced build", () -> Files.isRegularFile(built) || !p.isAlive());
			File[] backups = client.resolve("dee_Config/configbackup").toFile().listFiles();
			// Exactly one backup, taken before the server's configuration replaced the client's.
			assertEquals(1, backups.length);
			try (ZipFile zip = new ZipFile(backups[0])) {
				assertTrue(new String(zip.getInputStream(zip.getEntry("deployConfig/BaseConfig/Connector.json")).readAllBytes(),
						StandardCharsets.UTF_8).contains("own"));
			}
			assertFalse(text(own).contains("own"));
			// its reload on the websocket's thread stops at the licence check
			await("the reload's refusal", () -> text(out).contains("websocket客户端接收数据处理失败了"));

			String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
			Path clientLog = client.resolve("dee_Config/logs/updateconfiglog/client/" + today + ".txt");
			// The licence mock applies only inside this block and on this thread.
			try (MockedStatic<LicInfoVerify> lic = behindTheLicenceCheck()) {
				assertEquals("server", JSONUtil.fromJsonToMap(call(SYNC, null, "actionType", "getSyncType")).get("data"));
				// The connected client is listed by its address.
				List ips = (List) JSONUtil.fromJsonToMap(call(SYNC, null, "actionType", "getClientIPs")).get("data");
				assertEquals(List.of("127.0.0.1"), ips);
				// asked to update, the client sends its list again: it now has the server's version
				assertEquals(true, JSONUtil.fromJsonToMap(call(SYNC, null, "actionType", "noticeClientUpdate", "ips", JSONUtil.toJson(ips)))
						.get("result"));
				// The client's update log for today.
				await("the client's answer", () -> text(clientLog).contains("配置文件版本和服务端一致"));
				await("the server's log", () -> serverLog(today).contains("执行端[127.0.0.1]和服务端一致，不需要更新!"));
				assertTrue(serverLog(today).contains("成功推送配置文件给执行端[127.0.0.1]!"));
			}

			// the reload behind the check: the synced flow answers on the client's own port
			toClient.write("reload\n".getBytes(StandardCharsets.UTF_8));
			toClient.flush();
			// Stops waiting early if the client dies.
			await("the reload", () -> text(out).contains("client reloaded") || !p.isAlive());
			// (?s) lets .* span lines, leaving only the number printed after "client port=".
			String clientPort = text(out).replaceAll("(?s).*client port=(\\d+).*", "$1");
			assertEquals("synced A1", get("http://127.0.0.1:" + clientPort + "/http/orders?no=A1"));
		} finally {
			// Stops the client, then kills it if it has not ended within 30 seconds.
			p.destroy();
			if (!p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) {
				p.destroyForcibly();
			}
		}
	}
}
