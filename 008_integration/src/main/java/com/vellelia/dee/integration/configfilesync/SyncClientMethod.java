/*
 * Contract for a config-sync client: setup, sending messages to the server, its type and whether
 * it acts as client.
 */
package com.vellelia.dee.integration.configfilesync;

public interface SyncClientMethod
{
    //初始化配置同步客户端
    public String setupUpdate() throws Exception;

    //发送信息到服务端
    public void sendMessage(String message);

    //获取客户端同步类型
    public String getType();

    //是否是客户端
    public boolean isClient();
}
