package com.vellelia.dee.web.util;

import java.io.File;

import com.vellelia.dee.web.deploy.constant.DeployConstant;

/**
 * Finds files of the workspace (the work folder given at construction); a file or folder that
 * does not exist is answered with null.
 */
public class WorkConfigFileRead {

    private final String workDir;

    public WorkConfigFileRead(String workDir) {
        this.workDir = workDir;
    }

    public File readFileByPath(String path) {
        File file = new File(path);
        return file.exists() ? file : null;
    }

    /** The folder of one interface under dee_Config/deployConfig/Interfaces. */
    public File readInterfaceFolder(String interfaceName) {
        return readFileByPath(workDir + "/" + DeployConstant.MAIN_CONFIG_FOLDER_NAME + "/"
                + DeployConstant.DEPLOY_MAIN_CONFIG_FOLDER_NAME + "/" + DeployConstant.STORE_INTERFACE_FOLDERNAME
                + "/" + interfaceName);
    }
}
