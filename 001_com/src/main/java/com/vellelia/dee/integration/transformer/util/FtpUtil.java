package com.vellelia.dee.integration.transformer.util;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPS connection helpers of the FTPS transformers: the FTP steps' createClient,
 * enterActiveOrPassiveMode and setupFileType over an FTPSClient. The caller logs in.
 */
public class FtpUtil {

	/**
	 * Connects over TLS (implicit: from the first byte; explicit: AUTH TLS after connecting) and
	 * asks for a protected data channel, which the callers' SSL socket factory opens.
	 */
	public static FTPSClient createClient(Integer port, String host, String username, String password, boolean implicit) throws Exception {
		// The server's certificate and host name are checked against the JVM's default SSL
		// context, the one the data channels are opened with.
		FTPSClient client = new FTPSClient(implicit, SSLContext.getDefault());
		client.setEndpointCheckingEnabled(true);
		if (port != null && port.intValue() > 0) {
			client.connect(host, port.intValue());
		} else {
			client.connect(host);
		}
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			client.disconnect();
			throw new IOException("Ftps connect failed: " + client.getReplyCode());
		}
		client.execPBSZ(0);
		client.execPROT("P");
		return client;
	}

	/**
	 * 进入主动模式还是被动模式。
	 */
	public static void enterActiveOrPassiveMode(FTPClient client, Boolean passiveMode, Log logger) {
		if (passiveMode.booleanValue()) {
			if (logger.isTraceEnabled()) {
				logger.trace("Entering FTP passive mode (endpoint override)");
			}
			client.enterLocalPassiveMode();
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("Entering FTP active mode (endpoint override)");
			}
			client.enterLocalActiveMode();
		}
	}

	/**
	 * 传输模式：二进制为FTP.BINARY_FILE_TYPE，否则为FTP.ASCII_FILE_TYPE。
	 */
	public static void setupFileType(FTPClient client, Boolean binaryTransfer, Log logger) throws Exception {
		int type;
		if (binaryTransfer.booleanValue()) {
			if (logger.isTraceEnabled()) {
				logger.trace("Using FTP BINARY type (endpoint override)");
			}
			type = FTP.BINARY_FILE_TYPE;
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("Using FTP ASCII type (endpoint override)");
			}
			type = FTP.ASCII_FILE_TYPE;
		}
		client.setFileType(type);
	}
}
