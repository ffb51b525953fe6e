/*
 * Packs a file or directory tree into a zip and unpacks a zip into a directory. toZip opens one
 * ZipOutputStream and hands it to compress, which recurses through the tree so every entry name
 * starts with the source directory's own name. fromZip streams the entries one by one and resolves
 * each against the destination. Each resolved path goes through checkEntryPath before anything is
 * created or written. The class holds no state.
 */
package com.vellelia.dee.integration.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 源文件操作
 * <pre>
 * 这个类主要是对配置文件夹进行压缩和解压缩
 * </pre>
 */
public class ZipOperateUtil {
	/**
	 * 压缩文件--开始
	 * @param srcDir	  压缩文件夹路径
	 * @param distZipFile 压缩后zip文件路径
	 * @throws Exception 
	 */
	public static void toZip(String srcDir, String distZipFile) throws Exception {
		// Closing the ZipOutputStream through try-with-resources writes the zip's central
		// directory. Using sourceFile.getName() as the root means zipping /a/conf gives entries
		// like conf/x.json, so unzipping recreates the conf folder under the destination.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(distZipFile)))) {
			File sourceFile = new File(srcDir);
			compress(sourceFile, zos, sourceFile.getName());
		} 
	}

	/**
	 * 压缩文件--递归
	 * @param sourceFile
	 * @param zos
	 * @param name
	 * @throws Exception 
	 */
	private static void compress(File sourceFile, ZipOutputStream zos, String name) throws Exception{
		byte[] buf = new byte[3 * 1024];
		if (sourceFile.isFile()) {
			zos.putNextEntry(new ZipEntry(name));
			try (FileInputStream in = new FileInputStream(sourceFile);) {
				int len = -1;
				while ((len = in.read(buf)) != -1) {
					zos.write(buf, 0, len);
				}
			} 
			zos.closeEntry();
		} else {
			File[] listFiles = sourceFile.listFiles();
			// listFiles returns null when the path is not a listable directory. Both that case and
			// an empty folder produce one entry ending in "/", so empty directories survive the
			// round trip.
			if (listFiles == null || listFiles.length == 0) {
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
			}else {
				for (File file : listFiles) {
					// Entry names are joined with "/" rather than File.separator, because zip
					// entry names use forward slashes on every platform.
					compress(file, zos, name + "/" + file.getName());
				}
			}
		}
	}

	/**
	 * zip解压缩--开始
	 * @param inputFile		   解压缩文件路径
	 * @param destDirPath 	   解压后文件路径
	 * @throws Exception 
	 */
	public static void fromZip(String inputFile, String destDirPath) throws Exception{
		File srcFile = new File(inputFile);
		fromZip(srcFile, destDirPath);
	}
	
	/**
	 * zip解压缩
	 * @param srcFile		    解压缩文件
	 * @param destDirPath 	    解压后文件路径
	 * @throws Exception 
	 */
	public static void fromZip(File srcFile, String destDirPath) throws Exception {
		if (!srcFile.exists()) {
			throw new Exception(srcFile.getPath() + "\u6240\u6307\u6587\u4ef6\u4e0d\u5b58\u5728");
		}
		try (FileInputStream fileInputStream = new FileInputStream(srcFile); ZipInputStream zIn = new ZipInputStream(fileInputStream)) {
			ZipEntry entry = null;
			File file = null;
			while ((entry = zIn.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					file = new File(destDirPath, entry.getName());
					checkEntryPath(file, destDirPath, entry.getName());
					if (!file.exists()) {
						// Missing parent folders are created because a zip may list a file before
						// its directory entry, or without one.
						new File(file.getParent()).mkdirs();
					}
					try (OutputStream out = new FileOutputStream(file); 
							BufferedOutputStream bos = new BufferedOutputStream(out);) {
						int len = -1;
						byte[] buf = new byte[1024];
						while ((len = zIn.read(buf)) != -1) {
							bos.write(buf, 0, len);
						}
					} 
				} else {
					file = new File(destDirPath, entry.getName());
					checkEntryPath(file, destDirPath, entry.getName());
					if (!file.exists()) {
						file.mkdir();
					}
				}
			}
		} 
	}

	/**
	 * 校验解压目标位于解压目录之内，防止压缩包条目名称通过"../"写出目录
	 * @param file		    解压目标文件
	 * @param destDirPath 	    解压后文件路径
	 * @param entryName 	    压缩包条目名称
	 * @throws Exception 
	 */
	private static void checkEntryPath(File file, String destDirPath, String entryName) throws Exception {
		String destCanonical = new File(destDirPath).getCanonicalPath();
		String fileCanonical = file.getCanonicalPath();
		// Canonical paths resolve ".." and symlinks, so an entry ../x under /dest becomes /x and
		// throws. The separator suffix stops /dest2/x from passing a plain prefix test against
		// /dest.
		if (!fileCanonical.equals(destCanonical) && !fileCanonical.startsWith(destCanonical + File.separator)) {
			throw new Exception(entryName + "超出解压目录");
		}
	}
}
