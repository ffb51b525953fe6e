/*
 * Shared default logic for warning-info stores. filterNeedSaveData folds in-memory warnings, keyed
 * by the three type names, into a map read from a store, so that each type only gains entries
 * whose id the store lacks. It then optionally formats fields for display. getMemoryData is its
 * copy-or-drain helper, and specificFieldConversion turns time, type and data values into readable
 * forms. Implementations supply getMergeWarningInfo and saveWarningInfo.
 */
package com.vellelia.dee.integration.monitor.manage.warninginfo;

import com.alibaba.fastjson.JSONArray;
import com.vellelia.dee.integration.monitor.extobject.WarningInfoSynList;
import com.vellelia.dee.integration.monitor.util.ServiceStatusCheckUtils;
import com.vellelia.dee.web.deploy.constant.DeployConstant;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

@SuppressWarnings("unchecked")
public interface WarningInfoOperator {

    /**
     * Interface fields are implicitly static and final; the DB query binds these three keys to its
     * first placeholders by index.
     */
    String[] warningTypes = {"OverSettingSize", "ExceedingTimes", "TimeOutOfSetting"};

    /**
     * 过滤需要保存至DB或文件的数据；
     *
     * @param warningInfo   内存预警信息
     * @param dbWarningInfo DB或本地文件查询预警信息
     * @param flag          true时从源列表中移出数据，false时仅复制数据并转换特定字段
     */
    default void filterNeedSaveData(Map<String, List<Map>> warningInfo, Map<String, List<Map>> dbWarningInfo, boolean flag) {

        /* 合并内存中的预警信息 */
        warningInfo.putAll(ServiceStatusCheckUtils.getMergeWarningInfo(warningInfo, false));

        for (String warningType : warningTypes) {

            List<Map> wf = warningInfo.get(warningType);
            // With flag true this drains the store list into dwf, so the store map keeps an
            // emptied list that later receives only new ids; with flag false dwf shares the
            // store's map objects, so converting dwf alters the store map in place.
            List<Map> dwf = this.getMemoryData(dbWarningInfo, warningType, flag);

            if (wf != null && wf.size() > 0) {
                if (dwf.size() > 0) {

                    /* 只追加DB或本地文件中尚不存在的预警信息 */
                    List<Map> memoryData = this.getMemoryData(warningInfo, warningType, flag);

                    // Ids are compared with equals via contains; e.g. memory ids [3,2,1] against
                    // store ids [2] appends the entries for 3 and 1 in that order.
                    List<Object> warningIds = memoryData.stream().map(x -> x.get("id")).collect(Collectors.toList());
                    List<Object> dbWarningIds = dwf.stream().map(x -> x.get("id")).collect(Collectors.toList());

                    for (Object warningId : warningIds) {

                        if (!dbWarningIds.contains(warningId)) {
                            Optional<Map> optionalMap = memoryData.stream().filter(x -> x.get("id").equals(warningId)).findAny();
                            if (optionalMap.isPresent())
                                dbWarningInfo.get(warningType).add(optionalMap.get());
                        }
                    }

                } else {
                    // When the store has nothing for this type, the whole memory list (reversed,
                    // drained or copied per flag) becomes the store entry.
                    dbWarningInfo.put(warningType, this.getMemoryData(warningInfo, warningType, flag));
                }
            }

            // Runs for every type, even one with no memory entries; with flag true it returns at
            // once.
            this.specificFieldConversion(dwf, flag);
        }
    }

    /**
     * 预警信息特定字段进行数据转换
     *
     * @param warningInfos /
     * @param flag         true时不转换
     */
    default void specificFieldConversion(List<Map> warningInfos, boolean flag) {

        // Drained data stays raw, because saveWarningInfo parses and encodes these fields itself.
        if (flag) return;

        if (warningInfos == null || warningInfos.size() == 0) return;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        for (Map warningInfo : warningInfos) {
            // Keys are matched in lower case, so maps must carry lower-case names such as
            // starttime; put only replaces values of keys already present.
            for (Object key : warningInfo.keySet()) {

                if (warningInfo.get(key) == null) {
                    continue;
                }

                /* 时间字段格式化为字符串，预警类型替换为描述，data转为JSON数组 */
                if (key.equals("startTime".toLowerCase())) {
                    warningInfo.put(key, simpleDateFormat.format(warningInfo.get(key)));
                } else if (key.equals("lasttimemillis")) {
                    warningInfo.put(key, simpleDateFormat.format(warningInfo.get(key)));
                } else if (key.equals("timemillis")) {
                    warningInfo.put(key, simpleDateFormat.format(warningInfo.get(key)));
                } else if (key.equals("warningType".toLowerCase())) {
                    // The type code is overwritten with the warningtypedesc value, which is null
                    // if that key is absent.
                    warningInfo.put(key, warningInfo.get("warningtypedesc"));
                } else if (key.equals("data")) {

                    // The data value must be a byte array holding UTF-8 JSON text; any other type
                    // fails the cast.
                    String data = new String((byte[]) warningInfo.get(key), Charset.forName("utf-8"));

                    warningInfo.put(key, JSONArray.parse(data));
                    
                }
            }
        }

    }


    /**
     * 获取指定预警类型数据的倒序列表；
     * flag=true 则从源列表中移出数据
     * flag=false 则仅复制数据
     *
     * @param warningInfo /
     * @param warningType /
     * @return /
     */
    default List<Map> getMemoryData(Map<String, List<Map>> warningInfo, String warningType, boolean flag) {

        List<Map> lm = warningInfo.get(warningType);
        List<Map> nlm = new WarningInfoSynList<>(new ArrayList<Map>());

        if (lm == null) {
            return nlm;
        }

        int size = lm.size();
        // Walking from the end reverses the order, e.g. [a,b,c] gives [c,b,a]; removing at the
        // last index keeps the remaining indices valid while draining.
        for (int i = size - 1; i >= 0; i--) {
            if (flag) {
                nlm.add(lm.remove(i));
            } else {
                nlm.add(lm.get(i));
            }
        }
        return nlm;

    }


    /**
     * 清空本地预警记录文件
     *
     * @param dataSource
     * @throws Exception 写文件异常
     */
    default void clearLocalData(DataSource dataSource) throws Exception {

        // FileWriter with append false truncates the record file, creating it if missing.
        File file = new File(DeployConstant.WARNINGINFO_RECORD_PATH);
        FileWriter fileWriter = new FileWriter(file, false);
        fileWriter.write("");
        fileWriter.close();

    }


    /**
     * 获取合并后的预警信息
     *
     * @param warningInfo 预警信息
     * @param flag        true时从源列表中移出数据，false时仅复制数据并转换特定字段
     * @param days        查询天数
     * @return /
     */
    Map<String, List<Map>> getMergeWarningInfo(Map<String, List<Map>> warningInfo, boolean flag, String days);

    /**
     * 保存预警信息
     *
     * @param warningInfo /
     */
    void saveWarningInfo(Map<String, List<Map>> warningInfo);

}
