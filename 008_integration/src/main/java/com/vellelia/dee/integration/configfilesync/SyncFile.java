package com.vellelia.dee.integration.configfilesync;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or a folder of the workspace as the config sync sends it: a file carries its bytes, a
 * folder the files and folders it holds.
 */
public class SyncFile {

    private boolean file;

    private String filename;

    private byte[] filebody;

    private List<SyncFile> sfs = new ArrayList<>();

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public byte[] getFilebody() {
        return filebody;
    }

    public void setFilebody(byte[] filebody) {
        this.filebody = filebody;
    }

    public List<SyncFile> getSfs() {
        return sfs;
    }

    public void setSfs(List<SyncFile> sfs) {
        this.sfs = sfs;
    }
}
