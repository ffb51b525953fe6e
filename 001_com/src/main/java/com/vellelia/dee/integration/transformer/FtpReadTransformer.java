/*
 * Reads matching files from an FTP server, passes their contents to the next step, then renames
 * each file it read with a suffix so later runs skip it. execute opens one connection for listing,
 * filters the listing through listFiles and accept, then opens a second connection for renaming
 * and one short-lived connection per file for the download done by extractPayload. Every
 * connection comes from createFtpClient, which connects and logs in through createClient, sets
 * active or passive mode and the transfer type, and enters the base path. While listing, files
 * ending in the move suffix are moved into a dated archive folder on the listing connection.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.ftp.ExpressionFilenameParser;
import com.vellelia.dee.integration.transformer.ftp.FilenameParser;
import com.vellelia.dee.integration.transformer.util.DateUtils;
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

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;

/**
 * ftp读取文件transformer:首先在ftp上查找到满足条件的文件集合，查找条件包括"文件在ftp上的哪个子目录下"、"文件名模版(逗号分割，支持*以及+号代表类型的用法)"
 * 然后将文件的流信息返回下个节点(当展示多个文件的时候，是文件流集合)；最后修改ftp上的文件名，以避免ftp上的文件被重复读取.
 */
public class FtpReadTransformer implements DeeTransformer {

    /**
     * Named after the runtime class, so subclasses log under their own name.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Returns one payload when exactly one file matches, a List of payloads when several match
     * (empty when none match). Exceptions are caught and logged here: a failure returns the
     * payloads of the files already read and renamed, or null when there are none.
     */
    @SuppressWarnings("unchecked")
    public Object execute(MessageProxy messageProxy, Map<String, Object> arg) throws Throwable {
        String host = (String) arg.get("host");
        Integer port = (Integer) arg.get("port");
        String username = (String) arg.get("username");
        String password = (String) arg.get("password");
        String path = (String) arg.get("path");
        String fileReadSubdir = (String) arg.get("fileReadSubdir");
        String fileRenameSuffix = (String) arg.get("fileRenameSuffix");
        String moveFileSuffix = (String) arg.get("moveFileSuffix");
        Integer maxProcessFile = (Integer) arg.get("maxProcessFile");
        String alreadyReadFolder = (String) arg.get("alreadyReadFolder");
        /* 文件过滤属性 */
        String pattern = (String) arg.get("pattern");
        // Unboxed before the try block, so a missing caseSensitive entry throws
        // NullPointerException out of execute instead of being logged and turned into a null
        // result.
        boolean caseSensitive = ((Boolean) arg.get("caseSensitive")).booleanValue();
        // passiveMode, streaming and binaryTransfer are unboxed later inside the try blocks, so a
        // missing value there ends in the catch below and the method returns null.
        Boolean passiveMode = (Boolean) arg.get("passiveMode");
        Boolean streaming = (Boolean) arg.get("streaming");

        Boolean binaryTransfer = (Boolean) arg.get("binaryTransfer");
        String encoding = (String) arg.get("encoding");

        /* 这里的变量代表的FTP Client是为了进行iterator的遍历操作 */
        FTPClient client = null;
        /* 这里的变量代表的FTP Client是为了进行文件重命名操作 */
        FTPClient ftpClient = null;

        /* 定义返回的文件的流信息的集合 */
        List list = new ArrayList();

        try {
            /* 获取Inbound Property中是否存在指定文件名，如果存在则优先读取 */
            String bokedee_read_filename = (String) messageProxy.getInboundProperty("bokedee_read_filename");

            // The listing connection stays open for the whole call because listFiles also moves
            // archived files through it.
            client = createFtpClient(port, host, username, password, path, passiveMode, binaryTransfer);
            // listFiles also uses this suffix to skip files that were already renamed: with the
            // default, "a.xml" becomes "a.xml.reading" and is excluded from the next listing.
            if (fileRenameSuffix == null || "".equals(fileRenameSuffix)) {
                fileRenameSuffix = "reading";
            }
            FTPFile[] files = listFiles(client, fileReadSubdir, moveFileSuffix, fileRenameSuffix, maxProcessFile,
                    encoding, alreadyReadFolder, bokedee_read_filename,pattern, caseSensitive);

            /* 当读出来的文件只有一个的时候，设置这个session property */
            if (files.length == 1) {
                // Set before any download, so the property is present even if reading that file
                // later fails.
                messageProxy.setSessionProperty("filename", files[0].getName());
            }

            /* 创建ftp Client客户端，对这个ftp client的操作，是为了对文件进行改名操作 */
            ftpClient = createFtpClient(port, host, username, password, path, passiveMode, binaryTransfer);
            // Enters the same subdirectory as the listing, so the bare names from the listing
            // resolve when renaming.
            changeWorkDir(ftpClient, fileReadSubdir);

            for (FTPFile file : files) {
                Object obj = null;
                FTPClient payClient = null;
                try {
                    // A new connection is opened and closed within each iteration, so each
                    // download starts from a fresh session in the read subdirectory.
                    payClient = createFtpClient(port, host, username, password, path, passiveMode, binaryTransfer);
                    changeWorkDir(payClient, fileReadSubdir);
                    // In streaming mode the stream belongs to payClient, which the finally block
                    // below logs out and disconnects, so its content is buffered here first.
                    obj = extractPayload(file, encoding, payClient, streaming);
                    if (obj instanceof InputStream) {
                        InputStream in = (InputStream) obj;
                        byte[] content = IOUtils.toByteArray(in);
                        in.close();
                        // completePendingCommand reads the server's final reply for a
                        // retrieveFileStream transfer; a negative reply makes this file fail even
                        // though its bytes were read.
                        if (!payClient.completePendingCommand()) {
                            throw new IOException("Failed to retrieve file " + file.getName() + ". Ftp error: "
                                    + payClient.getReplyCode());
                        }
                        obj = new ByteArrayInputStream(content);
                    }
                } catch (Exception e) {
                    // Any download failure goes to the outer catch, which returns what was
                    // collected, and this file is not renamed.
                    throw new RuntimeException(e);
                } finally {
                    if (payClient != null) {
                        try {
                            payClient.logout();
                            payClient.disconnect();
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
                /* 修改文件名字 */
                for (int i = 0; i < 5; i++) {
                    // Up to five attempts one second apart; after the fifth failure the
                    // IOException goes to the outer catch, so the current file's payload is
                    // dropped while earlier ones are returned.
                    boolean result = ftpClient.rename(file.getName(), file.getName() + "." + fileRenameSuffix);
                    if (result) {
                        break;
                    } else {
                        if (i == 4) {
                            throw new IOException(MessageFormat.format("修改文件名从" + file.getName() + "到"
                                    + file.getName() + "." + fileRenameSuffix + "失败", "从" + file.getName() + "到"
                                    + file.getName() + "." + fileRenameSuffix, new Integer(client.getReplyCode())));
                        } else {
                            Thread.sleep(1000);
                        }
                    }
                }
                /* 当读出来的文件只有一个的时候，直接返回该文件的内容 */
                if (files.length == 1) {
                    // With exactly one file, the payload itself is returned (byte array or
                    // buffered stream), not a list.
                    return obj;
                }// 当读出来的文件不只一个的时候，下个节点读到的是文件流的集合这个某个节点需要对这个对象做区分判断
                else {
                    if (obj instanceof InputStream) {
                        InputStream in = (InputStream) obj;
                        /* 这里不需要去关闭流，否则就无法使用了 */
                        list.add(in);
                    } else {
                        list.add(obj);
                    }
                }
            }
            // Files already renamed stay renamed if a later file fails, so the catch below
            // returns the payloads read so far.
            return list;
        } catch (Exception e) {
            // Exceptions never propagate from here: the caller gets the partial list, or null when
            // nothing was collected, which includes a single matching file that failed.
            logger.error("操作ftp服务出错了", e);
            if (!list.isEmpty()) {
                return list;
            }
            return null;
        } finally {
            // Each connection is closed in its own guarded block, so an error closing the rename
            // connection does not stop the listing connection from closing.
            if (ftpClient != null) {
                try {
                    ftpClient.logout();
                    ftpClient.disconnect();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (client != null) {
                try {
                    client.logout();
                    client.disconnect();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * With streaming set, returns an open InputStream; otherwise returns a byte array, which is
     * empty for a zero-byte file.
     */
    protected Object extractPayload(Object transportMessage, String encoding, FTPClient ftpClient, Boolean streaming)
            throws Exception {
        // transportMessage must be an FTPFile, otherwise the cast throws ClassCastException.
        FTPFile file = (FTPFile) transportMessage;

        if (streaming) {
            // The returned stream reads straight from the open data connection; the caller must
            // consume it and then call completePendingCommand on the same client.
            InputStream stream = ftpClient.retrieveFileStream(file.getName());
            if (stream == null) {
                throw new IOException(MessageFormat.format("Failed to retrieve file {0}. Ftp error: {1}",
                        new Object[] {file.getName(), new Integer(ftpClient.getReplyCode())}));
            }
            return stream;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole file is read into memory before returning.
            if (!ftpClient.retrieveFile(file.getName(), baos)) {
                throw new IOException(MessageFormat.format("Failed to retrieve file {0}. Ftp error: {1}", new Object[] {
                        file.getName(), new Integer(ftpClient.getReplyCode())}));
            }
            // A zero-byte file gives an empty array, as it gives an empty stream when streaming,
            // and is renamed like the others.
            return baos.toByteArray();
        }
    }

    /**
     * Decides whether a listed name matches. A non-blank requested name overrides the pattern:
     * only a name equal to it after trimming matches. Otherwise the pattern is a comma-separated
     * list, and entries are tried in order until one matches. For example, "*.xml, data*" accepts
     * "a.xml" and "data1.txt" but not "b.txt".
     */
    public boolean accept(Object obj, String bokedee_read_filename, String pattern, boolean caseSensitive) {
        // 如果指定了读取某个文件,那么只读取指定的文件
        if (bokedee_read_filename != null && !bokedee_read_filename.trim().equals("")) {
            // String.equals compares against obj itself, so obj must be a String equal to the
            // trimmed name.
            if (bokedee_read_filename.trim().equals(obj)) {
                return true;
            } else {
                return false;
            }
        }
        if ((obj == null) || (pattern == null)) {
            return false;
        }
        // The whole pattern is first compared with the name as is, case-sensitively, before it is
        // split.
        if (pattern.equals(obj)) {
            return true;
        }
        String[] currentPatterns = StringUtils.splitAndTrim(pattern, ",");

        if (currentPatterns != null) {
            for (String singlePattern : currentPatterns) {
                // A lone "*" or "**" entry accepts every non-null name.
                if (("*".equals(singlePattern)) || ("**".equals(singlePattern))) {
                    return true;
                }

                String candidate = obj.toString();
                if (!caseSensitive) {
                    singlePattern = singlePattern.toLowerCase();
                    candidate = candidate.toLowerCase();
                }

                boolean foundMatch = false;
                // Only the first one or two stars are considered. "*abc*" checks that the name
                // contains "abc", "*.xml" checks the suffix ".xml", and "data*" checks the prefix
                // "data"; in "data*.xml" the text after the star is ignored, so any name starting
                // with "data" matches.
                int firstStar = singlePattern.indexOf('*');
                if (firstStar == -1) {
                    foundMatch = singlePattern.equals(candidate);
                } else {
                    int secondStar = singlePattern.indexOf('*', firstStar + 1);
                    if (secondStar > 1) {
                        foundMatch = candidate.indexOf(singlePattern.substring(1, secondStar)) > -1;
                    } else if (firstStar == 0) {
                        foundMatch = candidate.endsWith(singlePattern.substring(1));
                    } else {
                        foundMatch = candidate.startsWith(singlePattern.substring(0, firstStar));
                    }
                }
                if (foundMatch) {
                    return true;
                }

                // An entry ending in "+" names a class, and obj matches when it is an instance of
                // that class; a class that cannot be loaded is ignored and the next entry is
                // tried.
                if ((singlePattern.endsWith("+")) && (singlePattern.length() > 1)) {
                    String className = singlePattern.substring(0, singlePattern.length() - 1);
                    try {
                        Class<?> theClass = ClassUtils.loadClass(className, getClass());
                        if (theClass.isInstance(obj)) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                    }
                }

            }

            // Every entry was tried and none matched.
            return false;
        }

        // Reached only when splitAndTrim returns null.
        return false;
    }

    /**
     * The subdirectory setting is first resolved by ExpressionFilenameParser with no message, and
     * the result is relative to the current directory (the base path). The new String(bytes,
     * "ISO-8859-1") step turns each platform-encoded byte into one char, so FTPClient's default
     * ISO-8859-1 control encoding sends those same bytes. A null or empty setting leaves the
     * directory unchanged.
     */
    private void changeWorkDir(FTPClient client, String fileReadSubdir) throws IOException {
        FilenameParser filenameParser = new ExpressionFilenameParser();
        if (fileReadSubdir != null && !"".equals(fileReadSubdir)) {
            String readSubDir = filenameParser.getFilename(null, fileReadSubdir);
            if (!client.changeWorkingDirectory(new String(readSubDir.getBytes(), "ISO-8859-1"))) {
                throw new IOException(MessageFormat.format("Failed to change working directory to {0}. Ftp error: {1}",
                        new Object[] {readSubDir, new Integer(client.getReplyCode())}));
            }
        }
    }

    /*
     * fileReadSubdir:要读取的文件所在的子路径,相对路径
     * moveFileSuffix:已经被修改过名的文件后缀(读取了的已被读过的文件),(比如*_done和alreadygwdgone),用来过滤文件，防止已经读过的文件被重复读取
     * fileRenameSuffix:正在等待被修改的文件后缀(还未被读取的文件)用来过滤文件，防止未读过而又正在读取的文件在又在下一轮被重复的读,(比如*.done和gone)
     */
    protected FTPFile[] listFiles(FTPClient client, String fileReadSubdir, String moveFileSuffix,
            String fileRenameSuffix, Integer maxProcessFile, String encoding, String alreadyReadFolder,
            String bokedee_read_filename, String pattern, boolean caseSensitive) throws Exception {
        changeWorkDir(client, fileReadSubdir);

        // The listing is parsed in pages of 250 entries.
        FTPListParseEngine engine = client.initiateListParsing();
        FTPFile[] files = null;
        List<FTPFile> matchedFiles = new ArrayList<FTPFile>();
        while (engine.hasNext()) {
            files = engine.getNext(250);
            if (files == null || files.length == 0) {
                // An empty or null page ends the listing at once and returns that page, not
                // matchedFiles.
                return files;
            }
            for (FTPFile file : files) {
                // Only plain files are considered; directories and links are skipped.
                if (file.isFile()) {
                    /* 这里的判断的目的是为了规避ftp name中文件名带有中文的bug */
                    boolean isAccept = accept(file.getName(), bokedee_read_filename, pattern, caseSensitive);
                    // Files ending in either suffix are excluded, so files moved earlier and files
                    // already renamed by a previous run are not read again.
                    if (isAccept && (moveFileSuffix == null || !file.getName().endsWith(moveFileSuffix))
                            && (!file.getName().endsWith(fileRenameSuffix))) {
                        if (maxProcessFile != null) {
                            // break leaves only the current page; on the next page the first
                            // matching file hits the same check, so no more than maxProcessFile
                            // files are ever collected, and a value of 0 collects none.
                            if (matchedFiles.size() == maxProcessFile) {
                            	break;
                            }
                        }
                        matchedFiles.add(file);
                    } else if (accept(new String(file.getName().getBytes("ISO-8859-1"), encoding), bokedee_read_filename, pattern, caseSensitive)
                            && (moveFileSuffix == null || !file.getName().endsWith(moveFileSuffix))
                            && (!file.getName().endsWith(fileRenameSuffix))) {
                        if (maxProcessFile != null) {
                            if (matchedFiles.size() == maxProcessFile) {
                            	break;
                            }
                        }
                        // The second test decodes the raw ISO-8859-1 bytes of the name with the
                        // configured encoding, so names stored in that charset can be matched
                        // against the pattern.
                        matchedFiles.add(file);
                    }
                    else if (moveFileSuffix != null && file.getName().endsWith(moveFileSuffix)) {
                    	// Any file ending in moveFileSuffix fails both tests above and lands here.
                    	// It is moved into <folder>/yyyyMMdd, relative to the working directory.
                    	// The results of makeDirectory and rename are not checked, so an existing
                    	// folder is reused and a failed move leaves the file where it is.
                    	if (alreadyReadFolder != null) {
                    		String alreadReadFolder = alreadyReadFolder;
                    		client.makeDirectory(new String((alreadReadFolder + "/" + DateUtils.getTimeStamp("yyyyMMdd")).getBytes(), "ISO-8859-1"));
                    		client.rename(file.getName(), alreadReadFolder + "/" + DateUtils.getTimeStamp("yyyyMMdd") + "/" +file.getName());
                    	} else {
                    		client.makeDirectory("alreadyrread/" + DateUtils.getTimeStamp("yyyyMMdd"));
                    		client.rename(file.getName(), "alreadyrread/" + DateUtils.getTimeStamp("yyyyMMdd") + "/" + file.getName());
                    	}
                    }
                }
            }
        }

        // Matches keep their listing order.
        return ((FTPFile[]) matchedFiles.toArray(new FTPFile[matchedFiles.size()]));
    }

    /**
     * A port of zero or less uses the library's default FTP port; a null port throws
     * NullPointerException.
     */
    public FTPClient createClient(Integer port, String host, String username, String password) throws Exception {
        FTPClient client = new FTPClient();
        if (port.intValue() > 0) {
            client.connect(host, port.intValue());
        } else {
            client.connect(host);
        }

        // After connecting, the reply code should be a positive completion. Otherwise throw
        // exception
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new IOException("Ftp connect failed: " + client.getReplyCode());
        }

        // Login with the given username and password
        if (!client.login(username, password)) {
            throw new IOException("Ftp login failed: " + client.getReplyCode());
        }

        // Set binary mode
        if (!client.setFileType(2)) {
            throw new IOException("Ftp error. Couldn't set BINARY transfer type: " + client.getReplyCode());
        }
        // createFtpClient then sets the transfer type again through setupFileType.
        return client;
    }

    protected FTPClient createFtpClient(Integer port, String host, String username, String password, String path,
            boolean passiveMode, Boolean binaryTransfer) throws Exception {
        // Order matters: login, then data-connection mode and transfer type, then the base
        // directory, which the subdirectory changes later start from.
        FTPClient client = createClient(port, host, username, password);

        enterActiveOrPassiveMode(client, passiveMode);

        setupFileType(client, binaryTransfer);

        // A leading character is dropped when the trimmed path starts with "/" or its second char
        // is '~': "/data" becomes "data" and "/~/in" becomes "~/in", which makes both relative to
        // the login directory.
        if (path != null && path.trim().length() >= 2
                && (path.trim().charAt(1) == '~' || path.trim().startsWith("/"))) {
            path = path.trim().substring(1);
        }

        if (path != null && path.trim().length() > 0) {
        	int count = 0;
        	// Up to five attempts 500 ms apart; the fifth failure throws and no client is
        	// returned.
        	while (count < 5) {
        		if (client.changeWorkingDirectory(new String(path.getBytes(), "ISO-8859-1"))) {
        			break;
        		} else {
        			if (count == 4) {
        			    logger.debug("当前设置ftp path 为：" + new String(path.getBytes(), "ISO-8859-1"));
        				throw new IOException(MessageFormat.format("Failed to change working directory to {0}. Ftp error: {1}",
        						new Object[] {path, new Integer(client.getReplyCode())}));
        			} else {
        				Thread.sleep(500);
        			}
        		}
        		count++;
        	}
        }

        return client;
    }

    /**
     * 这里指定了使用FTPClient用哪种传输模式来发送文件（ascii或者binary)。
     * 如果文件内容是字符文件则为FTP.ASCII_FILE_TYPE，如果是二进制传输（包括图片，office文件),
     * 则为FTP.BINARY_FILE_TYPE
     */
    public void setupFileType(FTPClient client, Boolean binaryTransfer) throws Exception {
        // A null binaryTransfer throws NullPointerException; the result of setFileType is not
        // checked here, unlike in createClient.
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

    /**
     * 进入主动模式还是被动模式。
     */
    public void enterActiveOrPassiveMode(FTPClient client, Boolean passiveMode) {
        // The local mode only controls how later data connections are opened, so no command is
        // sent to the server here.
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
