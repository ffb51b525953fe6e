/*
 * Renames files on an FTP server that end in a given suffix, replacing their last extension with
 * another suffix and optionally moving them into a folder, and passes the message payload on
 * unchanged. execute opens a single connection through createFtpClient (connect and login via
 * createClient, active or passive mode, base path). listFiles then enters the subdirectory and
 * collects the candidates, and execute renames each one with up to five attempts. Unlike the read
 * transformer, a failure is logged and rethrown.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.ftp.ExpressionFilenameParser;
import com.vellelia.dee.integration.transformer.ftp.FilenameParser;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;

/**
 * ftp重命名文件transformer:实现对ftp上的文件进行重命名，以便于对同一个名字重复写文件时，不会被重复读取
 * ，从而导致的下个节点接受重复的数据.maxProcessFile属性:在一次修改操作中允许修改的文件个数
 */
public class FtpRenameTransformer implements DeeTransformer {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public Object execute(MessageProxy messageProxy, Map<String, Object> arg) throws Throwable {
        String host = (String) arg.get("host");
        Integer port = (Integer) arg.get("port");
        String username = (String) arg.get("username");
        String password = (String) arg.get("password");
        String path = (String) arg.get("path");
        String fileReadSubdir = (String) arg.get("fileReadSubdir");
        String alreadyReadFolder = (String) arg.get("alreadyReadFolder");
        String fileRenameBeforeSuffix = (String) arg.get("fileRenameBeforeSuffix");
        String fileRenameAfterSuffix = (String) arg.get("fileRenameAfterSuffix");
        Integer maxProcessFile = (Integer) arg.get("maxProcessFile");
        // passiveMode is unboxed in enterActiveOrPassiveMode, so a missing entry fails inside the
        // try block and is logged and rethrown.
        Boolean passiveMode = (Boolean) arg.get("passiveMode");

        /* 这里的变量代表是为了对数据进行重命名操作 */
        FTPClient client = null;

        try {
            // The same connection lists and renames, so both work in the subdirectory that
            // listFiles entered.
            client = createFtpClient(port, host, username, password, path, passiveMode);
            FTPFile[] files = listFiles(client, fileReadSubdir, fileRenameBeforeSuffix, maxProcessFile);

            for (FTPFile file : files) {
                String fileName = file.getName();
                String originalFileName = fileName;

                String modifiedFileName = fileName;
                if (alreadyReadFolder != null && !alreadyReadFolder.trim().equals("")) {
                    // The target folder is relative to the subdirectory; the result of
                    // makeDirectory is not checked, so an existing folder is reused.
                    modifiedFileName = alreadyReadFolder + "/" + modifiedFileName;
                    client.makeDirectory(alreadyReadFolder);
                }
                
                // Cuts at the last dot: "a.xml.done" with folder "bak" and after-suffix "ok"
                // becomes "bak/a.xml.done", then "bak/a.xml", then "bak/a.xml.ok". A name with no
                // dot makes substring throw, which aborts the whole run.
                modifiedFileName = modifiedFileName.substring(0, modifiedFileName.lastIndexOf("."));
                if(fileRenameAfterSuffix != null && !fileRenameAfterSuffix.trim().equals("")) {
                	modifiedFileName = modifiedFileName + "." + fileRenameAfterSuffix;
                }
                for (int i = 0; i < 5; i++) {
                    // Up to five attempts one second apart; the fifth failure throws with the
                    // server's reply code.
                    boolean result = client.rename(originalFileName, modifiedFileName);
                    if (result) {
                        break;
                    } else {
                        /* 重命名失败时，先删除已存在的目标文件，再重试 */
                        client.deleteFile(modifiedFileName);
                        if (i == 4) {
                            throw new IOException(MessageFormat.format("修改文件名从" + originalFileName + "到"
                                    + modifiedFileName + "失败", "从" + file.getName() + "到"
                                    + originalFileName + "."+modifiedFileName, new Integer(client.getReplyCode())));
                        } else {
                            Thread.sleep(1000);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Files renamed before the failure stay renamed, and the connection is still closed in
            // the finally block.
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            if (client != null) {
                try {
                    client.logout();
                    client.disconnect();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        // The payload is returned untouched; the FTP renaming is the only effect.
        return messageProxy.getPayload();
    }

    private FTPFile[] listFiles(FTPClient client, String fileReadSubdir, String fileRenameBeforeSuffix, Integer maxProcessFile) throws IOException {
        changeWorkDir(client, fileReadSubdir);
        FTPListParseEngine engine = client.initiateListParsing();
        FTPFile[] files = null;
        List<FTPFile> matchedFiles = new ArrayList<FTPFile>();
        while (engine.hasNext()) {
            // The listing is parsed in pages of 250 entries, and an empty or null page ends it at
            // once and returns that page.
            files = engine.getNext(250);
            if (files == null || files.length == 0) {
                return files;
            }
            for (FTPFile file : files) 
            {
                if (file.isFile()) {
                    // endsWith throws NullPointerException when fileRenameBeforeSuffix is null.
                    // A null maxProcessFile places no limit on the number of files.
                    if (file.getName().endsWith(fileRenameBeforeSuffix)) {
                        // break leaves only the current page, and the check repeats on the next
                        // page, so no more than maxProcessFile files are collected.
                        if (maxProcessFile != null && matchedFiles.size() == maxProcessFile) {
                            break;
                        }
                        matchedFiles.add(file);
                    }
                }
            }
        }
        return ((FTPFile[]) matchedFiles.toArray(new FTPFile[matchedFiles.size()]));
    }

    /**
     * Resolves the subdirectory expression and enters it relative to the base path, re-encoding
     * the name through ISO-8859-1 so its platform-encoded bytes are sent unchanged; null or empty
     * leaves the directory as is.
     */
    private void changeWorkDir(FTPClient client, String fileReadSubdir) throws IOException {
        FilenameParser filenameParser = new ExpressionFilenameParser();
        if (fileReadSubdir != null && !"".equals(fileReadSubdir)) {
            String readSubDir = filenameParser.getFilename(null, fileReadSubdir);
            if (!client.changeWorkingDirectory(new String(readSubDir.getBytes(), "ISO-8859-1"))) {
                throw new IOException(MessageFormat.format("Failed to change working directory to {0}. Ftp error: {1}",
                        new Object[]{readSubDir, new Integer(client.getReplyCode())}));
            }
        }
    }

    protected FTPClient createFtpClient(Integer port, String host, String username, String password, String path, Boolean passiveMode) throws Exception {
        // No file type is set after login here, so the binary type from createClient stays in
        // effect.
        FTPClient client = createClient(port, host, username, password);

        enterActiveOrPassiveMode(client, passiveMode);

        // "/data" becomes "data" and "/~/in" becomes "~/in", so the path is taken relative to the
        // login directory.
        if (path != null && path.trim().length() >= 2 && (path.trim().charAt(1) == '~' || path.trim().startsWith("/"))) {
            path = path.trim().substring(1);
        }

        if (path != null && path.trim().length() > 0) {
        	int i = 0;
        	// Up to five attempts 500 ms apart before failing.
        	while(i < 5) {
        		if (client.changeWorkingDirectory(new String(path.getBytes(), "ISO-8859-1"))) {
            		break;
            	} else {
            		if(i == 4) {
            			logger.debug("当前设置ftp path 为：" + new String(path.getBytes(), "ISO-8859-1"));
            			throw new IOException(MessageFormat.format("Failed to change working directory to {0}. Ftp error: {1}", new Object[]{path, new Integer(client.getReplyCode())}));
            		} else {
            			Thread.sleep(500);
            		}
            		
            	}
        		i++;
        	}
        	
        }

        return client;
    }

    public FTPClient createClient(Integer port, String host, String username, String password) throws Exception {
        FTPClient client = new FTPClient();
        // A port of zero or less uses the library's default FTP port.
        if (port.intValue() > 0) {
            client.connect(host, port.intValue());
        } else {
            client.connect(host);
        }

        // After connecting, the reply code should be a positive completion. Otherwise throw exception
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new IOException("Ftp connect failed: " + client.getReplyCode());
        }

        // Login with the given username and password
        if (!client.login(username, password)) {
            throw new IOException("Ftp login failed: " + client.getReplyCode());
        }

        // Set binary mode
        if (!client.setFileType(FTPClient.BINARY_FILE_TYPE)) {
            throw new IOException("Ftp error. Couldn't set BINARY transfer type: " + client.getReplyCode());
        }
        return client;
    }

    /**
     * 进入主动模式还是被动模式。
     */
    public void enterActiveOrPassiveMode(FTPClient client, Boolean passiveMode) {
        // Only sets how later data connections are opened; nothing is sent to the server here.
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
}
