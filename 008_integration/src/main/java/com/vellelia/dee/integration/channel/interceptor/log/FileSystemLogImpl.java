/*
 * Writes one run's log entries to a new text file on local disk; the read, detail, delete and
 * command methods only return null or 0. Each entry is serialized to JSON, optionally compressed
 * and Base64-encoded, and followed by a marker line. The file sits under a log root, then
 * interface name, service name and a yyyyMMdd folder, and is named by a generated hex id plus the
 * debug-log status.
 */
package com.vellelia.dee.integration.channel.interceptor.log;

import com.vellelia.dee.integration.util.RamUsageEstimator;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.util.CompressUtils;
import com.vellelia.dee.web.util.FileUtils;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.Base64;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSystemLogImpl implements NodeLog {

    /**
     * Never changed in this class, so files always go under the debug log path.
     */
    private boolean isDebugLog = true;

    protected Log logger = LogFactory.getLog(this.getClass());

    private UUIDHexGenerator uuidHexGenerator = new UUIDHexGenerator();

    private final String spliteChar = "===================BokeDee===================";

    @Override
    public void writeLog(List<Map<String, Object>> logObject) {
        String interfaceName = (String) logObject.get(0).get("interfaceName");
        String serviceName = (String) logObject.get(0).get("serviceName");
        // 获取调试模式
        String debugLogStatus = (String) logObject.get(0).get("bokedee_debuglog_status");

        StringBuffer writeString = new StringBuffer();
        for (int i = 0; i < logObject.size(); i++) {
            // 如果当前消息体内容占用内存空间超过0.5M 则丢弃再做处理
            if (RamUsageEstimator.sizeOf(logObject.get(i).get("Payload_Content")) > 524288L) {
                logObject.get(i).put("Payload_Content", "消息内容超过 0.5MB,已放弃存储");
            }

            String data = "";
            // 如果开启调试日志压缩 则将指定内容进行压缩
            if ("true".equals(System.getProperty("debugLogCompress"))) {
                data = "BASE64:" + new String(Base64.encode(CompressUtils.compress(JSONUtil.toJson(logObject.get(i)).getBytes())));
            } else {
                data = JSONUtil.toJson(logObject.get(i));
            }

            writeString.append(data + "\n" + spliteChar + "\n\n");
        }

        // 多个模式分别写入文件系统
        Date date = new Date();
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyyMMdd");
        String date1 = simpleDateFormat1.format(date);
        String dLogPath = isDebugLog ? DeployConstant.LOG_DEBUGLOG_PATH + "/" + interfaceName + "/" + serviceName + "/" + date1 :
                DeployConstant.LOG_RUNTIMEDETAILLOG_PATH + "/" + interfaceName + "/" + serviceName + "/" + date1;
        String debugLogFileName = uuidHexGenerator.generate().toString() + "_" + debugLogStatus + ".txt";
        // Append mode is set, but each call builds a fresh id-based name, so each call creates a
        // new file; an IOException is logged, not thrown.
        try (OutputStream fos = new FileOutputStream(FileUtils.createFile(dLogPath + "/" + debugLogFileName), true)) {
            fos.write(writeString.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public Map readLog(Map<String, Object> paramObject) {
        return null;
    }

    @Override
    public List readDetailLog(Map<String, Object> paramObject) throws Exception {
        return null;
    }

    @Override
    public long deleteLog(Map<String, Object> paramObject) {
        return 0;
    }

    @Override
    public String getCommandLine() {
        return null;
    }
}
