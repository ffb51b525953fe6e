/*
 * Connects to an FTPS server and renames the regular files in the read subdirectory whose names
 * end with a given suffix, replacing each file's last extension and optionally moving it into a
 * folder. execute drives the run: createFTPSClient logs in and changes to the base path, listFiles
 * enters the subdirectory and collects up to maxProcessFile matches, and each match is renamed
 * with retries. The message payload is returned unchanged, so the step only affects files on the
 * server.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.ftp.ExpressionFilenameParser;
import com.vellelia.dee.integration.transformer.ftp.FilenameParser;
import com.vellelia.dee.integration.transformer.util.FtpUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

public class FtpsRenameTransformer implements DeeTransformer
{

	protected final Log logger = LogFactory.getLog(getClass());

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable
	{
		String host = (String) properties.get("host");
		Integer port = (Integer) properties.get("port");
		String username = (String) properties.get("username");
		String password = (String) properties.get("password");
		String path = (String) properties.get("path");
		String fileReadSubdir = (String) properties.get("fileReadSubdir");
		/*已读文件夹*/
		String alreadyReadFolder = (String) properties.get("alreadyReadFolder");
		
		String fileRenameBeforeSuffix = (String) properties.get("fileRenameBeforeSuffix");
		String fileRenameAfterSuffix = (String) properties.get("fileRenameAfterSuffix");
		
		Integer maxProcessFile = (Integer) properties.get("maxProcessFile");
		/*主动模式或者被动模式*/
		Boolean passiveMode = (Boolean) properties.get("passiveMode");
		/* 隐式FTPS */
		boolean implicit = (Boolean) properties.get("implicit");
		
		FTPSClient client = null;

		try
		{
			client = createFTPSClient(port, host, username, password, implicit, passiveMode, path);
			
			List<FTPFile> files = listFiles(client,fileReadSubdir,fileRenameBeforeSuffix,maxProcessFile);
			
			for (FTPFile file : files)
			{
				String fileName = file.getName();
				String originalFileName = fileName;
				
				// The new name is built as the optional folder prefix, then the name cut at its
				// last dot, then the optional new suffix: "a.csv.reading" with folder "done" and
				// after-suffix "bak" becomes "done/a.csv.bak", and with neither set becomes
				// "a.csv".
				String modifiedFileName = fileName;
				//如果配置了已读文件夹就放到已读文件夹下面
				if(alreadyReadFolder != null && !alreadyReadFolder.trim().equals("")){
					modifiedFileName = alreadyReadFolder+"/"+modifiedFileName;
					// The makeDirectory result is ignored, so a folder that already exists does
					// not stop the run.
					client.makeDirectory(alreadyReadFolder);
				}
				
				//去掉后缀
				modifiedFileName = modifiedFileName.substring(0,modifiedFileName.lastIndexOf("."));
				
				//新设置后缀
				if(fileRenameAfterSuffix != null && !fileRenameAfterSuffix.trim().equals("")){
					modifiedFileName = modifiedFileName+"."+fileRenameAfterSuffix;
				}
				
				for (int i = 0; i < 5; i++) 
				{
					// Five attempts one second apart; after the fifth failure an IOException ends
					// the run, and files renamed earlier keep their new names.
					boolean result = client.rename(originalFileName, modifiedFileName);
					// 重命名成功，退出重试状态
					if (result)
					{
						break;
					}
					// 重命名5次都失败，抛出错误
					if (i == (5 - 1))
					{
						throw new IOException(MessageFormat.format(("修改文件名从"+originalFileName +"到"+modifiedFileName+ "失败"), ("从" + file.getName() +"到"+originalFileName+"."+ modifiedFileName), new Integer(client.getReplyCode())));
					}
					Thread.sleep(1000*1);
				}
			}
		}catch(Exception e){
			// Every failure, including a failed login or directory change, is rethrown wrapped in
			// RuntimeException, and the finally block still logs out and disconnects.
			throw new RuntimeException(e);
		}
		finally
		{
			try
			{
				if (client != null){				
					client.logout();
					client.disconnect();				
				}
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}
		}
		
		return message.getPayload();
	}
	
	/**
	 * Same setup as the read transformer's createFTPSClient, except that no file type is set after
	 * login; the path trimming and the five directory-change attempts 500 ms apart behave alike.
	 */
	public FTPSClient createFTPSClient(final Integer port, final String host, final String username, final String password, boolean implicit, final Boolean passiveMode, final String path) throws Exception
	{
		FTPSClient client = FtpUtil.createClient(port, host, username, password, implicit);

		FtpUtil.enterActiveOrPassiveMode(client,passiveMode,logger);
		
		client.setSocketFactory(SSLSocketFactory.getDefault());

		if (!client.login(username, password))
		{
			throw new IOException("Ftps login failed: " + client.getReplyCode());
		}

		String targetPath = path;
		
		// 根据路径转换到工作目录
		if(targetPath != null && targetPath.trim().length() >=2 && (targetPath.trim().charAt(1) == '~' || targetPath.trim().startsWith("/"))){
			targetPath = targetPath.trim().substring(1);
		}
		
		if (targetPath != null && targetPath.trim().length() > 0)
		{
			for (int i = 0; i < 5; i++) 
			{
				boolean result = client.changeWorkingDirectory(new String(targetPath.getBytes(),"ISO-8859-1"));
				// 切换路径成功，退出重试状态
				if (result)
				{
					break;
				}
				// 切换路径5次都失败，抛出错误
				if (i == (5 - 1))
				{
					logger.debug("当前设置ftp path 为：" + new String(targetPath.getBytes(),"ISO-8859-1"));
					throw new IOException(MessageFormat.format(("Failed to change working directory to {0}. Ftp error: {1}"), targetPath, new Integer(client.getReplyCode())));
				}
				Thread.sleep(500);
			}
		}
		return client;
	}
	
	private List<FTPFile> listFiles(FTPSClient client, String fileReadSubdir,String fileRenameBeforeSuffix,Integer maxProcessFile) throws IOException{
		changeWorkDir(client,fileReadSubdir);
		FTPFile[] files = null;

		files=  client.listFiles();
		List<FTPFile> matchedFiles = new ArrayList<FTPFile>();
		
		for (FTPFile file : files) {
			if (file.isFile()) {
				// fileRenameBeforeSuffix is tested with endsWith, so it must be set. The cap is
				// checked before adding, so with maxProcessFile 3 the call returns three files on
				// reaching the fourth match.
				if( file.getName().endsWith(fileRenameBeforeSuffix)){
					// A null maxProcessFile places no limit on the number of files.
					if(maxProcessFile != null && matchedFiles.size() == maxProcessFile.intValue())
						return matchedFiles;
					matchedFiles.add(file);	
				}
			}
		}

		return matchedFiles;
	}
	
	private void changeWorkDir(FTPSClient client,String fileReadSubdir) throws IOException{
		
		FilenameParser filenameParser = new ExpressionFilenameParser();
		if (fileReadSubdir != null && !"".equals(fileReadSubdir))
		{
			// fileReadSubdir is expanded by ExpressionFilenameParser with no message, and a single
			// failed change throws at once.
			String readSubDir = filenameParser.getFilename(null, fileReadSubdir);
			if (!client.changeWorkingDirectory(new String(readSubDir.getBytes(),"ISO-8859-1")))
			{
				throw new IOException(MessageFormat.format(("Failed to change working directory to {0}. Ftp error: {1}"), readSubDir, new Integer(client.getReplyCode())));
			}
		}
		
	}

}
