/*
 * WebSocket client that applies configuration pushed by the server. Each callback writes a client
 * log entry through the WebSocketClientMethod handler, which must be set before connecting.
 * onMessage parses the text as a SyncObject and branches on its code: s backs up, replaces,
 * rebuilds and reloads the local config, n only logs, u sends the local interface list back, and
 * any other code or an unparsed message logs a failure with the object's msg.
 */
package com.vellelia.dee.integration.configfilesync.websocket;

import com.vellelia.dee.integration.configfilesync.SyncObject;
import com.vellelia.dee.integration.util.ZipOperateUtil;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class DeeWebSocketClient extends WebSocketClient {

    /**
     * Because WebSocketClientMethod extends SyncManage, this handler also supplies the
     * file-writing, rebuild and reload methods used in onMessage.
     */
    private WebSocketClientMethod syncManage;
    protected transient Log logger = LogFactory.getLog(getClass());

    public DeeWebSocketClient(String url) throws Exception {
        super(new URI(url));
    }

    public void setWebSocketClientMethod(WebSocketClientMethod syncManage) {
        this.syncManage = syncManage;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        logger.info("同步websocket客户端连上了!");
        Map map = new HashMap<>();
        map.put("updatemessage", "同步websocket客户端连上了!");
        try {
            syncManage.writeToLog("client", map);
        } catch (Exception e) {
            logger.error("记录日志出现错误", e);
        }
    }

    @Override
    public void onMessage(String message) {
        SyncObject so = (SyncObject) JSONUtil.fromJson(message, SyncObject.class);
        try {
            Map map = new HashMap<>();
            if (so != null && "s".equals(so.getCode())) {
                //同步更新本地的配置文件来进行更新
                File cbackupd = new File(DeeDeployWork.getInstance().getWorkDir() + "/dee_Config/configbackup");
                if (!cbackupd.exists() || !cbackupd.isDirectory()) {
                    cbackupd.mkdir();
                }
                // The deployConfig zip is named with a second-resolution timestamp, for example
                // updateConfigbakfile_yyyy-MM-dd_HH-mm-ss.zip, and is taken before the directories
                // below are emptied.
                ZipOperateUtil.toZip(DeeDeployWork.getInstance().getWorkDir() + "/dee_Config/deployConfig", DeeDeployWork.getInstance().getWorkDir() + "/dee_Config/configbackup/updateConfigbakfile_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(System.currentTimeMillis())) + ".zip");

                // Both folders are emptied but kept, so files dropped on the server do not linger
                // locally; cleanDirectory throws if a folder is missing, which ends this update at
                // the catch.
                FileUtils.cleanDirectory(new File(DeeDeployWork.getInstance().getWorkDir() + "/dee_Config/deployConfig"));
                FileUtils.cleanDirectory(new File(DeeDeployWork.getInstance().getWorkDir() + "/dee_Config/configs"));

                // The root node's filename names the folder created or overwritten directly under
                // dee_Config.
                syncManage.writeSyncFile(so.getConfigFile(), new File(DeeDeployWork.getInstance().getWorkDir() + "/dee_Config"));
                // Config files are rebuilt from the received files before contexts are reloaded,
                // and the build result text is kept in the log entry.
                map.put("updatemessage", "接收服务端发来的配置成功，配置文件编译信息[" + syncManage.buildConfigFile() + "]");
                syncManage.stopAndReloadService();
            } else if (so != null && "n".equals(so.getCode())) {
                map.put("updatemessage", "配置文件版本和服务端一致，所以不需要进行更新操作!");
            } else if (so != null && "u".equals(so.getCode())) {
                // Answers the server's request with the full interface JSON; sendMessage throws
                // when the connection is not open, and the catch only logs that.
                syncManage.sendMessage(syncManage.deployDataAccess.findAllInterfaceJson());
                map.put("updatemessage", "接收到服务端的更新要求，已经本地配置信息发给服务端!");
            } else {
                map.put("updatemessage", "同步失败!" + (so == null ? "" : so.getMsg()));
            }
            // One log entry per handled message; when any step above throws, no entry is written
            // and only the logger records the error.
            syncManage.writeToLog("client", map);
        } catch (Exception e) {
            logger.error("websocket客户端接收数据处理失败了", e);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // The close code, reason and remote flag are not recorded.
        logger.info("同步websocket客户端关闭了");
        Map map = new HashMap<>();
        map.put("updatemessage", "同步websocket客户端关闭了");
        try {
            syncManage.writeToLog("client", map);
        } catch (Exception e) {
            logger.error("记录日志出现错误", e);
        }
    }

    @Override
    public void onError(Exception ex) {
        logger.error("同步websocket客户端发生错误了", ex);
        Map map = new HashMap<>();
        // The exception message is embedded in the logged text.
        map.put("updatemessage", "同步websocket客户端发生错误了[" + ex.getMessage() + "]");
        try {
            syncManage.writeToLog("client", map);
        } catch (Exception e) {
            logger.error("记录日志出现错误", e);
        }
    }
}
