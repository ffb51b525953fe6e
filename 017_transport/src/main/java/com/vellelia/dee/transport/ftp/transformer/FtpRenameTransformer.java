/*
 * Renames the regular files in the read directory whose names end with fileRenameBeforeSuffix, up
 * to maxProcessFile of them, and passes the message on unchanged. transformMessage opens one
 * session through createFtpClient, lists through listFiles and changeWorkDir, then renames each
 * file on that same session. Each new name drops everything from the last dot, adds
 * fileRenameAfterSuffix when it is set, and goes under alreadyReadFolder when that is set.
 */
package com.vellelia.dee.transport.ftp.transformer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.file.ExpressionFilenameParser;
import org.mule.transport.file.FilenameParser;

public class FtpRenameTransformer extends AbstractMessageTransformer
{
	private String host;
	// 如果没有指定端口（port <=0 ），则会使用ftp的默认端口（21）
	private Integer port;

	private String username;
	private String password;
	private String path;
	// ftp读取文件路径
	private String fileReadSubdir;

	// 已经读取文件目录
	private String alreadyReadFolder;

	// 重命名之前文件后缀
	private String fileRenameBeforeSuffix;

	// 重命名之后文件后缀
	private String fileRenameAfterSuffix;

	// 每次扫描最大处理文件数目（未设置时不处理任何文件）
	private Integer maxProcessFile;

	// 使用PASV模式，还是PORT模式 "被动连接"
	private Boolean passiveMode = Boolean.valueOf(true);

	// should comparasions be case sensitive or not
	private boolean caseSensitive = true;

	// 编码，默认UTF-8
	private String encoding = "UTF-8";

	/**
	 * Returns the incoming message itself; the work is the side effect on the server. A failure on
	 * any file stops the run and is rethrown as RuntimeException, and files renamed before it keep
	 * their new names.
	 */
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException
	{
		FTPClient client = null;
		try
		{
			client = createFtpClient(port, host, username, password, path);
			FTPFile[] files = listFiles(client);

			for (FTPFile file : files)
			{
				String fileName = file.getName();
				String beforeFileName = fileName;
				String afterFileName = fileName;
				// makeDirectory runs for each file and its result is ignored, so an existing
				// folder is fine; the folder is relative to the directory entered by
				// changeWorkDir.
				if ((alreadyReadFolder != null) && (!alreadyReadFolder.trim().equals("")))
				{
					afterFileName = alreadyReadFolder + "/" + afterFileName;
					client.makeDirectory(alreadyReadFolder);
				}
				// a.xml.reading with folder bak and after-suffix done becomes bak/a.xml, then
				// bak/a.xml.done; with no after-suffix it stays bak/a.xml.
				afterFileName = afterFileName.substring(0, afterFileName.lastIndexOf("."));
				if ((fileRenameAfterSuffix != null) && (!fileRenameAfterSuffix.trim().equals("")))
				{
					afterFileName = afterFileName + "." + fileRenameAfterSuffix;
				}

				boolean result = false;
				// Up to five attempts, one second apart; the fifth failure throws with the last
				// reply code.
				for (int i = 0; i < 5; i++)
				{
					result = client.rename(beforeFileName, afterFileName);
					if (result)
					{
						break;
					}
					if (i == 4)
					{
						throw new IOException(MessageFormat.format("修改文件名从" + beforeFileName + "到" + afterFileName
								+ "失败", "从" + file.getName() + "到" + beforeFileName + "." + afterFileName,
								new Integer(client.getReplyCode())));
					}
					Thread.sleep(1000L);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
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
		return message;
	}

	/**
	 * Reads the listing 250 entries at a time and considers only regular files; the name's ending
	 * alone decides, with no pattern matching.
	 */
	private FTPFile[] listFiles(FTPClient client) throws IOException {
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
				// A null maxProcessFile places no limit. fileRenameBeforeSuffix must be set, or
				// endsWith throws.
				if ((file.isFile()) && (file.getName().endsWith(fileRenameBeforeSuffix)))
				{
					// matchedFiles never grows past maxProcessFile.
					if ((maxProcessFile != null) && (matchedFiles.size() == maxProcessFile.intValue()))
						break;
					matchedFiles.add(file);
				}
			}
		}

		return (FTPFile[])matchedFiles.toArray(new FTPFile[matchedFiles.size()]);
	}

	/**
	 * Resolves fileReadSubdir through ExpressionFilenameParser without a message and enters it
	 * relative to the current directory; null or empty leaves the directory as is. Bytes are
	 * re-read as ISO-8859-1, the control connection's default encoding, so they reach the server
	 * unchanged.
	 */
	private void changeWorkDir(FTPClient client, String fileReadSubdir) throws IOException
	{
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
	 * No file type is set after createClient, so transfers stay binary. The first character of
	 * path is dropped when it is '/' or is followed by '~', so "/in" becomes "in"; entering path
	 * gets five tries, 500 ms apart.
	 */
	protected FTPClient createFtpClient(Integer port, String host, String username, String password, String path)
			throws Exception
	{
		FTPClient client = createClient(port, host, username, password);
		enterActiveOrPassiveMode(client);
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
	 * Sets only the client-side mode used for later data connections, including the one the
	 * listing opens.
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

	public String getFileRenameBeforeSuffix()
	{
		return fileRenameBeforeSuffix;
	}

	public void setFileRenameBeforeSuffix(String fileRenameBeforeSuffix)
	{
		this.fileRenameBeforeSuffix = fileRenameBeforeSuffix;
	}

	public String getFileRenameAfterSuffix()
	{
		return fileRenameAfterSuffix;
	}

	public void setFileRenameAfterSuffix(String fileRenameAfterSuffix)
	{
		this.fileRenameAfterSuffix = fileRenameAfterSuffix;
	}

	public Integer getMaxProcessFile()
	{
		return maxProcessFile;
	}

	public void setMaxProcessFile(Integer maxProcessFile)
	{
		this.maxProcessFile = maxProcessFile;
	}

	public Boolean getPassiveMode()
	{
		return passiveMode;
	}

	public void setPassiveMode(Boolean passiveMode)
	{
		this.passiveMode = passiveMode;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public String getAlreadyReadFolder()
	{
		return alreadyReadFolder;
	}

	public void setAlreadyReadFolder(String alreadyReadFolder)
	{
		this.alreadyReadFolder = alreadyReadFolder;
	}
}
