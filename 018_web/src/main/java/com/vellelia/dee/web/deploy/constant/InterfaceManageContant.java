/*
 * Action type strings for building XML in debug or run mode, and three plain string keys:
 * interfaceList, responseTime and isRef.
 */
package com.vellelia.dee.web.deploy.constant;

public class InterfaceManageContant {

    public static final String DEBUGMODELBUILDXMLACTIONTYPE = "debugModelBuildXml";// 调试构建xml
    public static final String RUNMODELBUILDXMLACTIONTYPE = "runModelBuildXml";// 运行构建xml
    public static final String INTERFACE_LIST = "interfaceList";
    public static final String RESPONSETIME = "responseTime";
    public static final String ISREF = "isRef";
    public static final String ACTIONTYPERUN = "build_run";
    public static final String ACTIONTYPEDEBUG = "build_debug";
}
