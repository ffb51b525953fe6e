/*
 * Shared base for config-file sync: appends dated JSON log entries, rebuilds run config files,
 * restarts the integration contexts, and turns a directory tree into a SyncFile tree of names and
 * byte bodies and back again. readSyncFile and writeSyncFile mirror each other, so a tree read
 * under one root can be written under another. Settings come from getProperty, which checks JVM
 * system properties before environment variables. Dependencies are injected by Spring;
 * deployDataAccess is public, and DeeWebSocketClient reads it through its handler.
 */
package com.vellelia.dee.integration.configfilesync;

import com.vellelia.dee.integration.config.IntegrationContextManage;
import com.vellelia.dee.web.configsBuild.GenerateAndCreateBokeDeeConfig;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.ConfigFileCompileUtil;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SyncManage
{
    /**
     * Written after each JSON entry and followed by a blank line, marking where one entry ends
     * inside a daily log file.
     */
    private final String spliteChar = "===================BokeDee===================";

    @Autowired
    public IDeployDataAccess deployDataAccess;

    @Autowired
    private ICoreDataAccess coreDataAccess;

    @Autowired
    private BusinessDataProcess businessDataProcess;

    @Autowired
    private GenerateAndCreateBokeDeeConfig createBokeDeeConfig;

    @Autowired
    private IntegrationContextManage icm;

    protected transient Log logger = LogFactory.getLog(getClass());

    //释放并重新加载所有集成上下文来重启配置服务
    public void stopAndReloadService() throws Exception{
        // Order matters: every context is disposed first, and only then are all of them loaded
        // again.
        icm.disposeAllContext();
        icm.reloadAllIntegrationContext();
    }

    //写到日志文件里
    public void writeToLog(String logtype,Map logMap) throws Exception{
        SimpleDateFormat s=new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        logMap.put("updatetime", simpleDateFormat.format(new Date(System.currentTimeMillis())));
        String timingTaskLog = JSONUtil.toJson(logMap)+"\n"+spliteChar+"\n\n";
        Date date = new Date();
        String s1= s.format(date);
        String logPath= DeployConstant.LOG_UPDATECONFIG_PATH + "/" + logtype + "/" + s1 + ".txt";
        File file= FileUtils.createFile(logPath);
        // Append mode keeps the day's earlier entries, and try-with-resources closes the stream
        // even when the write fails.
        try(OutputStream fos =new FileOutputStream(file,true);)
        {
            fos.write(timingTaskLog.getBytes("UTF-8"));
        }
    }

    //创建run环境下面的配置文件
    public String buildConfigFile(){
        // buildType may come from a system property or environment variable; when neither is set
        // it defaults to build_run, and the compile result string is returned unchanged for the
        // caller to log.
        String actionType= getProperty("buildType");
        if(actionType==null){
            actionType="build_run";
        }
        return ConfigFileCompileUtil.buildConfigFile(deployDataAccess,coreDataAccess,businessDataProcess,createBokeDeeConfig,actionType,deployDataAccess.findAllInterfaceList());
    }

    /**
     * A system property wins over an environment variable of the same name; null is returned when
     * neither is set, so callers must handle a missing value.
     */
    public String getProperty(String pname){
        if(System.getProperty(pname)!=null){
            return System.getProperty(pname);
        }else if(System.getenv(pname)!=null){
            return System.getenv(pname);
        }
        return null;
    }

    /**
     * Builds the tree recursively: a directory becomes a node with file=false and its children,
     * and each regular file becomes a leaf holding its full contents in memory. Child order
     * follows listFiles. An IOException is thrown when srcDir or any nested directory cannot be
     * listed.
     */
    public SyncFile readSyncFile(final File srcDir) throws IOException {
        File[] srcFiles = srcDir.listFiles();
        if (srcFiles == null) {  // null if not a directory or an I/O error occurs
            throw new IOException("Failed to list contents of " + srcDir);
        }

        SyncFile fsf = new SyncFile();
        fsf.setFile(false);
        fsf.setFilename(srcDir.getName());
        for(int i=0;i<srcFiles.length;i++){
            if(srcFiles[i].isDirectory()){
                fsf.getSfs().add(readSyncFile(srcFiles[i]));
            }else{
                SyncFile csf=new SyncFile();
                csf.setFile(true);
                csf.setFilename(srcFiles[i].getName());
                csf.setFilebody(org.apache.commons.io.FileUtils.readFileToByteArray(srcFiles[i]));
                fsf.getSfs().add(csf);
            }
        }
        return fsf;
    }

    /**
     * Checks that destDir exists or can be created, is a directory and is writable, then places sf
     * at destDir/filename. A file node is overwritten with its body; a directory node is created
     * if absent and each child is written into it by recursion. Existing files not named in the
     * tree are left in place.
     */
    public void writeSyncFile(final SyncFile sf, final File destDir) throws IOException {
        if (destDir.exists()) {
            if (!destDir.isDirectory()) {
                throw new IOException("Destination '" + destDir + "' exists but is not a directory");
            }
        } else {
            if (!destDir.mkdirs() && !destDir.isDirectory()) {
                throw new IOException("Destination '" + destDir + "' directory cannot be created");
            }
        }
        if (!destDir.canWrite()) {
            throw new IOException("Destination '" + destDir + "' cannot be written to");
        }

        File dstFile=new File(destDir, sf.getFilename());
        // Example: with destDir /a/b and filename ../x the canonical target is /a/x, which does
        // not start with /a/b/, so the call fails before anything is written.
        if (!isInsideDir(destDir, dstFile)) {
            throw new IOException("File '" + sf.getFilename() + "' is outside of destination '" + destDir + "'");
        }
        if(sf.isFile()){
            org.apache.commons.io.FileUtils.writeByteArrayToFile(dstFile,sf.getFilebody());
        }else{
            List<SyncFile> sfs=sf.getSfs();
            if(!dstFile.exists()){
                // The mkdirs result is not checked here; the recursive call for each child repeats
                // the existence, directory and writability checks on dstFile.
                dstFile.mkdirs();
            }
            for(SyncFile csf:sfs){
                writeSyncFile(csf,dstFile);
            }
        }
    }

    /**
     * Compares canonical paths, so dot segments are resolved first. The trailing separator is
     * added so a sibling such as /a/bc does not match base /a/b, and a name resolving to dir
     * itself is rejected as well.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

}
