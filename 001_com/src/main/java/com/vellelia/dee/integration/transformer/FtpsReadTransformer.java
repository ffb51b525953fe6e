/*
 * Connects to an FTPS server and picks the regular files in the working directory whose names
 * match a configured name or pattern. It downloads each one and renames it with a marker suffix so
 * later runs skip it. execute drives the run: createFTPSClient logs in and changes to the base
 * path, listFiles enters the read subdirectory and filters the listing with accept, and
 * extractPayload fetches each file over the same connection before it is renamed. Files already
 * carrying the move suffix are moved into a dated folder during listing. Any failure restores the
 * marker renames made so far, and a finally block logs out and disconnects.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.ftp.ExpressionFilenameParser;
import com.vellelia.dee.integration.transformer.ftp.FilenameParser;
import com.vellelia.dee.integration.transformer.util.DateUtils;
import com.vellelia.dee.integration.transformer.util.FtpUtil;
import com.vellelia.dee.integration.transformer.util.StringUtils;
import com.vellelia.dee.web.util.ClassUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

public class FtpsReadTransformer implements DeeTransformer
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
		
		/*后缀*/
		String fileRenameSuffix = (String) properties.get("fileRenameSuffix");
		
		String moveFileSuffix = (String) properties.get("moveFileSuffix");
		
		Integer maxProcessFile = (Integer) properties.get("maxProcessFile");
		/*已读文件夹*/
		String alreadyReadFolder = (String) properties.get("alreadyReadFolder");
		/*主动模式或者被动模式*/
		Boolean passiveMode = (Boolean) properties.get("passiveMode");
		/*二进制传输*/
		Boolean binaryTransfer = (Boolean) properties.get("binaryTransfer");
		/* 表达式 */
		String pattern = (String) properties.get("pattern");
		/* 匹配大小写 */
		boolean caseSensitive = (Boolean) properties.get("caseSensitive");
		/* 隐式FTPS */
		boolean implicit = (Boolean) properties.get("implicit");
		
		// streaming is unboxed later inside extractPayload, so it must be present once any file
		// matches.
		Boolean streaming = (Boolean) properties.get("streaming");

		String encoding = (String)properties.get("encoding");
		
		FTPSClient client = null;
		List<String> renamed = new ArrayList<String>();

		try
		{
			client = createFTPSClient(port, host, username, password, implicit, passiveMode, binaryTransfer, path);
			
			// A non-blank inbound bokedee_read_filename makes accept pick only the file with
			// exactly that name, whatever pattern says.
			String bokedee_read_filename=
					(String) message.getInboundProperty("bokedee_read_filename");
			
			// An empty or missing suffix falls back to "reading", so order.xml becomes
			// order.xml.reading, and listFiles skips it on later runs because its name then ends
			// with the suffix.
			if(fileRenameSuffix == null || fileRenameSuffix.equals("")){
				fileRenameSuffix = "reading";
			}
			List<FTPFile> files = listFiles(client,fileReadSubdir,moveFileSuffix,fileRenameSuffix,maxProcessFile,encoding,alreadyReadFolder,bokedee_read_filename,pattern,caseSensitive);
			
			List<Object> list = new ArrayList<Object>();
			
			for (FTPFile file : files)
			{
				// The download comes before the rename, so a failed download leaves this file
				// under its old name, and the catch block renames back only the earlier files.
				Object obj = extractPayload(file,encoding,client,streaming);
				//修改文件扩展名
				for (int i = 0; i < 5; i++) 
				{
					// Up to five rename attempts with a one-second pause between them; the fifth
					// failure throws before sleeping, so at most four seconds are spent waiting.
					boolean result = client.rename(file.getName(), file.getName()+"." + fileRenameSuffix);
					// 重命名成功，退出重试状态
					if (result)
					{
						// Recorded only after a successful rename, so the rollback in the catch
						// block reverses exactly the renames that took effect.
						renamed.add(file.getName());
						break;
					}
					// 重命名5次都失败，抛出错误
					if (i == (5 - 1))
					{
						throw new IOException(MessageFormat.format(("修改文件名从"+file.getName() +"到"+file.getName()+"."+ fileRenameSuffix+ "失败"), ("从" + file.getName() +"到"+file.getName()+"."+ fileRenameSuffix), new Integer(client.getReplyCode())));
					}
					Thread.sleep(1000*1);
				}
				// With exactly one match, the payload itself (byte[] or InputStream) is returned
				// after its rename rather than a one-element list; with no match the loop is
				// skipped and an empty list is returned.
				if(files.size()==1){
					return obj;
				}else{
					// Both branches add the same object, so the list holds byte arrays or
					// ByteArrayInputStreams in listing order.
					if(obj instanceof InputStream){
						InputStream inputStream = (InputStream)obj;
						list.add(inputStream);
					}else{
						list.add(obj);
					}
				}
			}
			return list;
		}catch(Exception e){
			// The files renamed so far get their names back, so the next run reads them again.
			for (String name : renamed)
			{
				// renamed is empty if connecting failed, so client is only used here after it was
				// created; a failed restore is logged and the remaining names are still tried.
				try
				{
					client.rename(name + "." + fileRenameSuffix, name);
				}
				catch (Exception e2)
				{
					logger.error(e2.getMessage(), e2);
				}
			}
			throw new RuntimeException(e);
		}
		finally
		{
			if (client != null)
			{
				try
				{
					// logout and disconnect share one try, so if logout throws, the exception is
					// logged and disconnect is not reached.
					client.logout();
					client.disconnect();				
				}
				catch (Exception e)
				{
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Builds the client through FtpUtil, sets the transfer mode and the default SSL socket factory
	 * before login, sets the file type after login, and finally changes to path.
	 */
	public FTPSClient createFTPSClient(final Integer port, final String host, final String username, final String password, boolean implicit, final Boolean passiveMode, final Boolean binaryTransfer, final String path) throws Exception
	{
		FTPSClient client = FtpUtil.createClient(port, host, username, password, implicit);

		FtpUtil.enterActiveOrPassiveMode(client,passiveMode,logger);
		
		client.setSocketFactory(SSLSocketFactory.getDefault());

		if (!client.login(username, password))
		{
			throw new IOException("Ftps login failed: " + client.getReplyCode());
		}
		
		FtpUtil.setupFileType(client,binaryTransfer,logger);

		String targetPath = path;
		
		// 根据路径转换到工作目录
		if(targetPath != null && targetPath.trim().length() >=2 && (targetPath.trim().charAt(1) == '~' || targetPath.trim().startsWith("/"))){
			targetPath = targetPath.trim().substring(1);
		}
		
		if (targetPath != null && targetPath.trim().length() > 0)
		{
			for (int i = 0; i < 5; i++) 
			{
				// The path's bytes in the platform default charset are reread as ISO-8859-1, one
				// char per byte. There are five attempts with 500 ms pauses, so a missing
				// directory fails after about two seconds of waiting.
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
	
	@SuppressWarnings("null")
	private List<FTPFile> listFiles(FTPSClient client, String fileReadSubdir,
			String moveFileSuffix, String fileRenameSuffix, Integer maxProcessFile,String encoding,String alreadyReadFolder,String bokedee_read_filename,String pattern,boolean caseSensitive) throws Exception{
		// The read subdirectory is relative to the directory reached in createFTPSClient, and the
		// listing below is of that subdirectory.
		changeWorkDir(client,fileReadSubdir);
		FTPFile[] files = null;
		List<FTPFile> matchedFiles = new ArrayList<FTPFile>();

		files=  client.listFiles();
		for (FTPFile file : files) {
			// 如果是文件 并且不是已经修改过后缀的文件
			if (file.isFile()) {
				
				// A name is tried first as the server returned it, and then, in the next branch,
				// reread from its ISO-8859-1 bytes in encoding; either way, names ending in
				// moveFileSuffix or fileRenameSuffix are excluded.
				if( accept(file.getName(), bokedee_read_filename, pattern, caseSensitive) && (moveFileSuffix == null || !file.getName().endsWith(moveFileSuffix)) && !file.getName().endsWith(fileRenameSuffix)){
					// The cap is checked before adding. With maxProcessFile 2 and matches a, b, c,
					// the call returns [a, b] on reaching c, and later files, including
					// move-suffix ones, wait for another run; 0 returns an empty list at the first
					// match.
					if(maxProcessFile != null && matchedFiles.size() == maxProcessFile.intValue()){
						return matchedFiles;
					}
					matchedFiles.add(file);	
				}else if( accept(new String(file.getName().getBytes("ISO-8859-1"),encoding), bokedee_read_filename, pattern, caseSensitive) && (moveFileSuffix == null || !file.getName().endsWith(moveFileSuffix)) && !file.getName().endsWith(fileRenameSuffix)){
					if(maxProcessFile != null && matchedFiles.size() == maxProcessFile.intValue()){
						return matchedFiles;
					}
					matchedFiles.add(file);	
				}else if(moveFileSuffix != null && file.getName().endsWith(moveFileSuffix)){
					if(alreadyReadFolder != null){
						/*文件夹名要用iso-8859-1编码*/
						String alreadReadFolder = alreadyReadFolder;
						client.makeDirectory(new String((alreadReadFolder+"/"+DateUtils.getTimeStamp("yyyyMMdd")).getBytes(),"ISO-8859-1"));
						client.rename(file.getName(), alreadReadFolder+"/"+DateUtils.getTimeStamp("yyyyMMdd")+ "/" + file.getName());
					}else{
						client.makeDirectory("alreadyrread/"+DateUtils.getTimeStamp("yyyyMMdd"));
						client.rename(file.getName(), "alreadyrread/"+DateUtils.getTimeStamp("yyyyMMdd")+ "/" + file.getName());
					}
				}
			}
		}

		return matchedFiles;
	}
	
	/**
	 * fileReadSubdir is passed through ExpressionFilenameParser with a null message before use;
	 * unlike the base path, one failed change throws at once with no retry.
	 */
	private void changeWorkDir(FTPClient client,String fileReadSubdir) throws IOException{
		FilenameParser filenameParser = new ExpressionFilenameParser();
		if (fileReadSubdir != null && !"".equals(fileReadSubdir))
		{
			String readSubDir = filenameParser.getFilename(null, fileReadSubdir);
			if (!client.changeWorkingDirectory(new String(readSubDir.getBytes(),"ISO-8859-1")))
			{
				throw new IOException(MessageFormat.format(("Failed to change working directory to {0}. Ftp error: {1}"), readSubDir, new Integer(client.getReplyCode())));
			}
		}
	}
	
	@SuppressWarnings("resource") 
	protected Object extractPayload(Object transportMessage, String encoding,FTPClient ftpClient,Boolean streaming) throws Exception 
	{
		FTPFile file = (FTPFile) transportMessage;

		// streaming must be non-null, since it is unboxed here.
		if (streaming)
		{
			// The data connection is read fully and the transfer completed here, because the
			// finally block in execute logs out after this method returns.
			InputStream stream = ftpClient.retrieveFileStream(file.getName());
			if (stream == null)
			{
				throw new IOException(MessageFormat.format(("Failed to retrieve file {0}. Ftp error: {1}"), file.getName(), ftpClient.getReplyCode()));
			}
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
				throw new IOException(MessageFormat.format(("Failed to retrieve file {0}. Ftp error: {1}"), file.getName(), ftpClient.getReplyCode()));
			}
			return new ByteArrayInputStream(content);
		}
		// Non-streaming mode copies the file into memory with retrieveFile, which completes the
		// transfer itself, and returns the bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (!ftpClient.retrieveFile(file.getName(), baos))
		{
			throw new IOException(MessageFormat.format(("Failed to retrieve file {0}. Ftp error: {1}"), file.getName(), ftpClient.getReplyCode()));
		}
		// A zero-byte file gives an empty array, as it gives an empty stream when streaming.
		return baos.toByteArray();
	}
	
    /**
     * Decides whether a name is wanted. A non-blank bokedee_read_filename overrides everything:
     * only a name equal to its trimmed value passes. Otherwise the whole pattern is first compared
     * exactly; then it is split on commas and each trimmed entry is tried in turn until one
     * matches.
     */
    public boolean accept(Object object, String bokedee_read_filename, String pattern, boolean caseSensitive)
    {
		if(bokedee_read_filename != null && !bokedee_read_filename.trim().equals("") )
		{
			if (bokedee_read_filename.trim().equals(object)){
				return true;			} else{
				return false;			}
		}
        if (object == null || pattern == null)
        {
            return false;
        }

        // pattern属性可能配置了多个表达式，以逗号分隔。
        if (pattern.equals(object))
        {
        	return true;
        }
        String[] currentPatterns = StringUtils.splitAndTrim(pattern, ",");
        if (currentPatterns == null)
        {
        	return false;
        }
        
    	for (String eachPattern : currentPatterns) 
    	{
	        // A bare "*" or "**" entry accepts every name, before any case folding.
	        if ("*".equals(eachPattern) || "**".equals(eachPattern))
	        {
	        	return true;
	        }
	
	        boolean foundMatch;
	
	        String candidate = object.toString();
	        // Case folding applies only to the per-entry tests below; the whole-pattern comparison
	        // above is always case-sensitive.
	        if (!caseSensitive)
	        {
	        	eachPattern = eachPattern.toLowerCase();
	        	candidate = candidate.toLowerCase();
	        }
	
	        int firstStar = eachPattern.indexOf('*');
	        if (firstStar == -1)
	        {
	            foundMatch = eachPattern.equals(candidate);
	        }
	        else
	        {
	            int secondStar = eachPattern.indexOf('*', firstStar + 1);
	            // Three shapes are handled. With a second star past index 1, the text from index 1
	            // up to it must occur anywhere ("*abc*" tests contains "abc"). A leading star
	            // alone tests the end ("*.xml" needs a .xml ending). Otherwise only the text
	            // before the first star is tested as a prefix, so "in*.csv" accepts any name
	            // starting with "in".
	            if (secondStar > 1)
	            {
	                foundMatch = candidate.indexOf(eachPattern.substring(1, secondStar)) > -1;
	            }
	            else if (firstStar == 0)
	            {
	                foundMatch = candidate.endsWith(eachPattern.substring(1));
	            }
	            else
	            {
	                foundMatch = candidate.startsWith(eachPattern.substring(0, firstStar));
	            }
	        }
	
	        if (foundMatch)
	        {
	        	return true;
	        }
	
	        // check class: pattern
	        if (eachPattern.endsWith("+") && eachPattern.length() > 1)
	        {
	            String className = eachPattern.substring(0, eachPattern.length() - 1);
	            Class<?> theClass;
				try
				{
					theClass = ClassUtils.loadClass(className, this.getClass());
				}
				catch (ClassNotFoundException e)
				{
					continue; // 放弃
				}
	            if (!theClass.isInstance(object))
	            {
	                continue;
	            }
	            else
	            {
	            	return true;
	            }
	        }
    	}
    	return false;
    }

}
