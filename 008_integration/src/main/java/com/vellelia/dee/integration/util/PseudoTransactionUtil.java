/*
 * Moves a file into a target directory under a new name, locally or on an FTP or SFTP server,
 * replacing any file already at that name. Each variant ensures the directory exists, deletes an
 * existing target, then renames the source into place. The remote variants close their session in
 * a finally block, so the session is released even when a step throws.
 */
package com.vellelia.dee.integration.util;

import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;

import org.springframework.core.io.FileSystemResource;
import org.springframework.integration.ftp.session.DefaultFtpSessionFactory;
import org.springframework.integration.ftp.session.FtpSession;
import org.springframework.integration.sftp.session.DefaultSftpSessionFactory;
import org.springframework.integration.sftp.session.SftpSession;

public class PseudoTransactionUtil {
	//本地移动
	public static void excute(String path, String nName, File file){
		File dir = new File(path);
		if (!dir.exists()){
			dir.mkdirs();
		}
		File target = new File(path + "/" + nName);
		if (target.exists()){
			target.delete();
		}
		file.renameTo(new File(path + "/" + nName));
	}
	
	//FTP移动端
    public static void excute(String host, int port, String username, String password, String path, String nName, String oldPath, File file) throws IOException {  
    	// The local file is removed before connecting, so it is gone even if the remote move later
    	// fails.
    	if (file.exists()){
			file.delete();
		}
    	DefaultFtpSessionFactory  dfsf = new DefaultFtpSessionFactory();
    	dfsf.setHost(host);
    	dfsf.setPort(port);
    	dfsf.setUsername(username);
    	dfsf.setPassword(password);
    	FtpSession fs = null;
    	try {
    		fs = dfsf.getSession();
    		if (!fs.exists(path)){
    			fs.mkdir(path);
    		}
        	if (fs.exists(path + "/" + nName)){
        		fs.getClientInstance().deleteFile(path + "/" + nName);
        	};
        	// oldPath names a file on the server, so the move is a server-side rename with no data
        	// transfer.
        	fs.rename(oldPath, path + "/" + nName);
        }finally {
        	if (fs != null) {
        		fs.close();
        	}
        }
    }
	
    
    //SFTP移动端
    public static void sftpExcute(String host, int port, String user, String password, String identityFile, String passphrase, String path, String nName, String oldPath, File file) throws IOException, SftpException {  
		if (file.exists()){
			file.delete();
		}
    	DefaultSftpSessionFactory  dfsf = new DefaultSftpSessionFactory();
    	dfsf.setHost(host);
    	dfsf.setPort(port);
    	dfsf.setUser(user);
    	dfsf.setAllowUnknownKeys(true);
    	
    	//SFTP认证  秘钥或密码
    	if(!"".equals(password)){
    		 // A non-empty password is used and the key is ignored; otherwise a private key is set
    		 // only when both its file path and passphrase are non-empty, and no credential is set
    		 // at all if neither condition holds.
    		 dfsf.setPassword(password);
    	} else {
    		if(!"".equals(identityFile) && !"".equals(passphrase)){
    			 dfsf.setPrivateKey(new FileSystemResource(identityFile));
    	    	 dfsf.setPrivateKeyPassphrase(passphrase);
    		}
    	}
    	SftpSession sfs = null;
    	try {
    		sfs = dfsf.getSession();
    		if (!sfs.exists(path)){
    			sfs.mkdir(path);
    		}
        	if (sfs.exists(path + "/" + nName)){
        		sfs.getClientInstance().rm(path + "/" + nName);
        	};
    		sfs.rename(oldPath, path + "/" + nName);
        }finally {
        	if (sfs != null) {
        		sfs.close();
        	}
        }
    }

}
