/*
 * Reads matching files from an FTP directory and returns their content as the payload, marking
 * each file on the server by renaming it with a suffix. transformMessage lists over one session,
 * where listFiles filters names through accept and moves files carrying moveFileSuffix into a
 * dated folder. It then reads each listed file over its own session through extractPayload and
 * renames it over a second, shared session. Every session comes from createFtpClient, which
 * connects, logs in, sets the transfer mode and type and enters path; changeWorkDir then enters
 * fileReadSubdir.
 */
package com.vellelia.dee.transport.ftp.transformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.file.ExpressionFilenameParser;
import org.mule.transport.file.FilenameParser;
import org.mule.util.ClassUtils;
import org.mule.util.DateUtils;
import org.mule.util.StringUtils;

/**
 * Configured through its setters, but transformMessage also writes fileRenameSuffix and
 * bokedee_read_filename, so those fields carry run state as well as settings.
 */
public class FtpReadTransformer extends AbstractMessageTransformer
{
	private String host;
	// 如果没有指定端口（port <=0 ），则会使用ftp的默认端口（21）
	private Integer port;

	private String username;
	private String password;
	private String path;
	// ftp读取文件路径
	private String fileReadSubdir;
	// 重命名后缀（文件读取后，重命名为原文件名加此后缀，未设置时为reading）
	private String fileRenameSuffix;
	// 文件移动后缀（扫描时以此后缀结尾的文件会被移动到alreadyReadFolder目录下）
	private String moveFileSuffix;
	// 文件移动后的目录（其下按yyyyMMdd日期建子目录，未设置时使用alreadyrread）
	private String alreadyReadFolder;

	// 每次扫描最大处理文件数目
	private Integer maxProcessFile;

	// 使用PASV模式，还是PORT模式
	private Boolean passiveMode = Boolean.valueOf(true);

	// Use binary types, defaults to true
	private Boolean binaryTransfer = Boolean.valueOf(true);

	// 根据名称匹配文件名
	private String pattern;

	/**
	 * Set from each message; when it is non-blank, accept matches only this exact trimmed name and
	 * ignores pattern.
	 */
	private String bokedee_read_filename;
	// pattern按","逗号拆分后的匹配模式
	private String[] patterns;

	// should comparasions be case sensitive or not
	private boolean caseSensitive = true;

	private Boolean streaming = Boolean.valueOf(true);

	// 文件名编码，默认UTF-8
	private String encoding = "UTF-8";

	/**
	 * Returns the payload itself when exactly one file is listed, otherwise a List of payloads in
	 * listing order, which is empty when nothing matches. Each file is read before it is renamed,
	 * and its rename must succeed before the next file is touched.
	 */
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException
	{
		// Three separate sessions are used: client only lists, ftpClient only renames, and each
		// file gets its own payClient.
		FTPClient client = null, ftpClient = null;
		// Holds only names whose rename succeeded, so the rollback in the catch block touches
		// nothing else.
		List<String> renamed = new ArrayList<String>();
		try
		{
			client = createFtpClient(port, host, username, password, path);

			// The default is applied before listFiles(), which skips names ending with the suffix.
			if ((fileRenameSuffix == null) || ("".equals(fileRenameSuffix)))
			{
				fileRenameSuffix = "reading";
			}
			FTPFile[] files;
			// This inbound property switches accept() into exact-name mode; it is stored on the
			// instance, so it is set and used under the instance's lock.
			synchronized (this)
			{
				bokedee_read_filename = (String) message.getInboundProperty("bokedee_read_filename");
				files = listFiles(client);
			}
			List list = new ArrayList();
			// Enters the same directory the files were listed from, so plain file names work as
			// rename sources.
			ftpClient = createFtpClient(port, host, username, password, path);
			changeWorkDir(ftpClient, fileReadSubdir);
			for (FTPFile file : files)
			{
				Object obj = null;
				FTPClient payClient = null;
				try
				{
					// The per-file session is logged out in the finally below whether or not the
					// read succeeds.
					payClient = createFtpClient(port, host, username, password, path);
					changeWorkDir(payClient, fileReadSubdir);
					obj = extractPayload(file, encoding, payClient);
				}
				catch (Exception e)
				{
					// Wrapping sends control to the outer catch, which undoes earlier renames;
					// this file has not been renamed yet.
					throw new RuntimeException(e);
				}
				finally
				{
					if (payClient != null)
					{
						try
						{
							payClient.logout();
							payClient.disconnect();
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}
					}
				}

				boolean result = false;
				// Up to five attempts, one second apart; with the default suffix a.txt becomes
				// a.txt.reading, and the fifth failure throws with the last reply code.
				for (int i = 0; i < 5; i++)
				{
					result = ftpClient.rename(file.getName(), file.getName() + "." + fileRenameSuffix);
					if (result)
					{
						renamed.add(file.getName());
						break;
					}
					if (i == 4)
					{
						throw new IOException(MessageFormat.format("修改文件名从" + file.getName() + "到" + file.getName() + "."
								+ fileRenameSuffix + "失败", "从" + file.getName() + "到" + file.getName() + "."
								+ fileRenameSuffix, new Integer(ftpClient.getReplyCode())));
					}
					Thread.sleep(1000L);
				}

				// The rename has already happened, so a lone file is returned claimed, as its
				// payload rather than a one-element list.
				if (files.length == 1)
				{
					return obj;
				}
				if ((obj instanceof InputStream))
				{
					InputStream in = (InputStream) obj;
					list.add(in);
				}
				else
				{
					list.add(obj);
				}
			}
			return list;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The files renamed so far get their names back, so the next run reads them again.
			for (String name : renamed)
			{
				try
				{
					// ftpClient is set whenever renamed has entries, because renames only happen
					// after it was opened.
					ftpClient.rename(name + "." + fileRenameSuffix, name);
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
			throw new RuntimeException(e);
		}
		finally
		{
			// Logout or disconnect errors are only printed, so they replace neither the result nor
			// the exception being thrown.
			if (ftpClient != null)
			{
				try
				{
					ftpClient.logout();
					ftpClient.disconnect();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (client != null)
			{
				try
				{
					client.logout();
					client.disconnect();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * This returns an InputStream over the file's whole content when streaming is on, otherwise
	 * a byte[]. An empty file gives empty content in both modes.
	 */
	protected Object extractPayload(Object transportMessage, String encoding, FTPClient ftpClient) throws Exception
	{
		FTPFile file = (FTPFile) transportMessage;

		if (streaming.booleanValue())
		{
			// Null means the transfer could not be started; the reply code in the message tells
			// why.
			InputStream stream = ftpClient.retrieveFileStream(file.getName());
			if (stream == null)
			{
				throw new IOException(MessageFormat.format("Failed to retrieve file {0}. Ftp error: {1}",
						new Object[] { file.getName(), Integer.valueOf(ftpClient.getReplyCode()) }));
			}

			// The data connection is read fully and the transfer completed here, because the
			// session is logged out once this method returns.
			byte[] content;
			try
			{
				content = IOUtils.toByteArray(stream);
			}
			finally
			{
				stream.close();
			}
			if (!ftpClient.completePendingCommand())
			{
				throw new IOException(MessageFormat.format("Failed to retrieve file {0}. Ftp error: {1}",
						new Object[] { file.getName(), Integer.valueOf(ftpClient.getReplyCode()) }));
			}
			return new ByteArrayInputStream(content);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// retrieveFile copies the data and completes the transfer itself, so no
		// completePendingCommand call follows.
		if (!ftpClient.retrieveFile(file.getName(), baos))
		{
			throw new IOException(MessageFormat.format("Failed to retrieve file {0}. Ftp error: {1}", new Object[] {
					file.getName(), Integer.valueOf(ftpClient.getReplyCode()) }));
		}
		return baos.toByteArray();
	}

	/**
	 * In normal mode the whole pattern string is first compared verbatim, then each
	 * comma-separated entry is tried in order, and the first match wins. A null name or null
	 * pattern rejects everything.
	 */
	public boolean accept(Object object)
	{
		if ((bokedee_read_filename == null) || (bokedee_read_filename.trim().equals(""))) {
			if ((object == null) || (pattern == null))
			{
				return false;
			}

			if (pattern.equals(object))
			{
				return true;
			}

			if (patterns != null)
			{
				for (String pattern : patterns)
				{
					if (("*".equals(pattern)) || ("**".equals(pattern)))
					{
						return true;
					}
					boolean accept = false;

					String payload = object.toString();

					// Both sides are lowercased, so "*.TXT" accepts "a.txt" when caseSensitive is
					// false.
					if (!isCaseSensitive())
					{
						pattern = pattern.toLowerCase();
						payload = payload.toLowerCase();
					}
					// Only the first one or two stars matter: "*data*" gives pos 0 and pos2 5, so
					// names containing "data" match; "*.txt" has pos 0 and no second star, so
					// names ending in ".txt" match; "in*" has pos 2, so names starting with "in"
					// match.
					int pos = pattern.indexOf('*');
					if (pos == -1)
					{
						accept = pattern.equals(payload);
					}
					else
					{
						int pos2 = pattern.indexOf('*', pos + 1);
						if (pos2 > 1)
						{
							accept = payload.indexOf(pattern.substring(1, pos2)) > -1;
						}
						else if (pos == 0)
						{
							accept = payload.endsWith(pattern.substring(1));
						}
						else
						{
							accept = payload.startsWith(pattern.substring(0, pos));
						}

					}

					if (accept)
					{
						return true;
					}
					// 以"+"结尾的模式视为类名，按类型匹配
					if ((pattern.endsWith("+")) && (pattern.length() > 1))
					{
						String className = pattern.substring(0, pattern.length() - 1);
						try
						{
							// The class is tested against the candidate object itself; a class
							// that cannot be loaded counts as no match.
							Class c = ClassUtils.loadClass(className, getClass());
							if (c.isInstance(object))
							{
								return true;
							}
						}
						catch (ClassNotFoundException e)
						{
						}

					}
				}

			}
		}
		else {
			// Only the configured name is trimmed, so the listed name must equal it exactly, case
			// included.
			if (bokedee_read_filename.trim().equals(object)) {
				return true;
			}
			return false;
		}

		return false;
	}

	/**
	 * Resolves fileReadSubdir through ExpressionFilenameParser without a message and enters it
	 * relative to the current directory; null or empty leaves the directory unchanged. The bytes
	 * are re-read as ISO-8859-1, the control connection's default encoding, so they reach the
	 * server unchanged.
	 */
	private void changeWorkDir(FTPClient client, String fileReadSubdir) throws IOException {
		FilenameParser filenameParser = new ExpressionFilenameParser();
		if ((fileReadSubdir != null) && (!"".equals(fileReadSubdir)))
		{
			String readSubDir = filenameParser.getFilename(null, fileReadSubdir);

			if (!client.changeWorkingDirectory(new String(readSubDir.getBytes(), "ISO-8859-1")))
			{
				throw new IOException(MessageFormat.format("Failed to change working directory to {0}. Ftp error: {1}", new Object[] { readSubDir, new Integer(client.getReplyCode()) }));
			}
		}
	}

	/**
	 * Reads the listing 250 entries at a time and keeps regular files whose name passes accept,
	 * either as received or re-decoded from ISO-8859-1 bytes into encoding. Names ending with
	 * moveFileSuffix or fileRenameSuffix are never kept, so files claimed by an earlier run are
	 * skipped. fileRenameSuffix must already be non-null when this runs.
	 */
	protected FTPFile[] listFiles(FTPClient client) throws Exception {
		changeWorkDir(client, fileReadSubdir);

		FTPListParseEngine engine = client.initiateListParsing();
		FTPFile[] files = (FTPFile[]) null;
		List<FTPFile> matchedFiles = new ArrayList();

		while (engine.hasNext())
		{
			files = engine.getNext(250);
			if ((files == null) || (files.length == 0)) {
				return files;
			}
			for (FTPFile file : files)
			{
				if (file.isFile())
				{
					if ((accept(file.getName())) && ((moveFileSuffix == null) || (!file.getName().endsWith(moveFileSuffix))) && (!file.getName().endsWith(this.fileRenameSuffix)))
					{
						// matchedFiles never grows past maxProcessFile.
						if ((maxProcessFile != null) && (matchedFiles.size() == maxProcessFile.intValue()))
							break;
						matchedFiles.add(file);
					}
					else if ((accept(new String(file.getName().getBytes("ISO-8859-1"), this.encoding) )) && ((this.moveFileSuffix == null) || (!file.getName().endsWith(this.moveFileSuffix))) && (!file.getName().endsWith(this.fileRenameSuffix)))
					{
						if ((this.maxProcessFile != null) && (matchedFiles.size() == this.maxProcessFile.intValue()))
							break;
						matchedFiles.add(file);
					}
					else if ((this.moveFileSuffix != null) && (file.getName().endsWith(this.moveFileSuffix))) {
						// Reached for every regular file ending with moveFileSuffix, since both
						// branches above exclude such names. With alreadyReadFolder "done", x.ok
						// moves to done/<today as yyyyMMdd>/x.ok; makeDirectory's result is
						// ignored, so an existing day folder does not block the rename.
						if (this.alreadyReadFolder != null) {
							String alreadReadFolder = this.alreadyReadFolder;

							client.makeDirectory(new String((alreadReadFolder  + "/" + DateUtils.getTimeStamp("yyyyMMdd")).getBytes(), "ISO-8859-1"));
							client.rename(file.getName(), alreadReadFolder + "/" + DateUtils.getTimeStamp("yyyyMMdd") + "/" + file.getName());
						}
						else {
							client.makeDirectory("alreadyrread/" + DateUtils.getTimeStamp("yyyyMMdd"));
							client.rename(file.getName(), "alreadyrread/" + DateUtils.getTimeStamp("yyyyMMdd") + "/" + file.getName());
						}
					}
				}
			}
		}

		return (FTPFile[])matchedFiles.toArray(new FTPFile[matchedFiles.size()]);
	}

	/**
	 * port must not be null. Connection, login and type 2 (commons-net's binary file type) are
	 * each checked, and any failure throws IOException carrying the reply code.
	 */
	public FTPClient createClient(Integer port, String host, String username, String password)
			throws Exception
	{
		FTPClient client = new FTPClient();

		if (port.intValue() > 0)
		{
			client.connect(host, port.intValue());
		}
		else
		{
			client.connect(host);
		}

		if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
		{
			throw new IOException("Ftp connect failed: " + client.getReplyCode());
		}

		if (!client.login(username, password))
		{
			throw new IOException("Ftp login failed: " + client.getReplyCode());
		}
		if (!client.setFileType(2))
		{
			throw new IOException("Ftp error. Couldn't set BINARY transfer type: " + client.getReplyCode());
		}

		return client;
	}

	/**
	 * Builds a ready session: login, then local passive or active mode, then the type chosen by
	 * binaryTransfer, which overrides the binary type createClient set. The first character of
	 * path is dropped when it is '/' or is followed by '~', so "/data/in" is entered as "data/in".
	 * Entering path gets five tries, 500 ms apart.
	 */
	protected FTPClient createFtpClient(Integer port, String host, String username, String password, String path)
			throws Exception
	{
		FTPClient client = createClient(port, host, username, password);
		enterActiveOrPassiveMode(client);
		setupFileType(client);
		if ((path != null) && (path.trim().length() >= 2) && ((path.trim().charAt(1) == '~') || (path.trim().startsWith("/"))))
		{
			path = path.trim().substring(1);
		}
		if ((path != null) && (path.trim().length() > 0))
		{
			for (int i = 0; i < 5; i++)
			{
				if (client.changeWorkingDirectory(new String(path.getBytes(), "ISO-8859-1")))
					break;
				if (i == 4)
				{
					logger.debug("当前设置ftp path 为：" + new String(path.getBytes(), "ISO-8859-1"));

					throw new IOException(MessageFormat
							.format("Failed to change working directory to {0}. Ftp error: {1}", new Object[] { path,
									new Integer(client.getReplyCode()) }));
				}

				Thread.sleep(500L);
			}
		}
		return client;
	}

	/**
	 * Type 2 is commons-net's binary file type and 0 its ASCII file type.
	 */
	public void setupFileType(FTPClient client)
			throws Exception
	{
		int type;
		if (binaryTransfer.booleanValue())
		{
			if (logger.isTraceEnabled())
			{
				logger.trace("Using FTP BINARY type (endpoint override)");
			}

			type = 2;
		}
		else
		{
			if (logger.isTraceEnabled())
			{
				logger.trace("Using FTP ASCII type (endpoint override)");
			}

			type = 0;
		}

		client.setFileType(type);
	}

	/**
	 * Only sets the client-side mode for later data connections; nothing is sent to the server
	 * here.
	 */
	public void enterActiveOrPassiveMode(FTPClient client)
	{
		if (passiveMode.booleanValue())
		{
			if (logger.isTraceEnabled())
			{
				logger.trace("Entering FTP passive mode (endpoint override)");
			}

			client.enterLocalPassiveMode();
		}
		else
		{
			if (logger.isTraceEnabled())
			{
				logger.trace("Entering FTP active mode (endpoint override)");
			}

			client.enterLocalActiveMode();
		}
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public Integer getPort()
	{
		return port;
	}

	public void setPort(Integer port)
	{
		this.port = port;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getFileReadSubdir()
	{
		return fileReadSubdir;
	}

	public void setFileReadSubdir(String fileReadSubdir)
	{
		this.fileReadSubdir = fileReadSubdir;
	}

	public String getFileRenameSuffix()
	{
		return fileRenameSuffix;
	}

	public void setFileRenameSuffix(String fileRenameSuffix)
	{
		this.fileRenameSuffix = fileRenameSuffix;
	}

	public String getMoveFileSuffix()
	{
		return moveFileSuffix;
	}

	public void setMoveFileSuffix(String moveFileSuffix)
	{
		this.moveFileSuffix = moveFileSuffix;
	}

	public String getAlreadyReadFolder()
	{
		return alreadyReadFolder;
	}

	public void setAlreadyReadFolder(String alreadyReadFolder)
	{
		this.alreadyReadFolder = alreadyReadFolder;
	}

	public Boolean getPassiveMode()
	{
		return passiveMode;
	}

	public void setPassiveMode(Boolean passiveMode)
	{
		this.passiveMode = passiveMode;
	}

	public Boolean getBinaryTransfer()
	{
		return binaryTransfer;
	}

	public void setBinaryTransfer(Boolean binaryTransfer)
	{
		this.binaryTransfer = binaryTransfer;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

	public Integer getMaxProcessFile()
	{
		return maxProcessFile;
	}

	public String getPattern()
	{
		return pattern;
	}

	/**
	 * Also fills patterns, so "*.txt, in*" gives ["*.txt", "in*"]; the raw string stays in pattern
	 * for accept's verbatim check.
	 */
	public void setPattern(String pattern)
	{
		this.pattern = pattern;
		this.patterns = StringUtils.splitAndTrim(pattern, ",");
	}

	public void setMaxProcessFile(Integer maxProcessFile)
	{
		this.maxProcessFile = maxProcessFile;
	}

	public Boolean getStreaming()
	{
		return streaming;
	}

	public void setStreaming(Boolean streaming)
	{
		this.streaming = streaming;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public String getBokedee_read_filename()
	{
		return bokedee_read_filename;
	}

	public void setBokedee_read_filename(String bokedeeReadFilename)
	{
		bokedee_read_filename = bokedeeReadFilename;
	}
}
