package com.vellelia.dee.transport.ftps.transformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.file.ExpressionFilenameParser;
import org.mule.transport.file.FilenameParser;
import org.mule.util.ClassUtils;
import org.mule.util.DateUtils;
import org.mule.util.StringUtils;

/**
 * 用于大文件读取，并重命名文件
 *
 */
public class FtpsReadTransformer extends AbstractMessageTransformer {
	/**
	 * FTPS host IP address Type: String
	 * Mandatory: no
	 */
	private String host;
	
	/**
	 * FTPS port Type: int
	 * Mandatory: no
	 */
	private Integer port;
	
	/**
	 * FTPS user name
	 * Type: String
	 * Mandatory: no
	 */
	private String username;
	
	/**
	 * FTPS password
	 * Type: String Mandatory: no
	 */
	private String password;
	
	/**
	 * 需要读取的ftps目录
	 * Type: String Mandatory: no
	 */
	private String path;
	
	/**
	 * 读取文件的子目录
	 * Type: String Mandatory: no
	 */
	private String fileReadSubdir;
	
	/**
	 * 读取后对文件改名时追加的后缀，为空时使用 reading
	 * Type: String Mandatory: no
	 */
	private String fileRenameSuffix;
	
	/**
	 * 以该后缀结尾的文件会被移动到已读文件夹
	 * Type: String Mandatory: no
	 */
	private String moveFileSuffix;
	
	/**
	 * 于批量读取文件时，指定读取的最大文件个数
	 * Type: int Mandatory: no
	 */
	private Integer maxProcessFile;
	
	/**
	 * 存放已读文件的文件夹，为空时使用 alreadyrread
	 * Type: String Mandatory: no
	 */
	private String alreadyReadFolder;
	
	/**
	 * FtpConnector use passive mode
	 * Type: boolean Mandatory: no Default: true
	 */
	private Boolean passiveMode = true;
	/**
	 * Enable binary (image) transfer Type: boolean Mandatory: no Default: true
	 */
	private Boolean binaryTransfer = true;
	/**
	 * (Mandatory no): Only files matching these comma separated wildcard
	 * patterns will be returned
	 */
	private String pattern;
	
	/**
	 * Set per message from the inbound property "bokedee_read_filename". When it is non-blank,
	 * accept matches only that exact name and pattern is ignored. The value is kept in an instance
	 * field, which is set and used under the instance's lock.
	 */
	private String bokedee_read_filename;
	
	/**
	 * Filled only by setPattern, which splits on commas and trims. If pattern is set by any other
	 * route, this stays null and only the exact-equality check in accept can match.
	 */
	private String[] patterns;
	/**
	 * Controls if the pattern is case sensitive
	 * Mandatory no, default TRUE
	 */
	private boolean caseSensitive = true;
	/**
	 * If true, use implicit SSL security, otherwise explicit security
	 * 
	 * Type: boolean Mandatory: no
	 * Default: true
	 */
	private boolean implicit = true;
	/**
	 * If true, file contents will be delivered as stream. If
	 * false, contents will be delivered as byte[]
	 * 
	 * Type: boolean 
	 * Mandatory: no
	 * Default: true
	 */
	private Boolean streaming = true;
	/**
	 * Encoding used to decode file names read from ftp
	 * 
	 * Type: String 
	 * Mandatory: no
	 * Default: UTF-8
	 */
	private String encoding = "UTF-8";
	
	
	@Override
	public Object transformMessage(MuleMessage message, String encode) throws TransformerException {
		FTPSClient client = null;
		
		List<String> renamed = new ArrayList<String>();
		try {
			client = createFTPSClient(port, host, username, password);
			// The suffix is defaulted before listFiles, which skips names ending with it.
			if (fileRenameSuffix == null || "".equals(fileRenameSuffix)) {
				fileRenameSuffix = "reading";
			}
			List<FTPFile> files;
			synchronized (this) {
				bokedee_read_filename = (String) message.getInboundProperty("bokedee_read_filename");
				files = listFiles(client);
			}
			List<Object> list = new ArrayList<Object>();
			for (FTPFile file : files) {
				
				// The payload is fetched before the rename, so retrieval uses the name as it was
				// listed. In streaming mode the transfer is completed before rename is sent
				// on the same control connection.
				Object  obj = extractPayload(file, encoding, client);
				//读取后给文件名追加后缀
				for (int i = 0; i < 5; i++) {
					boolean boo = client.rename(file.getName(), file.getName() + "." + fileRenameSuffix);
					if (boo) {
						renamed.add(file.getName());
						break;
					}
					if (i == 4) {
						throw new IOException(MessageFormat.format("修改文件名从" + file.getName() + "到" + file.getName() + "." + fileRenameSuffix + "失败", "从"  + file.getName() + "到" +  file.getName() + "." + fileRenameSuffix, new Integer(client.getReplyCode())));
					}
					Thread.sleep(1000);
				}
				
				// With exactly one listed file, the bare payload is returned instead of a
				// one-element list. Callers must handle both shapes, and with no files they get an
				// empty list.
				if (files.size() == 1) {
					return obj;
				}
				
				if (obj instanceof InputStream) {
					InputStream in = (InputStream) obj;
					list.add(in);
				} else {
					list.add(obj);
				}
			}
			return list;
		} catch (Exception e) {
			for (String name : renamed) {
				try {
					client.rename(name + "." + fileRenameSuffix, name);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			throw new RuntimeException(e);
		} finally {
			// This runs on every exit, including the early return for a single file. In streaming
			// mode the data is already read, so the returned stream does not need the connection.
			if (client != null) {
				try {
					//关闭ftpclient对象
					client.logout();
					client.disconnect();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * 创建FTPSClient对象
	 */
	public FTPSClient createFTPSClient(Integer port, String host,
			String username, String password) throws Exception {
		FTPSClient client = null;

		client = FtpUtil.createClient(port, host, username, password, implicit);

		FtpUtil.enterActiveOrPassiveMode(client, passiveMode, logger);

		client.setSocketFactory(SSLSocketFactory.getDefault());

		// login as user
		if (!client.login(username, password)) {
			throw new IOException("Ftps login failed: " + client.getReplyCode());
		}

		FtpUtil.setupFileType(client, binaryTransfer, logger);

		// The trimmed path loses its first character when it starts with "/" or its second
		// character is '~'. For example, "/data" becomes "data", so the directory change below is
		// relative to the login directory.
		if (path != null
				&& path.trim().length() >= 2
				&& (path.trim().charAt(1) == '~' || path.trim().startsWith("/"))) {
			path = path.trim().substring(1);
		}

		if (path != null && path.trim().length() > 0) {
			for (int i = 0; i < 5; i++) {
				// The path bytes in the platform charset are reinterpreted as ISO-8859-1, so the
				// client sends the original bytes unchanged over the control channel. The change
				// is retried up to 5 times, 500 ms apart.
				if (client.changeWorkingDirectory(new String(path.getBytes(), "ISO-8859-1"))) {
					break;
				}
				if (i == 4) {
					logger.debug("当前设置ftp path 为："+ new String(path.getBytes(), "ISO-8859-1"));
					throw new IOException(MessageFormat.format(
							"Failed to change working directory to {0}. Ftp error: {1}",
							path, new Integer(client.getReplyCode())));
				}
			
				Thread.sleep(500);

			}
		}
		return client;
	}


	/**
	 * 列出当前目录下需要读取的文件，同时把以moveFileSuffix结尾的文件移动到已读文件夹
	 */
	private List<FTPFile> listFiles(FTPSClient client) throws Exception {
		// Listing and renaming use the current directory, so the sub-directory change must come
		// before listFiles.
		changeWorkDir(client, fileReadSubdir);
		FTPFile[] files = null;
		List<FTPFile> allFiles = new ArrayList<FTPFile>();
		files = client.listFiles();
		for (int i=0; i < files.length; i++) {
			FTPFile file = files[i];
			if (! file.isFile()) {
				continue;
			}

			// A file is selected when its name is accepted and it ends with neither moveFileSuffix
			// nor fileRenameSuffix. Once maxProcessFile files are collected, the method returns at
			// the next candidate, so later files are neither selected nor moved this run.
			if(this.accept(file.getName()) && (moveFileSuffix == null || !file.getName().endsWith(moveFileSuffix)) && (fileRenameSuffix == null || !file.getName().endsWith(fileRenameSuffix)))
			{
				if(maxProcessFile != null)
				{
					if(allFiles.size() == maxProcessFile)
					{
						return allFiles;
					}
				}
				allFiles.add(file);
			}
			else{
				// The raw name is tried again after decoding its ISO-8859-1 bytes with encoding,
				// so patterns written in, for example, UTF-8 still match. The undecoded name is
				// what gets added and later retrieved.
				if(this.accept(new String(file.getName().getBytes("ISO-8859-1"), encoding)) && (moveFileSuffix == null || !file.getName().endsWith(moveFileSuffix)) && (fileRenameSuffix == null || !file.getName().endsWith(fileRenameSuffix)))
				{
					if(maxProcessFile != null)
					{
						if(allFiles.size() == maxProcessFile)
						{
							return allFiles;
						}
					}
					allFiles.add(file);
				}
				else if(moveFileSuffix != null && file.getName().endsWith(moveFileSuffix))
				{
					if (alreadyReadFolder != null) {
						String alreadReadFolder = alreadyReadFolder;
						client.makeDirectory(new String((alreadReadFolder + "/" + DateUtils.getTimeStamp("yyyyMMdd")).getBytes(), "ISO-8859-1"));
						client.rename(file.getName(), alreadReadFolder + "/" + DateUtils.getTimeStamp("yyyyMMdd") + "/" + file.getName());
					} else {
						client.makeDirectory("alreadyrread/" + DateUtils.getTimeStamp("yyyyMMdd"));
						client.rename(file.getName(), "alreadyrread/" + DateUtils.getTimeStamp("yyyyMMdd") + "/" + file.getName());
					}
				}
			}
		}
		
		return allFiles;
	}

	private void changeWorkDir(FTPClient client, String fileReadSubdir)throws IOException {
		FilenameParser filenameParser = new ExpressionFilenameParser();
		/**
		 * Sub directory to read files from
		 * (Mandatory no)
		 */
		if (fileReadSubdir != null && !"".equals(fileReadSubdir)) {
			// The sub-directory may be an expression and is resolved with no message. Unlike path,
			// this change is not retried.
			String readSubDir = filenameParser.getFilename(null, fileReadSubdir);
			if (!client.changeWorkingDirectory(new String(readSubDir.getBytes(), "ISO-8859-1"))) {
				throw new IOException(MessageFormat.format(
						"Failed to change working directory to {0}. Ftp error: {1}",
						readSubDir, new Integer(client.getReplyCode())));
			}
		}
	}
	
	protected Object extractPayload(Object transportMessage, String encoding, FTPClient ftpClient) 
	throws Exception {
		FTPFile file = (FTPFile) transportMessage;
		// Streaming reads the data stream fully and completes the transfer here before returning
		// it as a stream. The byte[] path also reads the whole file into memory.
		if (streaming) {
			InputStream is = ftpClient.retrieveFileStream(file.getName());
			if (is == null) {

				throw new IOException(MessageFormat.format(
						"Failed to retrieve file {0}. Ftp error: {1}",
						file.getName(), Integer.valueOf(ftpClient.getReplyCode())));

			}

			byte[] content;
			try {
				content = IOUtils.toByteArray(is);
			} finally {
				is.close();
			}
			if (!ftpClient.completePendingCommand()) {
				throw new IOException(MessageFormat.format(
						"Failed to retrieve file {0}. Ftp error: {1}",
						file.getName(), Integer.valueOf(ftpClient.getReplyCode())));
			}

			return new ByteArrayInputStream(content);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean retrieved = ftpClient.retrieveFile(file.getName(), baos);
		if (!retrieved) {

			throw new IOException(MessageFormat.format(
					"Failed to retrieve file {0}. Ftp error: {1}",
					file.getName(), Integer.valueOf(ftpClient.getReplyCode())));

		}

		// A zero-byte file gives an empty array, as it gives an empty stream when streaming.
		return baos.toByteArray();
	}
	
	
	/**
	 * Pattern rules, in order: "*" or "**" accepts everything. A pattern with no "*" must equal
	 * the name. "*x*" accepts names containing x. "*x" accepts names ending in x. "x*" accepts
	 * names starting with x. A pattern ending in "+" names a class, and a file that is an instance
	 * of it is accepted; names here are Strings.
	 */
	public boolean accept(Object file) {
		if (this.bokedee_read_filename != null && !this.bokedee_read_filename.trim().equals("")) {
			if (this.bokedee_read_filename.trim().equals(file)) {
				return true;
			} else {
				return false;
			}
		}
		
		if (file != null && pattern != null) {

			String phrase;
			if (this.pattern.equals(file)) {
				return true;
			}

			// Support for wildcard
			if (patterns != null) {
				for (String p : patterns) {
					if ("*".equals(p) || "**".equals(p)) {
						return true;
					}
					String name = file.toString();
					if (!isCaseSensitive()) {
						name = name.toLowerCase();
						p = p.toLowerCase();
					}

					boolean ok = false;
					if (p.indexOf('*') == -1) {
						ok = p.equals(name);
					} else {
						// i is the index of the second '*'. When it is greater than 1, the text
						// between the first character and that '*' is searched as a substring. For
						// example, "*log*" searches for "log".
						int i = p.indexOf('*', p.indexOf('*') + 1);
						if (i > 1) {
							phrase = p.substring(1, i);
							ok = name.indexOf(phrase) > -1;
						} else if (p.indexOf('*') == 0) {
							ok = name.endsWith(p.substring(1));
						} else {
							ok = name.startsWith(p.substring(0,
									p.indexOf('*')));
						}
					}

					if (ok) {
						return true;
					} else if (p.endsWith("+") && p.length() > 1) {
						String className = p.substring(0, p.length() - 1);
						try {
							Class<?> fileType = ClassUtils.loadClass(className,
									getClass());
							if (fileType.isInstance(file)) {
								return true;
							}
						} catch (ClassNotFoundException e) {
							// ignore
						}
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileReadSubdir() {
		return fileReadSubdir;
	}

	public void setFileReadSubdir(String fileReadSubdir) {
		this.fileReadSubdir = fileReadSubdir;
	}

	public String getFileRenameSuffix() {
		return fileRenameSuffix;
	}

	public void setFileRenameSuffix(String fileRenameSuffix) {
		this.fileRenameSuffix = fileRenameSuffix;
	}

	public String getMoveFileSuffix() {
		return moveFileSuffix;
	}

	public void setMoveFileSuffix(String moveFileSuffix) {
		this.moveFileSuffix = moveFileSuffix;
	}

	public Integer getMaxProcessFile() {
		return maxProcessFile;
	}

	public void setMaxProcessFile(Integer maxProcessFile) {
		this.maxProcessFile = maxProcessFile;
	}

	public String getAlreadyReadFolder() {
		return alreadyReadFolder;
	}

	public void setAlreadyReadFolder(String alreadyReadFolder) {
		this.alreadyReadFolder = alreadyReadFolder;
	}

	public Boolean getPassiveMode() {
		return passiveMode;
	}

	public void setPassiveMode(Boolean passiveMode) {
		this.passiveMode = passiveMode;
	}

	public Boolean getBinaryTransfer() {
		return binaryTransfer;
	}

	public void setBinaryTransfer(Boolean binaryTransfer) {
		this.binaryTransfer = binaryTransfer;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
		// Keep pattern and patterns in step, because accept uses both.
		this.patterns = StringUtils.splitAndTrim(pattern, ",");
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isImplicit() {
		return implicit;
	}

	public void setImplicit(boolean implicit) {
		this.implicit = implicit;
	}

	public Boolean getStreaming() {
		return streaming;
	}

	public void setStreaming(Boolean streaming) {
		this.streaming = streaming;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}


	public String getBokedee_read_filename() {
		return bokedee_read_filename;
	}

	public void setBokedee_read_filename(String bokedeeReadFilename) {
		bokedee_read_filename = bokedeeReadFilename;
	}

}
