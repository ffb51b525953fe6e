/*
 * Writes log text as UTF-8 into a file named by a generated hex id, under a folder for the current
 * yyyyMMdd date. Start errors also get a folder per interface name. Any failure is rethrown as a
 * RuntimeException.
 */
package com.vellelia.dee.web.util;

import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ManageLogInfo {
	/**
	 * 创建文件写入错误
	 * @param interfaceName 接口名称
	 * @param errorInfo 错误信息
	 */
	public static void writeStartLogErrorInfo(String interfaceName, String errorInfo) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			String date = format.format(new Date());
			UUIDHexGenerator uuid = new UUIDHexGenerator();
			// The start-error path puts the interface name above the date folder, unlike the sync
			// log path, which goes straight to the date.
			File file = FileUtils.createFile(DeployConstant.LOG_STARTLOG_PATH + "/" + interfaceName + "/" + date + "/" + uuid.generate() + ".txt");
			try (OutputStream outputStream = new FileOutputStream(file, true);){
				outputStream.write(errorInfo.getBytes("UTF-8"));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 记录同步过程
	 * @param logInfo 日志信息
	 */
	public static void writeSynLogErrorInfo(String logInfo) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			String date = format.format(new Date());
			UUIDHexGenerator uuid = new UUIDHexGenerator();
			File file = FileUtils.createFile(DeployConstant.LOG_SYNLOG_PATH + "/" + date + "/" + uuid.generate() + ".txt");
			try (OutputStream outputStream = new FileOutputStream(file, true);){
				outputStream.write(logInfo.getBytes("UTF-8"));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
