/*
 * Acts as the WebSocket client side of config sync when properties allow it. setupUpdate connects
 * to the configured server, sends all local interface JSON once the socket is open, and starts a
 * thread that reconnects every 10 seconds. sendMessage is the send path and requires an open
 * socket.
 */
package com.vellelia.dee.integration.configfilesync.websocket;

import com.vellelia.dee.integration.configfilesync.SyncClientMethod;
import com.vellelia.dee.integration.configfilesync.SyncManage;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.java_websocket.enums.ReadyState;
import org.springframework.stereotype.Component;

@Component
public class WebSocketClientMethod extends SyncManage implements SyncClientMethod{
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Null until setupUpdate runs, then shared by sendMessage and the reconnect thread.
     */
    private DeeWebSocketClient client = null;

    @Override
    public String setupUpdate() throws Exception {
        if (isClient()) {
            String ups = null;
            boolean isError = false;
            try {
                client = new DeeWebSocketClient("ws://"+getProperty("CONFIG_SERVER_PATH")+"/configfilesync");
                client.setWebSocketClientMethod(this);
                client.connect();
                // Polls every 3 seconds until the handshake finishes; a CLOSED state throws, so a
                // refused connection does not wait forever.
                while (!client.getReadyState().equals(ReadyState.OPEN)) {
                    if (client.getReadyState().equals(ReadyState.CLOSED)) {
                        throw new IllegalStateException("WebSocket 连接失败!");
                    }
                    logger.info("WebSocket尝试连接中。。。。。。");
                    Thread.sleep(3000);//等待握手成功
                }
                logger.info("WebSocket连接成功建立");
                sendMessage(deployDataAccess.findAllInterfaceJson());
                logger.info("WebSocket客户端配置信息已发送给服务端");

                // Loops for the life of the process, but any exception from reconnect ends the
                // loop after logging, and reconnection then stops.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while(true){
                                Thread.sleep(10000);
                                if (!client.getReadyState().equals(ReadyState.OPEN)) {
                                    client.reconnect();
                                }
                            }
                        }catch(Exception e){
                            logger.error(e.getMessage(),e);
                        }
                    }
                }).start();
            } catch (Exception e) {
                isError = true;
                ups = e.getMessage();
                // The finally block still runs, so the failure message is logged before the
                // exception propagates.
                throw new RuntimeException(e);
            } finally {
                if (!isError) {
                    ups = "成功和服务端建立连接，并已将本地配置信息发送至服务端";
                }
                Map map = new HashMap<>();
                map.put("updatemessage", ups);
                writeToLog("client", map);
            }
            return ups;
        }
        // Nodes that are not clients open no connection and get an empty string.
        return "";
    }

    @Override
    public void sendMessage(String msg) {
        // Does not queue, so a call before setupUpdate or while disconnected throws.
        if(client!=null&&client.getReadyState().equals(ReadyState.OPEN)){
            client.send(msg);
        }else{
            throw new RuntimeException("WebSocket 客户端不可用!");
        }
    }

    @Override
    public String getType() {
        return "websocket";
    }

    @Override
    public boolean isClient() {
        //判断是否可以创建websocket客户端
        if(getProperty("RUNNING_CLIENT")!=null&&"true".equalsIgnoreCase(getProperty("RUNNING_CLIENT"))&&getProperty("CONFIG_SERVER_PATH")!=null&&getProperty("SYNC_TYPE")!=null){
            return true;
        }
        return false;
    }
}
