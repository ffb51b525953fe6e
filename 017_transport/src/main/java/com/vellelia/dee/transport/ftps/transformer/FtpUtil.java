package com.vellelia.dee.transport.ftps.transformer;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * The FTPS client set-up shared by FtpsReadTransformer and FtpsRenameTransformer: the FTPS
 * counterparts of FtpReadTransformer's createClient, enterActiveOrPassiveMode and setupFileType.
 */
public class FtpUtil {

	/**
	 * Connects (implicit or explicit TLS) and asks for a protected data channel; the caller logs
	 * in. A port of 0 or less falls back to the default port.
	 */
	public static FTPSClient createClient(Integer port, String host, String username, String password, boolean implicit)
			throws Exception {
		// The server's certificate and host name are checked against the JVM's default SSL
		// context, the one the data channels are opened with.
		FTPSClient client = new FTPSClient(implicit, SSLContext.getDefault());
		client.setEndpointCheckingEnabled(true);
		if (port.intValue() > 0) {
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
