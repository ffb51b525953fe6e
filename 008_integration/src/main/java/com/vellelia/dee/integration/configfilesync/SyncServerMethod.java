/*
 * Server-side sync contract: notify clients by IP, list client IPs, report connection and sync
 * types, read sync logs and server status.
 */
package com.vellelia.dee.integration.configfilesync;

import java.util.List;

public interface SyncServerMethod
{
    //通知客户端来更新配置
    public void noticeClientUpdate(List<String> ips);

    //获取当前客户端的IP列表
    public List<String> getClientIPs ();

    //获取服务端同步连接方式类型
    public String getType();

    //获取同步类型
    public String getSyncType();

    //获取配置同步日志
    public List getSyncLogFile(String logtype) throws Exception;

    //是否是服务端
    public boolean isServer();
}
