package com.vellelia.dee.integration.transformer.sftp.util;

import com.vellelia.dee.integration.transformer.sftp.SftpClient;

import java.net.URI;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

public class SftpClientUtil {

	/**
	 * Connects to address "sftp://user:password@host:port/path" (port 22 when absent) and changes
	 * to its path. With an identityFile the key (and its passphrase) signs in as well.
	 */
	public static SftpClient createSftpClient(String address, String identityFile, String passphrase, String fileNameEncoding) throws Exception {
		URI uri = new URI(address);
		String[] user = uri.getUserInfo().split(":", 2);
		JSch jsch = new JSch();
		if (identityFile != null && !identityFile.trim().equals("")) {
			jsch.addIdentity(identityFile, passphrase);
		}
		Session session = jsch.getSession(user[0], uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 22);
		if (user.length > 1) {
			session.setPassword(user[1]);
		}
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect();
		ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
		SftpClient client = new SftpClient(session, channel);
		try {
			channel.connect();
			if (fileNameEncoding != null && !fileNameEncoding.trim().equals("")) {
				channel.setFilenameEncoding(fileNameEncoding);
			}
			if (uri.getPath() != null && uri.getPath().length() > 1) {
				channel.cd(uri.getPath());
			}
		} catch (Exception e) {
			client.disconnect();
			throw e;
		}
		return client;
	}

	/**
	 * Makes each missing folder of "a/b/c" (relative to the working directory, or absolute).
	 */
	public static void makeDirectorys(SftpClient client, String dirs) throws Exception {
		String path = dirs.startsWith("/") ? "/" : "";
		for (String dir : dirs.split("/")) {
			if (dir.equals("")) {
				continue;
			}
			path = path.equals("") || path.equals("/") ? path + dir : path + "/" + dir;
			if (!client.exists(path)) {
				client.mkdir(path);
			}
		}
	}
}
