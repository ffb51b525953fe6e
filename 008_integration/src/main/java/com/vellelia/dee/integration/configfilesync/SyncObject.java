package com.vellelia.dee.integration.configfilesync;

/**
 * A message of the config sync websocket: a code (e.g. "s" when the configs follow, "n" when
 * there is nothing to update), a message, and the config folder when there is one.
 */
public class SyncObject {

    private String code;

    private String msg;

    private SyncFile configFile;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public SyncFile getConfigFile() {
        return configFile;
    }

    public void setConfigFile(SyncFile configFile) {
        this.configFile = configFile;
    }
}
