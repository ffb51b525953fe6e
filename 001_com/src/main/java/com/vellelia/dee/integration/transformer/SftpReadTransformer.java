/*
 * Pulls files from an SFTP server into memory and marks each one as taken by renaming it with a
 * suffix. execute reads its settings from properties, opens a client and asks listFiles for
 * candidates; accept decides candidacy either by an exact file name taken from the message or by a
 * comma-separated pattern list. Each candidate is copied into a byte-array stream and only then
 * renamed, and the names renamed so far are kept so that a failure can rename them back. One file
 * yields a single InputStream and any other count yields a List, and the client is disconnected on
 * every path.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.sftp.SftpClient;
import com.vellelia.dee.integration.transformer.sftp.util.SftpClientUtil;
import com.vellelia.dee.integration.transformer.util.DateUtils;
import com.vellelia.dee.integration.transformer.util.StringUtils;
import com.vellelia.dee.web.util.ClassUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SftpReadTransformer implements DeeTransformer {

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {

        // These casts run before the try, so a setting of the wrong type fails with
        // ClassCastException before any connection is made.
        String address = (String) properties.get("address");
        String fileRenameSuffix = (String)properties.get("fileRenameSuffix");
        String moveFileSuffix = (String) properties.get("moveFileSuffix");
        Integer maxProcessFile = (Integer) properties.get("maxProcessFile");
        String alreadyReadFolder = (String) properties.get("alreadyReadFolder");
        String fileNameEncoding = (String) properties.get("fileNameEncoding");
        String pattern = (String) properties.get("pattern");
        String identityFile = (String) properties.get("identityFile");
        String passphrase = (String) properties.get("passphrase");

        SftpClient client = null;
        List<InputStream> fileStreamList = new ArrayList<InputStream>();
        List<String> renamed = new ArrayList<String>();
        try {
            // When this inbound property is non-blank, accept matches only that one name and
            // ignores pattern.
            String bokedee_read_filename = (String) message.getInboundProperty("bokedee_read_filename");

            client = SftpClientUtil.createSftpClient(address, identityFile, passphrase, fileNameEncoding);
            // The default has to be set before listFiles runs, because listFiles skips names
            // ending with this suffix, so files marked by an earlier run are not picked up again.
            if (fileRenameSuffix == null || "".equals(fileRenameSuffix)) {
                fileRenameSuffix = "reading";
            }
            List<String> files = listFiles(client, fileRenameSuffix, moveFileSuffix, maxProcessFile, alreadyReadFolder, pattern, bokedee_read_filename, fileNameEncoding);// 获取待接收的文件列表

            for (String file : files) { //遍历文件列表
               // in is closed in finally, while in2 is a byte-array copy that stays readable after
               // the client disconnects.
               InputStream in = null;
               InputStream in2 = null;
                try {
                    in = client.retrieveFile(file);
                    in2 = swapInputStreamData(in);
                } catch (Exception e) {
                    // Wrapping sends the failure to the outer catch, which restores the earlier
                    // renames.
                    throw new RuntimeException(e);
                }finally {
                    if (in != null) {
                        in.close();
                    }
                } 
                
                // The rename happens only after the content is fully buffered; if it fails the
                // whole call fails, and the files renamed before get their names back.
                boolean result = client.rename(file, file + "." + fileRenameSuffix);
                if (!result) {
                    throw new IOException("修改文件名从[" + file + "]到[" + file + "." + fileRenameSuffix + "]失败!");
                }
                // A name is recorded only after its rename succeeds, so the rollback reverses only
                // renames that really happened.
                renamed.add(file);
                
                //文件列表中只有一个文件时直接返回该文件流
                if(files.size() == 1){
                	return in2;
                }
                fileStreamList.add(in2);	
            }
        } catch (Exception e) {
            // Each name goes from name.suffix back to name; a failed restore is printed and
            // skipped so the rest are still tried. If the client could not be created, renamed is
            // empty and nothing is touched.
            for (String name : renamed) {
                try {
                    client.rename(name + "." + fileRenameSuffix, name);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
        // Empty when nothing qualified, otherwise two or more buffered streams in listing order.
        return fileStreamList;
	}
	
	//inputstream无法反复读取-需要重新创建
    private InputStream swapInputStreamData(InputStream in) throws IOException{
        if(in == null){
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
        int i = -1;
        while((i = in.read()) != -1){
            baos.write(i);
        }
        InputStream in2= new ByteArrayInputStream(baos.toByteArray());
        return in2;
    }
	
	
	/**
	 * 获取sftp待文件列表
	 * 
	 * @param client
	 * @return
	 * @throws Exception 
	 */
	private List<String> listFiles(SftpClient client, String fileRenameSuffix, String moveFileSuffix,
			Integer maxProcessFile, String alreadyReadFolder, String pattern, String bokedee_read_filename,
			String fileNameEncoding) throws Exception {
		String[] files = client.listFiles();
		List<String> listFiles = new ArrayList<String>();
		if (files == null || files.length == 0)
			return listFiles;

		for (String file : files) {
			// A file is taken only if it matches and carries neither suffix; a null moveFileSuffix
			// is not checked, and fileRenameSuffix is already defaulted to "reading".
			if(accept(file, pattern, bokedee_read_filename, fileNameEncoding) && (moveFileSuffix == null || !file.endsWith(moveFileSuffix)) && !file.endsWith(fileRenameSuffix)) {
				// The cap is checked before adding, so at most maxProcessFile names are returned;
				// with 0 the loop breaks at the first accepted file. Breaking also stops the moves
				// below for the files not yet reached.
				if (maxProcessFile != null && listFiles.size() == maxProcessFile)
					break;
				listFiles.add(file);
			}else if (moveFileSuffix != null && file.endsWith(moveFileSuffix)) {
				String dirs = null;
				if (alreadyReadFolder != null) {
					String alreadReadFolder = alreadyReadFolder;
					// For example folder "done" and file "a.txt.ok" give
					// "done/<yyyyMMdd>/a.txt.ok".
					dirs = alreadReadFolder + "/" + DateUtils.getTimeStamp("yyyyMMdd");
					SftpClientUtil.makeDirectorys(client, dirs);
					client.rename(file, dirs + "/" + file);
				} else {
					dirs = "alreadyrread/" + DateUtils.getTimeStamp("yyyyMMdd");
					SftpClientUtil.makeDirectorys(client, dirs);
					client.rename(file, dirs + "/" + file);
				}
			}
		}
		return listFiles;
	}
	
    public boolean accept(Object object, String pattern, String bokedee_read_filename, String fileNameEncoding) {
    	if(bokedee_read_filename != null && !bokedee_read_filename.trim().equals("")){
    		String tempName = null;
    		try {
    			if(object != null && object instanceof String){
    				// The name is encoded with fileNameEncoding and decoded as UTF-8 before the
    				// comparison; an unknown encoding name ends in a RuntimeException.
    				tempName = new String(((String) object).getBytes(fileNameEncoding), "UTF-8");
    			}
    		} catch (UnsupportedEncodingException e) {
    			throw new RuntimeException(e);
    		}
    		
    		// Only the property is trimmed; a non-String object leaves tempName null and never
    		// matches.
    		if(bokedee_read_filename.trim().equals(tempName)){
    			return true;
    		}else{
    			return false;
    		}
    	}else{
    		if (object != null && pattern != null) {
    			// The whole pattern string is compared with the name first, before it is split.
    			if (pattern.equals(object))
    				return true;
    			// Entries are tried in order, and the first one that matches returns true.
    			String[] currentPatterns = StringUtils.splitAndTrim(pattern, ",");
    			if (currentPatterns != null) {
    				for (String pattern1 : currentPatterns) {
    					if ("*".equals(pattern1) || "**".equals(pattern1)) {
    						return true;
    					}
    					String candidate = object.toString();
    					int i = pattern1.indexOf('*');
    					boolean foundMatch = false;
    					// Worked cases: "a.txt" needs equality; "*.csv" has i=0 and no second
    					// star, so it checks endsWith(".csv"); "data*" has i=4, so it checks
    					// startsWith("data"); "*abc*" has i2=4, so it checks that the name
    					// contains "abc".
    					if (i == -1) {
    						foundMatch = pattern1.equals(candidate);
    					} else {
    						int i2 = pattern1.indexOf('*', i + 1);
    						if (i2 > 1) {
    							foundMatch = candidate.indexOf(pattern1.substring(1, i2)) > -1;
    						} else if (i == 0) {
    							foundMatch = candidate.endsWith(pattern1.substring(1));
    						} else {
    							foundMatch = candidate.startsWith(pattern1.substring(0, i));
    						}
    					}
    					if (foundMatch) {
    						return true;
    					}
    					// An entry ending in "+" names a class, loaded through
    					// ClassUtils.loadClass; it matches when the name string is an instance of
    					// that class, and a class that is not found counts as no match.
    					if (pattern1.endsWith("+") && pattern1.length() > 1) {
    						String className = pattern1.substring(0, pattern1.length() - 1);
    						try {
    							Class<?> theClass = ClassUtils.loadClass(className, this.getClass());
    							if (theClass.isInstance(object)) {
    								return true;
    							}
    						} catch (ClassNotFoundException e) {
    							// ignore and don't match
    						}
    					}
    				}
    			
    			}
    			// No entry matched; a null name or pattern also gives false below.
    			return false;
    		}else{
    			return false;
    		}
    	}
	}
}
