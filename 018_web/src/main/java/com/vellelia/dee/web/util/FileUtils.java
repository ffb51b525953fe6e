package com.vellelia.dee.web.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * File helpers of the workspace on top of commons-io's FileUtils (copyFile, deleteDirectory,
 * readFileToString come from there): create files and folders with their parents, delete a tree,
 * and copy a classpath folder out to the file system.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    /** Creates the file, and its missing parent folders, unless it exists; returns it. */
    public static File createFile(String path) throws IOException {
        return createFile(new File(path));
    }

    public static File createFile(File file) throws IOException {
        if (!file.exists()) {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            file.createNewFile();
        }
        return file;
    }

    /** Creates the folder and its missing parents; true when it exists afterwards. */
    public static boolean createFloder(File file) {
        return file.isDirectory() || file.mkdirs();
    }

    /** Deletes a file or a folder with all it holds; true when nothing is left. */
    public static boolean deleteTree(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        return deleteQuietly(file) || !file.exists();
    }

    /**
     * Copies the classpath folder (or file) resourceName, from a jar or a folder, into outputDir.
     * With keepParentDirectory the copies keep resourceName as their parent path under outputDir.
     */
    public static void extractResources(String resourceName, Class callingClass, File outputDir,
            boolean keepParentDirectory) throws IOException {
        String base = resourceName.replaceAll("^/+|/+$", "");
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(callingClass.getClassLoader());
        outputDir.mkdirs();
        Resource[] roots = resolver.getResources("classpath*:" + base + "/");
        for (Resource resource : resolver.getResources("classpath*:" + base + "/**")) {
            String url = resource.getURL().toString();
            int at = -1;
            for (Resource root : roots) {
                String rootUrl = root.getURL().toString();
                int rootAt = rootUrl.lastIndexOf(base + "/");
                if (rootAt >= 0 && url.startsWith(rootUrl.substring(0, rootAt) + base + "/")) {
                    at = rootAt;
                    break;
                }
            }
            if (at < 0 || url.endsWith("/") || !resource.isReadable()) {
                continue;
            }
            String relative = keepParentDirectory ? url.substring(at) : url.substring(at + base.length() + 1);
            File target = new File(outputDir, relative);
            try (InputStream in = resource.getInputStream()) {
                copyInputStreamToFile(in, target);
            }
        }
    }
}
