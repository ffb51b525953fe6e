/*
 * Scans a configuration root directory whose subfolders each hold configuration files, and turns
 * the matching files into ConfigResource arrays. Both getConfigFiles variants check the root
 * through getConfigRoot and scan folders through subConfigResource, using defaultFileExt or a
 * per-folder "fileExts" value split by getConfigFileExts. Only when a specialConfMap is given do
 * they prepend the common folder's resources, and then any comma-separated "includes" files
 * resolved by findFile. One variant returns every folder keyed by its name; the other returns the
 * resources of one named folder. The class keeps no state besides its logger and constants.
 */
package com.vellelia.dee.integration.config;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 扫描配置目录，以ConfigResource的形式返回各配置文件。
 *
 */
public class ConfigResources {
    private static final Log log = LogFactory.getLog(ConfigResources.class);
    /**
     * Property keys read from a folder's Properties in specialConfMap. Folders are looked up there
     * by exact, case-sensitive name, unlike the case-insensitive folder checks.
     */
    private static final String SPECIAL_FILE_EXTS_PROPERTY_NAME = "fileExts";
    private static final String SPECIAL_INCLUDES_PROPERTY_NAME = "includes";
    /**
     * Top-level entries with this name, in any case, are never scanned as configuration folders.
     */
    private static final String EXCLUDE_FOLDER_NAME = "lib";

    /**
     * 获取所有的配置文件。返回值以目录名为key，目录下的配置集合为值。
     *
     * @param root              配置文件在硬盘上的目录位置
     * @param defaultFileExt    目录下所有配置文件的扩展名，用于扫描
     * @param commonConfigName  公用配置所在目录，可以在扫描子目录时省掉这个名称的配置目录
     * @param specialConfMap    例外的配置配值
     * @return 以子目录名为key，该目录下配置集合为值的Map
     * @throws IOException
     */
    public static Map<String, ConfigResource[]> getConfigFiles(String root, String defaultFileExt, String commonConfigName, Map<String, Properties> specialConfMap) throws IOException {
        File configRoot = getConfigRoot(root);
        Map<String, ConfigResource[]> crsm = new HashMap<>();
        File[] subFiles = configRoot.listFiles();
        ConfigResource[] commonConfig = null;

        for (int i = 0; i < subFiles.length; i++) {
            String folderName = subFiles[i].getName();
            Object specialfileExts = null;
            // 排除掉公用目录，将其放入每个扫描到的目录之中。
            if (!subFiles[i].isHidden() && !EXCLUDE_FOLDER_NAME.equalsIgnoreCase(folderName)) {
                // A per-folder "fileExts" entry replaces defaultFileExt for that folder only; for
                // example, fileExts="xml,yaml" scans those two extensions.
                if ((specialConfMap != null) && (specialConfMap.get(folderName) != null)) {
                    specialfileExts = specialConfMap.get(folderName).get(SPECIAL_FILE_EXTS_PROPERTY_NAME);
                }
                ConfigResource[] result = null;
                if (specialfileExts != null) {
                    result = subConfigResource(subFiles[i], String.valueOf(specialfileExts));
                } else {
                    result = subConfigResource(subFiles[i], defaultFileExt);
                }
                // The common folder is held aside instead of being put in the map. Plain files at
                // the root get null from subConfigResource and are dropped.
                if (commonConfigName != null && commonConfigName.equalsIgnoreCase(folderName)) {
                    commonConfig = result;
                } else {
                    if (result != null) {
                        crsm.put(subFiles[i].getName(), result);
                    }
                }
            }
        }
        // Without specialConfMap the map holds only each folder's own files, and the common folder
        // is not merged in.
        if (specialConfMap != null) {
            // Replacing the values of existing keys during keySet iteration does not change the
            // map's structure, so the iteration goes on normally.
            for (Iterator it = crsm.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                // The final order per folder is includes, then common resources, then the folder's
                // own files; 1 include, 2 common and 3 own files give a 6-element array with the
                // include at index 0.
                ConfigResource[] fourth = combineArray(commonConfig, crsm.get(key));
                Properties prop = specialConfMap.get(key);
                String includesFiles = prop == null ? null : (String) prop.get(SPECIAL_INCLUDES_PROPERTY_NAME);
                ConfigResource[] fifth = null;
                // Blank includes are ignored. Otherwise each comma-separated entry is trimmed and
                // resolved, and any missing file aborts the whole call with a RuntimeException.
                if ((includesFiles != null) && (!"".equals(includesFiles.trim()))) {
                    String[] includesFilesArray = includesFiles.split(",");
                    fifth = new ConfigResource[includesFilesArray.length];
                    for (int m = 0; m < fifth.length; m++) {
                        fifth[m] = findFile(includesFilesArray[m].trim(), root);
                    }
                    crsm.put(key, combineArray(fifth, fourth));
                } else {
                    crsm.put(key, fourth);
                }
            }
        }
        return crsm;
    }

    /**
     * 获取指定目录的所有的配置文件。返回值为目录下的配置集合。
     *
     * @param root              配置文件在硬盘上的目录位置
     * @param defaultFileExt    目录下所有配置文件的扩展名，用于扫描
     * @param commonConfigName  公用配置所在目录，可以在扫描子目录时省掉这个名称的配置目录
     * @param specialConfMap    例外的配置配值
     * @param reloadFolderName  配置文件夹名称
     * @return 配置文件
     * @throws IOException
     */
    public static ConfigResource[] getConfigFiles(String root, String defaultFileExt, String commonConfigName, Map<String, Properties> specialConfMap, String reloadFolderName) throws IOException {
        File configRoot = getConfigRoot(root);
        File[] subFiles = configRoot.listFiles();
        ConfigResource[] commonConfig = null;
        ConfigResource[] result = null;

        for (int i = 0; i < subFiles.length; i++) {
            String folderName = subFiles[i].getName();
            // The common folder only matters when specialConfMap is set, because that is the only
            // case in which it is merged.
            boolean isCommon = specialConfMap != null && commonConfigName != null && commonConfigName.equalsIgnoreCase(folderName);
            // reloadFolderName is compared case-insensitively and must be non-null; all other
            // folders are skipped without being scanned.
            if (reloadFolderName.equalsIgnoreCase(folderName) || isCommon) {
                Object specialfileExts = null;
                ConfigResource[] found = null;
                // 排除掉公用目录，将其放入每个扫描到的目录之中。
                if (subFiles[i].isHidden() || EXCLUDE_FOLDER_NAME.equalsIgnoreCase(folderName)) {
                    // A hidden or "lib" common folder is skipped; a matching hidden or "lib"
                    // requested folder ends the scan and leaves result null.
                    if (!reloadFolderName.equalsIgnoreCase(folderName)) {
                        continue;
                    }
                    break;
                }
                if ((specialConfMap != null) && (specialConfMap.get(folderName) != null)) {
                    specialfileExts = specialConfMap.get(folderName).get(SPECIAL_FILE_EXTS_PROPERTY_NAME);
                }
                if (specialfileExts != null) {
                    found = subConfigResource(subFiles[i], String.valueOf(specialfileExts));
                } else {
                    found = subConfigResource(subFiles[i], defaultFileExt);
                }
                // When the requested folder is itself the common folder, it fills both slots and
                // the scan goes on.
                if (isCommon) {
                    commonConfig = found;
                    if (reloadFolderName.equalsIgnoreCase(folderName)) {
                        result = found;
                    }
                } else {
                    result = found;
                    // The loop stops at the requested folder once the common folder, when it is
                    // needed, has been read; otherwise scanning continues.
                    if (commonConfig != null || specialConfMap == null || commonConfigName == null) {
                        break;
                    }
                }
            }
        }
        if (specialConfMap != null) {
            // A requested folder that was not found, or that is a plain file, leaves fourth null.
            ConfigResource[] fourth = result == null ? null : combineArray(commonConfig, result);
            // Includes are looked up by reloadFolderName exactly as passed, and the order matches
            // the map variant: includes, then common, then the folder's own files.
            Properties prop = specialConfMap.get(reloadFolderName);
            String includesFiles = prop == null ? null : (String) prop.get(SPECIAL_INCLUDES_PROPERTY_NAME);
            ConfigResource[] fifth = null;
            if ((includesFiles != null) && (!"".equals(includesFiles.trim()))) {
                String[] includesFilesArray = includesFiles.split(",");
                fifth = new ConfigResource[includesFilesArray.length];
                for (int m = 0; m < fifth.length; m++) {
                    fifth[m] = findFile(includesFilesArray[m].trim(), root);
                }
                result = combineArray(fifth, fourth);
            } else {
                result = fourth;
            }
        }
        return result;
    }

    /**
     * 找到一个配置文件：依次在根目录、classpath和文件系统中查找，找不到时抛出异常。
     *
     * @param path 文件路径
     * @param root 文件所在根目录
     * @return
     * @throws IOException
     */
    private static ConfigResource findFile(String path, String root) throws IOException {
        // The lookup tries a path relative to the root, then a classpath resource, then the path
        // as given (absolute or relative to the working directory). A classpath hit returns its
        // URL directly.
        File file = new File(root + "/" + path);
        if (!file.exists()) {
            URL url = ConfigResources.class.getClassLoader().getResource(path);
            if (url != null) {
                return new ConfigResource(url);
            }
            file = new File(path);
            if (!file.exists()) {
                throw new RuntimeException("找不到指定文件 [" + path + "]");
            }
        }
        return new ConfigResource(file.toURL());
    }

    /**
     * 合并两个ConfigResource数组。
     *
     * @param first
     * @param second
     * @return
     */
    private static ConfigResource[] combineArray(ConfigResource[] first, ConfigResource[] second) {
        // When first is null, second is returned as is, even if it is null; otherwise second must
        // be non-null. Lengths 2 and 3 give a 5-element array with first at indices 0-1 and second
        // at 2-4.
        if (first == null) {
            return second;
        }

        ConfigResource[] third = new ConfigResource[first.length + second.length];
        System.arraycopy(first, 0, third, 0, first.length);
        System.arraycopy(second, 0, third, first.length, second.length);

        return third;
    }

    /**
     * 获取目录下指定扩展名的配置文件
     *
     * @param file
     * @param fileExt
     * @return
     * @throws IOException
     */
    private static ConfigResource[] subConfigResource(File file, String fileExt) throws IOException {
        String[] fileExts = getConfigFileExts(fileExt);

        // A plain file directly under the root is not a configuration folder, so it is logged and
        // yields null, which callers drop.
        if (!file.isDirectory()) {
            log.warn("指定的配置文件根目录下有文件 [" + file.getName() + "] 请关注");
            return null;
        }
        // Scans all nested subfolders. commons-io matches the extensions given without a leading
        // dot, so "xml" matches a.xml.
        Collection<?> res = FileUtils.listFiles(file, fileExts, true);
        File[] files = (File[]) res.toArray(new File[0]);
        StringBuffer fileMsg = new StringBuffer();
        for (int j = 0; j < files.length; j++) {
            fileMsg.append("\n\t").append(files[j].getCanonicalPath());
        }
        log.info("使用如下文件作为配置: " + fileMsg);

        // Builds one ConfigResource per found file, in the order FileUtils returned them; an empty
        // folder yields an empty array, not null.
        ConfigResource[] result = new ConfigResource[files.length];

        for (int j = 0; j < result.length; j++) {
            result[j] = new ConfigResource(files[j].toURL());
        }

        return result;
    }

    private static String[] getConfigFileExts(String exts) {
        // Turns "xml, properties" into {"xml", "properties"} by splitting on commas and trimming
        // each part.
        String[] tmp = exts.split(",");
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = tmp[i].trim();
        }
        return tmp;
    }

    /**
     * 获取到配置的根目录。这个是确定的存在的。
     *
     * @param configRoot
     * @return
     */
    public static File getConfigRoot(String configRoot) {
        if (null == configRoot) {
            throw new RuntimeException("必须指定的配置文件根目录");
        }
        // One double quote is stripped from each end, so a root wrapped in quotes, such as
        // /opt/conf inside quote marks, becomes /opt/conf.
        if (configRoot.startsWith("\"")) {
            configRoot = configRoot.substring(1);
        }
        if (configRoot.endsWith("\"")) {
            configRoot = configRoot.substring(0, configRoot.length() - 1);
        }
        File root = new File(configRoot);
        // Fails at once with a RuntimeException if the path is missing or is a file, so callers
        // can list its children directly.
        if (!root.exists()) {
            throw new RuntimeException("指定的配置文件根目录 [" + configRoot + "] 不存在!");
        }
        if (root.isFile()) {
            throw new RuntimeException("指定的配置文件根目录 [" + configRoot + "] 不是一个目录!");
        }
        return root;
    }

}
