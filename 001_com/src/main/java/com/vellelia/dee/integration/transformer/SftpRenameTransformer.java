/*
 * Renames files on an SFTP server whose names end with fileRenameBeforeSuffix, up to
 * maxProcessFile of them. Each one can be moved into alreadyReadFolder, its last extension is
 * dropped, and fileRenameAfterSuffix is appended when it is given. The message payload is returned
 * unchanged, and any failure is wrapped in a RuntimeException after the client disconnects; files
 * renamed before the failure keep their new names.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.sftp.SftpClient;
import com.vellelia.dee.integration.transformer.sftp.util.SftpClientUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SftpRenameTransformer implements DeeTransformer {

    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

        String address = (String) properties.get("address");
        String fileRenameBeforeSuffix = (String) properties.get("fileRenameBeforeSuffix");
        String fileRenameAfterSuffix = (String) properties.get("fileRenameAfterSuffix");
        Integer maxProcessFile = (Integer) properties.get("maxProcessFile");
        String alreadyReadFolder = (String) properties.get("alreadyReadFolder");
        String fileNameEncoding = (String) properties.get("fileNameEncoding");
        String identityFile = (String) properties.get("identityFile");
        String passphrase = (String) properties.get("passphrase");

        SftpClient client = null;
        try {
            client = SftpClientUtil.createSftpClient(address, identityFile, passphrase, fileNameEncoding);
            List<String> files = listFiles(client, fileRenameBeforeSuffix, maxProcessFile);// 获取待改名的文件列表

          for (String fileName : files) { //遍历文件列表
              String originalFileName = fileName;
              String modifiedFileName = fileName;
              IOException ioe = null;
              
              //判断alreadyReadFolder是否为空，若不为空则将文件移到此文件夹
              if(alreadyReadFolder != null && !alreadyReadFolder.trim().equals("")){
                  modifiedFileName = alreadyReadFolder + "/" +modifiedFileName;
                  SftpClientUtil.makeDirectorys(client, alreadyReadFolder);
              }
              
              // Everything from the last dot on is cut off, for example "in/a.txt.done" becomes
              // "in/a.txt", and with the after-suffix "bak" it becomes "in/a.txt.bak". A path
              // without a dot makes substring throw, which ends the whole call.
              modifiedFileName = modifiedFileName.substring(0, modifiedFileName.lastIndexOf("."));
              
              //判断fileRenameAfterSuffix是否为空，若不为空则在文件名后加此后缀
              if(fileRenameAfterSuffix != null && !fileRenameAfterSuffix.trim().equals("")){
                  modifiedFileName = modifiedFileName + "." + fileRenameAfterSuffix;
              }
                
              // A false result stops the loop, so the remaining files are not renamed.
              boolean result = client.rename(originalFileName, modifiedFileName);
              if (!result) {
                  ioe = new IOException("修改文件名从[" + originalFileName + "]到[" + modifiedFileName + "]失败!");
                  throw ioe;
              }
              
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
        
        // The files are only renamed, so the incoming payload passes through untouched.
        return message.getPayload();
    }
	
	/**
	 * 获取sftp待文件列表
	 * 
	 * @param client
	 * @return
	 * @throws Exception 
	 */
	private List<String> listFiles(SftpClient client, String fileRenameBeforeSuffix, 
	                                Integer maxProcessFile) throws Exception {
		String[] files = client.listFiles();
		List<String> listFiles = new ArrayList<String>();
		if (files == null || files.length == 0)
			return listFiles;

			for (String file : files) {
				// endsWith needs a non-null suffix, so fileRenameBeforeSuffix has to be set.
				if (file.endsWith(fileRenameBeforeSuffix)) {
				    // With a null maxProcessFile every matching file is added.
				    if(maxProcessFile != null){
				        // The size is compared before adding, so the list never grows past
				        // maxProcessFile.
				        if (listFiles.size() == maxProcessFile)
				            break;
                        else
                            listFiles.add(file);
				    } else {
				        listFiles.add(file);
				    }
				}
			}

		return listFiles;
	}
}
