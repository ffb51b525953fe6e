package com.vellelia.dee.mule2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.util.FileUtils;
import org.mule.util.IOUtils;

import com.vellelia.dee.transport.ftp.transformer.FtpReadTransformer;
import com.vellelia.dee.transport.ftps.transformer.FtpsReadTransformer;

/** The FTP and FTPS read and rename transformers against Apache MINA FtpServer. */
class FtpTest {

	static File home;

	static FtpServer server;

	static MuleContext ctx;

	@BeforeAll
	static void start() throws Exception {
		home = Files.createTempDirectory("ftp").toFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		// FTPS: implicit TLS with a key made for the test, which the JVM's default SSL context trusts
		File keys = new File(home.getParentFile(), home.getName() + ".p12");
		new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "ftp",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				keys.getPath(), "-storepass", "secret12", "-keypass", "secret12").inheritIO().start().waitFor();
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keys);
		ssl.setKeystorePassword("secret12");
		ListenerFactory tls = new ListenerFactory();
		tls.setServerAddress("127.0.0.1");
		tls.setPort(0);
		tls.setSslConfiguration(ssl.createSslConfiguration());
		tls.setImplicitSsl(true);
		factory.addListener("tls", tls.createListener());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(keys), "secret12".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(trusting);
		BaseUser user = new BaseUser();
		user.setName("dee");
		user.setPassword("dee");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Arrays.asList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		System.setProperty("dee.ftp.port", String.valueOf(factory.getListener("default").getPort()));
		System.setProperty("dee.ftps.port", String.valueOf(factory.getListener("tls").getPort()));
		ctx = TransportsHost.start();
	}

	@AfterAll
	static void stop() throws Exception {
		ctx.dispose();
		server.stop();
	}

	@BeforeEach
	void clean() throws Exception {
		FileUtils.cleanDirectory(home);
	}

	static void put(String name, String text) throws Exception {
		Files.write(new File(home, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void readTakesTheMatchingFilesThenRenameMarksThemDone() throws Exception {
		put("a.xml", "<a/>");
		put("b.xml", "<b/>");
		put("c.txt", "c");
		List read = (List) TransportsHost.send(ctx, "ftp.read", "go");
		assertEquals(2, read.size());
		assertTrue(Arrays.asList("<a/>", "<b/>").contains(new String((byte[]) read.get(0), StandardCharsets.UTF_8)));
		assertTrue(new File(home, "a.xml.reading").exists());
		assertTrue(new File(home, "c.txt").exists());

		TransportsHost.send(ctx, "ftp.rename", "go");
		assertTrue(new File(home, "a.xml.done").exists());
		assertTrue(new File(home, "b.xml.done").exists());

		new File(home, "alreadyrread").mkdir();
		assertEquals(0, ((List) TransportsHost.send(ctx, "ftp.read", "go")).size());
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(new File(home, "alreadyrread/" + day + "/a.xml.done").exists());
	}

	@Test
	void readTakesAnEmptyFileAndTheFilesAfterIt() throws Exception {
		for (String flow : new String[] {"ftp.read", "ftps.read"}) {
			put("b.xml", "");
			put("c.xml", "<c/>");
			List read = (List) TransportsHost.send(ctx, flow, "go");
			assertEquals(0, ((byte[]) read.get(0)).length);
			assertTrue(new File(home, "b.xml.reading").delete() && new File(home, "c.xml.reading").delete());
		}
	}

	@Test
	void ftpsReadsAndRenamesOverTls() throws Exception {
		put("t.xml", "<t/>");
		assertEquals("<t/>", new String((byte[]) TransportsHost.send(ctx, "ftps.read", "go"), StandardCharsets.UTF_8));
		assertTrue(new File(home, "t.xml.reading").exists());
		TransportsHost.send(ctx, "ftps.rename", "go");
		assertTrue(new File(home, "t.xml.done").exists());
	}

	@Test
	void aSingleFileComesBackAlone() throws Exception {
		put("single.xml", "<s/>");
		Object read = TransportsHost.send(ctx, "ftp.read", "go");
		assertEquals("<s/>", new String((byte[]) read, StandardCharsets.UTF_8));
	}

	@Test
	void readWithoutSuffixSettingsStreamsTheFileAndMarksItReading() throws Exception {
		put("a.xml", "<a/>");
		put("b.xml.reading", "<b/>");
		FtpReadTransformer read = new FtpReadTransformer();
		read.setHost("127.0.0.1");
		read.setPort(Integer.getInteger("dee.ftp.port"));
		read.setUsername("dee");
		read.setPassword("dee");
		read.setPattern("*");
		Object payload = read.transformMessage(new DefaultMuleMessage("go", ctx), "UTF-8");
		assertEquals("<a/>", IOUtils.toString((InputStream) payload, "UTF-8"));
		assertTrue(new File(home, "a.xml.reading").exists());

		put("c.xml", "<c/>");
		FtpsReadTransformer ftps = new FtpsReadTransformer();
		ftps.setHost("127.0.0.1");
		ftps.setPort(Integer.getInteger("dee.ftps.port"));
		ftps.setUsername("dee");
		ftps.setPassword("dee");
		ftps.setPattern("*");
		payload = ftps.transformMessage(new DefaultMuleMessage("go", ctx), "UTF-8");
		assertEquals("<c/>", IOUtils.toString((InputStream) payload, "UTF-8"));
		assertTrue(new File(home, "b.xml.reading").exists());
	}
}
