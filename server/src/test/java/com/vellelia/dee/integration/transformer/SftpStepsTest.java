package com.vellelia.dee.integration.transformer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SFTP steps against Apache SSHD's SFTP server on 127.0.0.1, rooted in a temporary folder.
 */
class SftpStepsTest {

	@TempDir
	static Path home;

	static SshServer sshd;

	@BeforeAll
	static void start() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "dee".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
		sshd.start();
	}

	@AfterAll
	static void stop() throws Exception {
		sshd.stop(true);
	}

	static String address(String password, String path) {
		return "sftp://dee:" + password + "@127.0.0.1:" + sshd.getPort() + path;
	}

	static Path folder(String name, String... files) throws Exception {
		Path dir = Files.createDirectories(home.resolve(name));
		for (String file : files) {
			Files.write(dir.resolve(file), file.getBytes(StandardCharsets.UTF_8));
		}
		return dir;
	}

	static Object[] read(String address) {
		return new Object[] {"address", address, "pattern", "*.txt", "fileRenameSuffix", "reading", "moveFileSuffix", "done",
				"fileNameEncoding", "UTF-8"};
	}

	@Test
	void sftpReadReturnsTheFileMarksItReadAndFilesAwayDoneOnes() throws Throwable {
		Path dir = folder("read", "a.txt", "b.csv", "old.txt.done");
		InputStream payload = (InputStream) Steps.message("SftpReadTransformer", "start", read(address("secret", "/read"))).getPayload();
		assertArrayEquals("a.txt".getBytes(StandardCharsets.UTF_8), payload.readAllBytes());
		assertTrue(Files.exists(dir.resolve("a.txt.reading")));
		assertTrue(Files.exists(dir.resolve("b.csv")));
		assertTrue(Files.exists(dir.resolve("alreadyrread/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/old.txt.done")));
	}

	@Test
	void sftpRenameMovesReadFilesUnderTheirNewSuffix() throws Throwable {
		Path dir = folder("rename", "a.txt.reading", "b.txt");
		Steps.message("SftpRenameTransformer", "start", "address", address("secret", "/rename"), "fileRenameBeforeSuffix", "reading",
				"alreadyReadFolder", "old/in", "fileRenameAfterSuffix", "ok", "maxProcessFile", 10);
		assertTrue(Files.exists(dir.resolve("old/in/a.txt.ok")));
		assertTrue(Files.exists(dir.resolve("b.txt")));
	}

	@Test
	void aRefusedLoginFails() throws Throwable {
		folder("login", "a.txt");
		Throwable e = assertThrows(RuntimeException.class, () -> Steps.message("SftpReadTransformer", "start", read(address("wrong", "/login"))));
		assertTrue(e.getMessage().contains("Auth fail"), e.getMessage());
	}

	@Test
	void aMissingRemoteFolderFails() throws Throwable {
		Throwable e = assertThrows(RuntimeException.class, () -> Steps.message("SftpReadTransformer", "start", read(address("secret", "/missing"))));
		assertTrue(e.getMessage().contains("No such file"), e.getMessage());
	}
}
