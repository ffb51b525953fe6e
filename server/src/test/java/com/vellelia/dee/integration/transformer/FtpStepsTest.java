package com.vellelia.dee.integration.transformer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.integration.support.MessageBuilder;

/**
 * FTP and FTPS steps against Apache MINA FtpServer on 127.0.0.1 (FTPS explicit and implicit, with
 * a key pair made for the run).
 */
class FtpStepsTest {

	@TempDir
	static Path tmp;

	static Path home;

	static final List<FtpServer> servers = new ArrayList<>();

	static int ftp, ftps, implicitFtps;

	static SSLContext jvmDefault;

	@BeforeAll
	static void start() throws Exception {
		home = Files.createDirectory(tmp.resolve("home"));
		Path keystore = tmp.resolve("ftps.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.toString(),
				"-storepass", "secret", "-keypass", "secret", "-alias", "ftps", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2")
						.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore.toFile());
		ssl.setKeystorePassword("secret");
		ftp = start(null, false);
		ftps = start(ssl.createSslConfiguration(), false);
		implicitFtps = start(ssl.createSslConfiguration(), true);
		// the steps open FTPS data channels with the JVM's default SSL socket factory
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			trusted.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		jvmDefault = SSLContext.getDefault();
		SSLContext.setDefault(context);
	}

	static int start(SslConfiguration ssl, boolean implicit) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		lf.setSslConfiguration(ssl);
		lf.setImplicitSsl(implicit);
		Listener listener = lf.createListener();
		factory.addListener("default", listener);
		BaseUser user = new BaseUser();
		user.setName("dee");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		servers.add(server);
		return listener.getPort();
	}

	@AfterAll
	static void stop() {
		servers.forEach(FtpServer::stop);
		SSLContext.setDefault(jvmDefault);
	}

	/** A folder of the server's home with the given files, each holding its own name. */
	static Path folder(String name, String... files) throws Exception {
		Path dir = Files.createDirectories(home.resolve(name));
		for (String file : files) {
			Files.write(dir.resolve(file), file.getBytes(StandardCharsets.UTF_8));
		}
		return dir;
	}

	/** The settings of a read node on port, reading "*.txt" under path, then the extra ones. */
	static Object[] read(int port, String path, Object... more) {
		List<Object> p = new ArrayList<>(Arrays.asList("host", "127.0.0.1", "port", port, "username", "dee", "password", "secret", "path", path,
				"pattern", "*.txt", "caseSensitive", false, "fileRenameSuffix", "reading", "moveFileSuffix", "done", "passiveMode", true,
				"binaryTransfer", true, "streaming", false, "encoding", "UTF-8", "implicit", port == implicitFtps));
		p.addAll(Arrays.asList(more));
		return p.toArray();
	}

	static Object[] rename(int port, String path) {
		return new Object[] {"host", "127.0.0.1", "port", port, "username", "dee", "password", "secret", "path", path, "alreadyReadFolder", "old",
				"fileRenameBeforeSuffix", ".reading", "fileRenameAfterSuffix", "ok", "maxProcessFile", 10, "passiveMode", true,
				"implicit", port == implicitFtps};
	}

	@Test
	void ftpReadReturnsTheFileMarksItReadAndFilesAwayDoneOnes() throws Throwable {
		Path dir = folder("read", "a.txt", "b.csv", "old.txt.done");
		Files.createDirectory(dir.resolve("alreadyrread")); // the step makes only the day's folder
		MessageProxy out = Steps.message("FtpReadTransformer", "start", read(ftp, "/read"));
		assertArrayEquals("a.txt".getBytes(StandardCharsets.UTF_8), (byte[]) out.getPayload());
		assertEquals("a.txt", out.getInboundProperty("filename"));
		assertTrue(Files.exists(dir.resolve("a.txt.reading")));
		assertTrue(Files.exists(dir.resolve("b.csv")));
		assertTrue(Files.exists(dir.resolve("alreadyrread/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/old.txt.done")));
	}

	@Test
	void ftpReadTakesOnlyTheFileTheMessageNames() throws Throwable {
		Path dir = folder("named", "a.txt", "b.txt");
		Object payload = Steps.message("FtpReadTransformer", MessageBuilder.withPayload("start").setHeader("bokedee_read_filename", "b.txt").build(), read(ftp, "/named"))
				.getPayload();
		assertArrayEquals("b.txt".getBytes(StandardCharsets.UTF_8), (byte[]) payload);
		assertTrue(Files.exists(dir.resolve("a.txt")));
	}

	@Test
	void ftpReadWithoutSuffixSettingsMarksReadFilesWithReading() throws Throwable {
		Path dir = folder("plain", "a.txt", "b.txt.reading");
		Object payload = Steps.message("FtpReadTransformer", "start", read(ftp, "/plain", "fileRenameSuffix", null, "moveFileSuffix", null)).getPayload();
		assertArrayEquals("a.txt".getBytes(StandardCharsets.UTF_8), (byte[]) payload);
		assertTrue(Files.exists(dir.resolve("a.txt.reading")));
	}

	@Test
	void ftpRenameMovesReadFilesUnderTheirNewSuffix() throws Throwable {
		Path dir = folder("rename", "a.txt.reading", "b.txt");
		assertEquals("start", Steps.message("FtpRenameTransformer", "start", rename(ftp, "/rename")).getPayload());
		assertTrue(Files.exists(dir.resolve("old/a.txt.ok")));
		assertTrue(Files.exists(dir.resolve("b.txt")));
	}

	@Test
	void ftpsExplicitReadGivesAListForSeveralFiles() throws Throwable {
		Path dir = folder("sread", "a.txt", "b.txt");
		List<?> payload = (List<?>) Steps.message("FtpsReadTransformer", "start", read(ftps, "/sread")).getPayload();
		assertEquals(2, payload.size());
		assertTrue(Files.exists(dir.resolve("a.txt.reading")) && Files.exists(dir.resolve("b.txt.reading")));
	}

	@Test
	void ftpsImplicitReadAndRename() throws Throwable {
		Path dir = folder("iread", "a.txt");
		assertArrayEquals("a.txt".getBytes(StandardCharsets.UTF_8), (byte[]) Steps.message("FtpsReadTransformer", "start", read(implicitFtps, "/iread")).getPayload());
		Steps.message("FtpsRenameTransformer", "start", rename(implicitFtps, "/iread"));
		assertTrue(Files.exists(dir.resolve("old/a.txt.ok")));
	}

	@Test
	void aRefusedLoginGivesNullOverFtpAndFailsOverFtps() throws Throwable {
		folder("login", "a.txt");
		assertNull(Steps.message("FtpReadTransformer", "start", read(ftp, "/login", "password", "wrong")).getPayload());
		Throwable e = assertThrows(RuntimeException.class, () -> Steps.message("FtpsReadTransformer", "start", read(ftps, "/login", "password", "wrong")));
		assertTrue(e.getMessage().contains("Ftps login failed: 530"), e.getMessage());
	}

	@Test
	void aMissingRemoteFolderFails() throws Throwable {
		folder("present", "a.txt");
		Throwable e = assertThrows(RuntimeException.class,
				() -> Steps.message("FtpsReadTransformer", "start", read(ftps, "/present", "fileReadSubdir", "missing")));
		assertTrue(e.getMessage().contains("Failed to change working directory to missing"), e.getMessage());
	}
}
