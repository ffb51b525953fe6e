package com.vellelia.dee.integration.transformer.sftp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

/**
 * An SFTP connection (JSch) working in the directory of its address; see SftpClientUtil.
 */
public class SftpClient {

	private final Session session;

	private final ChannelSftp channel;

	public SftpClient(Session session, ChannelSftp channel) {
		this.session = session;
		this.channel = channel;
	}

	/**
	 * The names of the plain files in the working directory.
	 */
	public String[] listFiles() throws SftpException {
		List<String> names = new ArrayList<String>();
		for (Object o : (Vector<?>) channel.ls(".")) {
			ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
			if (entry.getAttrs().isReg()) {
				names.add(entry.getFilename());
			}
		}
		return names.toArray(new String[0]);
	}

	public InputStream retrieveFile(String fileName) throws SftpException {
		return channel.get(fileName);
	}

	public boolean rename(String from, String to) {
		try {
			channel.rename(from, to);
			return true;
		} catch (SftpException e) {
			return false;
		}
	}

	public boolean exists(String path) {
		try {
			channel.stat(path);
			return true;
		} catch (SftpException e) {
			return false;
		}
	}

	public void mkdir(String path) throws SftpException {
		channel.mkdir(path);
	}

	public void disconnect() {
		channel.disconnect();
		session.disconnect();
	}
}
