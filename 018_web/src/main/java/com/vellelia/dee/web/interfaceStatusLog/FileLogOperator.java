/*
 * Reads and prunes the service's file-based logs under the log root folders in DeployConstant.
 * getDebugLogTransformMsg reads one debug log file and splits it into entries. Each entry is
 * parsed from JSON, after Base64-decoding and decompressing it when it carries the marker. It
 * returns the entries as a list of maps. The deleteFileLog overloads remove old logs in one of two
 * ways: by age against a clock value, through the recursive deletelog, or by a last-modified date
 * window, through ModifyDateFileFilter and deleteFiles. Paths built from interface or service
 * names pass isInside before they are read or deleted.
 */
package com.vellelia.dee.web.interfaceStatusLog;

import com.vellelia.dee.web.data.access.FileDeployDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.CompressUtils;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.ModifyDateFileFilter;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.Base64;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileLogOperator {
	protected static final Log logger = LogFactory.getLog(FileLogOperator.class);

	// 得到当前服务debug日志列表信息及对应文件
	public static List getDebugLogTransformMsg(String fileName, String interfaceName, String serviceName, String date)
			throws IOException, ClassNotFoundException {
		String logPath = null;
		logPath = DeployConstant.LOG_DEBUGLOG_PATH + "/" + interfaceName + "/" + serviceName + "/" + date + "/"
				+ fileName;
		File logFile = new File(logPath);
		// Names such as "../.." could point the built path outside the debug root, so the
		// canonical check runs before any read.
		if (!isInside(new File(DeployConstant.LOG_DEBUGLOG_PATH), logFile)) {
			throw new IOException("Invalid log file path: " + logPath);
		}
		String content = FileUtils.readFileToString(logFile, "UTF-8");
		// Each entry ends with this separator; the blank text after the final separator, where the
		// file has it, is skipped.
		String[] source = content.split("===================BokeDee===================");
		List list = new ArrayList<>();
		for (int i = 0; i < source.length; i++) {
			if (source[i].trim().length() == 0) {
				continue;
			}
			// The value 7 is the length of "BASE64:". The text after the marker is Base64-decoded
			// and decompressed, then turned into a String with the platform default charset. A
			// segment without the marker is parsed as plain JSON.
			int index = source[i].indexOf("BASE64:");
			String entryText = index != -1
					? new String(CompressUtils.decompress(Base64.decode(source[i].substring(index + 7).toCharArray())))
					: source[i];
			Map item = JSONUtil.fromJsonToMap(entryText);
			String payload_content = (String) item.get("Payload_Content");
			// The cast needs Payload_Content to be a String or absent. The formatted text replaces
			// the raw value in the same map.
			payload_content = JavaFormatJson.formatJson(payload_content);
			item.put("Payload_Content", payload_content);
			list.add(item);
		}
		return list;
	}

	// 检测日志最后修改时间,删除超过间隔的日志
	public static Map deleteFileLog(long now, long intervals) {
		// The result is true with empty data unless an exception occurs. In that case it becomes
		// false and data holds the exception message.
		Map result = new HashMap();
		result.put("result", true);
		result.put("data", "");
		try {
			File file = new File(DeployConstant.LOG_PATH);
			File[] files = file.listFiles();
			for (File child : files) {
				// Only the contents of each top-level folder are swept. The top-level entries
				// themselves, and anything named luceneLog, are kept.
				if (!"luceneLog".equals(child.getName())) {
					File[] childFiles = child.listFiles();
					deletelog(childFiles, now, intervals);
				}
			}
		} catch (Exception e) {
			// A failure stops the sweep partway, and files already deleted stay deleted.
			logger.error(e.getMessage(), e);
			result.put("result", false);
			result.put("data", e.getMessage());
		}
		return result;
	}

	/**
	 * Applies the date window to every service of every interface known to FileDeployDataAccess.
	 * Interface names come from "text" and ids from "id".
	 */
	public static void deleteFileLog(String dateLower, String dateUpper) throws ParseException {
		IDeployDataAccess deployDataAccess = new FileDeployDataAccess();
		List<Map<String, String>> interfaces = deployDataAccess.findAllInterfaceList();
		for (Map<String, String> interfaceMap : interfaces) {
			String interfaceName = interfaceMap.get("text");
			String interfaceId = interfaceMap.get("id");
			List<Map<String, String>> services = deployDataAccess.findAllServiceList(interfaceId);
			for (Map<String, String> serviceMap : services) {
				String serviceName = serviceMap.get("text");
				deleteFileLog(dateLower, dateUpper, interfaceName, serviceName);
			}
		}
	}

	public static void deleteFileLog(String dateLower, String dateUpper, String interfaceName, String serviceName)
			throws ParseException {
		// 得到给定日期的毫秒数
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Both bounds must match yyyy-MM-dd HH:mm:ss. A bad value throws ParseException before
		// anything is deleted.
		Long dl = sdf.parse(dateLower).getTime();
		Long dp = sdf.parse(dateUpper).getTime();
		// 开始过滤文件
		ModifyDateFileFilter mdff = new ModifyDateFileFilter(dl, dp);
		// 删除启动日志文件
		String logPath = null;
		logPath = DeployConstant.LOG_STARTLOG_PATH + "/" + interfaceName;
		if (isInside(new File(DeployConstant.LOG_STARTLOG_PATH), new File(logPath))) {
			deleteFiles(mdff, logPath);
		}
		// delete synLog
		logPath = DeployConstant.LOG_SYNLOG_PATH;
		// This folder does not depend on the names, so it is filtered again on every call. The
		// all-interfaces overload therefore processes it once per service.
		deleteFiles(mdff, logPath);
		// 删除，调试日志文件
		logPath = DeployConstant.LOG_DEBUGLOG_PATH + "/" + interfaceName + "/" + serviceName;
		if (isInside(new File(DeployConstant.LOG_DEBUGLOG_PATH), new File(logPath))) {
			deleteFiles(mdff, logPath);
		}
		// 删除,服务运行日志文件
		logPath = DeployConstant.LOG_RUNTIMELOG_PATH + "/" + interfaceName + "/" + serviceName;
		if (isInside(new File(DeployConstant.LOG_RUNTIMELOG_PATH), new File(logPath))) {
			deleteFiles(mdff, logPath);
		}
	}

	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Example: with base /logs, the target /logs/a/../../etc resolves to /etc and is
			// rejected. /logs2 is also rejected because the separator is appended to the base. An
			// I/O error while resolving either path counts as outside.
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static void deleteFiles(ModifyDateFileFilter mdff, String folderPath) {
		File dateFile = new File(folderPath);
		// listFiles returns null for a missing folder or a non-directory, which leaves nothing to
		// delete.
		File[] files = dateFile.listFiles(mdff);
		if (files != null) {
			for (File file : files) {
				FileUtils.deleteTree(file);
			}
		}
	}

	private static void deletelog(File[] files1, long now, long intervals) {
		// 非目录时listFiles返回null
		if (files1 == null) {
			return;
		}
		for (File file : files1) {
			if (file.isDirectory()) {
				deletelog(file.listFiles(), now, intervals);
				// The directory is removed only after its old files have been pruned. A tree
				// holding only old files therefore disappears from the bottom up.
				if (file.listFiles().length == 0) {
					file.delete();
				}
			} else {
				// Example: now=10000, lastModified=4000, intervals=6000 gives an age of 6000,
				// which is at least 6000, so the file is deleted.
				if (now - file.lastModified() >= intervals) {
					file.delete();
				}
			}

		}
	}

}
