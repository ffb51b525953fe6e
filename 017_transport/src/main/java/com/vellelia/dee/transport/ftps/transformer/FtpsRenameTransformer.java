/*
 * Logs in to an FTPS server, lists regular files ending with fileRenameBeforeSuffix in the
 * configured directory, and renames each one: the last extension is dropped, fileRenameAfterSuffix
 * is appended when set, and the file moves under alreadyReadFolder when set. transformMessage
 * calls createFTPSClient, then listFiles, then renames files one at a time, and returns the
 * incoming message unchanged. The path field is trimmed in place when connecting, so that change
 * persists across calls.
 */
package com.vellelia.dee.transport.ftps.transformer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.file.ExpressionFilenameParser;
import org.mule.transport.file.FilenameParser;

/**
 * 用于批量修改ftps上文件的后缀，并可移动到指定文件夹
 *
 */
public class FtpsRenameTransformer extends AbstractMessageTransformer {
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
	 * 需要被修改的文件所在文件夹
	 * Type: String Mandatory: no
	 */
	private String fileReadSubdir;
	
	/**
	 * 转换后文件存放在那个文件夹，为空表示不移动，只修改文件后缀
	 * Type: String Mandatory: no
	 */
	private String alreadyReadFolder;
	
	/**
	 * 需要被改名的文件的后缀
	 * Type: String Mandatory: no
	 */
	private String fileRenameBeforeSuffix;
	
	/**
	 * 改名后的文件后缀（替换原扩展名），为空表示不添加后缀
	 * Type: String Mandatory: no
	 */
	private String fileRenameAfterSuffix;
	
	/**
	 * 于批量处理文件时，指定处理的最大文件个数
	 * Type: int Mandatory: no
	 */
	private Integer maxProcessFile;
	
	/**
	 * FtpConnector use passive mode
	 * Type: boolean Mandatory: no Default: true
	 */
	private Boolean passiveMode = true;
	
	private boolean caseSensitive = true;
	
	/**
	 * If true, use implicit SSL security, otherwise explicit security
	 * 
	 * Type: boolean Mandatory: no
	 * Default: true
	 */
	private boolean implicit = true;
	
	private String encoding = "UTF-8";
	
	
	/**
	 * A file that still cannot be renamed after five tries throws; files renamed before it keep
	 * their new names and later files are left untouched.
	 */
	@Override
	public Object transformMessage(MuleMessage message, String encode) throws TransformerException {
		FTPSClient client = null;
		
		try {
			client = createFTPSClient(port, host, username, password);
			List<FTPFile> files = listFiles(client);
			
			for (FTPFile file : files) {
				String inFilename = file.getName();
				String oldFileName = inFilename;
				String newFileName = inFilename;
				
				/**
				 * 如果alreadyReadFolder非空，则把文件移动到该文件夹，否则文件留在原目录
				 */
				if (alreadyReadFolder != null && !alreadyReadFolder.trim().equals("")) {
					// The folder is relative to the working directory set by changeWorkDir;
					// makeDirectory runs for every file and its result is ignored, so an existing
					// folder does not block the rename.
					newFileName = alreadyReadFolder + "/" + newFileName;
					client.makeDirectory(alreadyReadFolder);
				}
				
				// Example: "a.txt" with folder "done" and after-suffix "bak" becomes "done/a.txt",
				// then "done/a", then "done/a.bak"; with no after-suffix it ends as "done/a".
				newFileName = newFileName.substring(0, newFileName.lastIndexOf("."));
				
				if (fileRenameAfterSuffix != null && !fileRenameAfterSuffix.trim().equals("")) {
					newFileName = newFileName + "." + fileRenameAfterSuffix;
				}
				
				// Five attempts one second apart; the exception after the fifth carries the
				// server's last reply code.
				for (int i = 0; i < 5; i++) {
					boolean boo = client.rename(oldFileName, newFileName);
					if (boo) {
						break;
					}
					
					if (i == 4) {
						throw new IOException(MessageFormat.format("修改文件名从" +oldFileName + "到" + newFileName + "失败", "从"  + file.getName() + "到" +  oldFileName + "." + newFileName, new Integer(client.getReplyCode())));
					}
					
					Thread.sleep(1000);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Close errors are printed and swallowed, so after a successful run the message is
			// still returned.
			try {
				if (client != null) {
					//关闭ftpclient对象
					client.logout();
					client.disconnect();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		return message;
	}

	/**
	 * 创建FTPSClient对象
	 */
	public FTPSClient createFTPSClient(Integer port, String host,
			String username, String password) throws Exception {
		// The connection order is create, choose the mode, install the default SSL socket factory,
		// log in, then change to path; no file type is set here.
		FTPSClient client = null;
		client = FtpUtil.createClient(port, host, username, password, implicit);
		FtpUtil.enterActiveOrPassiveMode(client, passiveMode, logger);
		client.setSocketFactory(SSLSocketFactory.getDefault());
		// login as user
		if (!client.login(username, password)) {
			throw new IOException("Ftps login failed: " + client.getReplyCode());
		}
		

		// Drops the first character when the trimmed path starts with "/" or has "~" second, e.g.
		// "/out" becomes "out"; the field itself is rewritten.
		if (path != null
				&& path.trim().length() >= 2
				&& (path.trim().charAt(1) == '~' || path.trim().startsWith("/"))) {
			path = path.trim().substring(1);
		}

		if (path != null && path.trim().length() > 0) {
			for (int i = 0; i < 5; i++) {
				// The path's bytes are re-read as ISO-8859-1 so that, over an ISO-8859-1 control
				// channel, they reach the server unchanged; there are five tries 500 ms apart
				// before the reply code is reported.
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
	 * 列出当前目录下以fileRenameBeforeSuffix结尾、需要改名的文件
	 */
	private List<FTPFile> listFiles(FTPSClient client) throws IOException {
		// The subdirectory is resolved from path, and the later renames and makeDirectory calls
		// work relative to it.
		changeWorkDir(client, fileReadSubdir);
		FTPFile[] files = null;
		files = client.listFiles();
		
		List<FTPFile> list = new ArrayList<FTPFile>();
		for (int i=0; i < files.length; i++) {
			FTPFile file = files[i];
			if (! file.isFile()) {
				continue;
			}
			
			// endsWith is a plain suffix test, so "txt" matches both "a.txt" and "atxt"; the scan
			// stops once maxProcessFile files are held, e.g. 3 keeps the first three matches in
			// listing order.
			if (file.getName().endsWith(fileRenameBeforeSuffix)) {
				if (maxProcessFile != null && list.size() == maxProcessFile) {
					return list;
				}
				list.add(file);
			}
		}
		
		return list;
	}

	/**
	 * Resolves fileReadSubdir through an ExpressionFilenameParser with no message and changes into
	 * it once, with no retry; null or empty leaves the directory as it is.
	 */
	private void changeWorkDir(FTPSClient client, String fileReadSubdir)throws IOException {
		FilenameParser filenameParser = new ExpressionFilenameParser();
		/**
		 * Sub directory to read files from
		 * (Mandatory no)
		 */
		if (fileReadSubdir != null && !"".equals(fileReadSubdir)) {
			String readSubDir = filenameParser.getFilename(null, fileReadSubdir);
			if (!client.changeWorkingDirectory(new String(readSubDir.getBytes(), "ISO-8859-1"))) {
				throw new IOException(MessageFormat.format(
						"Failed to change working directory to {0}. Ftp error: {1}",
						readSubDir, new Integer(client.getReplyCode())));
			}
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

	public String getAlreadyReadFolder() {
		return alreadyReadFolder;
	}

	public void setAlreadyReadFolder(String alreadyReadFolder) {
		this.alreadyReadFolder = alreadyReadFolder;
	}

	public String getFileRenameBeforeSuffix() {
		return fileRenameBeforeSuffix;
	}

	public void setFileRenameBeforeSuffix(String fileRenameBeforeSuffix) {
		this.fileRenameBeforeSuffix = fileRenameBeforeSuffix;
	}

	public String getFileRenameAfterSuffix() {
		return fileRenameAfterSuffix;
	}

	public void setFileRenameAfterSuffix(String fileRenameAfterSuffix) {
		this.fileRenameAfterSuffix = fileRenameAfterSuffix;
	}

	public Integer getMaxProcessFile() {
		return maxProcessFile;
	}

	public void setMaxProcessFile(Integer maxProcessFile) {
		this.maxProcessFile = maxProcessFile;
	}

	public Boolean getPassiveMode() {
		return passiveMode;
	}

	public void setPassiveMode(Boolean passiveMode) {
		this.passiveMode = passiveMode;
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

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
