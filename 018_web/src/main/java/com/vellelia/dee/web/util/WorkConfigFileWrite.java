package com.vellelia.dee.web.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes workspace files in UTF-8, overwriting what they held ("OW"); missing parent folders are
 * made. Returns false when the file cannot be written.
 */
public class WorkConfigFileWrite {

    public static boolean writeToFileOW(File file, String content) {
        try {
            FileUtils.writeStringToFile(FileUtils.createFile(file), content == null ? "" : content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
