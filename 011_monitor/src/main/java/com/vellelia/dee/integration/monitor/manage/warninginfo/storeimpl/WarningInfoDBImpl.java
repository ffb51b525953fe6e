/*
 * Database-backed warning store. getInstance injects the DataSource and TransactionTemplate that
 * both other methods use, so it must be called first. getMergeWarningInfo reads rows from the
 * given number of days back, groups them by the three warning types and lets the shared
 * filterNeedSaveData add unseen in-memory entries. saveWarningInfo drains the memory entries and
 * inserts them in one transaction. It truncates the local record file only after a successful
 * commit.
 */
package com.vellelia.dee.integration.monitor.manage.warninginfo.storeimpl;

import com.vellelia.dee.integration.monitor.extobject.WarningInfoSynList;
import com.vellelia.dee.integration.monitor.manage.warninginfo.WarningInfoOperator;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class WarningInfoDBImpl implements WarningInfoOperator {


    private static final Logger log = LoggerFactory.getLogger(WarningInfoDBImpl.class);

    /**
     * The last placeholder takes a cutoff in epoch milliseconds; startTime_original minus cutoff
     * >= 0 keeps rows starting at or after it.
     */
    private String warningInfoQuerySql = "SELECT * FROM bokedee_warning_info WHERE warningType IN (?,?,?) and startTime_original-?>=0";
    /**
     * The fifteen placeholders are bound by position from the array built in saveWarningInfo.
     */
    private String warningInfoAddSql = "INSERT INTO bokedee_warning_info (cycleTime,id,interfaceName,serviceName,startTime,startTime_Original,warningType,warningTypeDesc,lastCount,lastTimeMillis,timeMillis,warningValue,data,costTime,insert_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private DataSource ds;
    private TransactionTemplate transactionTemplate;

    public WarningInfoOperator getInstance(DataSource ds, TransactionTemplate transactionTemplate) {
        this.ds = ds;
        this.transactionTemplate = transactionTemplate;
        return this;
    }

    /**
     * 从DB查询指定天数内的预警信息，并与内存预警信息合并;
     *
     * @param days        查询天数
     * @param warningInfo 预警信息
     * @param flag        true时从源列表中移出数据，false时仅复制数据并转换特定字段
     * @return 返回预警信息存储
     */
    @Override
    public Map<String, List<Map>> getMergeWarningInfo(Map<String, List<Map>> warningInfo, boolean flag, String days) {

        Map<String, List<Map>> dbWarningInfo = new HashMap<>();

        try {

            Calendar instance = Calendar.getInstance();
            // days "7" becomes -7 and moves the calendar back seven days from now; a null, blank
            // or already negative value makes parseInt throw, which is caught below and leaves the
            // map empty.
            instance.add(Calendar.DAY_OF_MONTH, Integer.parseInt("-" + days));

            List<Map<String, Object>> mapList = JdbcUtils.query(ds, warningInfoQuerySql,
                    new Object[]{warningTypes[0], warningTypes[1], warningTypes[2], instance.getTimeInMillis()});

            // With no rows no type key is set, so filterNeedSaveData copies the memory entries
            // whole; otherwise every type gets a list, possibly empty.
            if (mapList != null && mapList.size() > 0) {
                for (String warningType : warningTypes) {

                    WarningInfoSynList warningInfoSynList = new WarningInfoSynList<>(new ArrayList<>());

                    for (Map<String, Object> stringObjectMap : mapList) {
                        // Rows are matched on the lower-case key warningtype against the type
                        // name.
                        if (warningType.equals(stringObjectMap.get("warningType".toLowerCase()))) {
                            warningInfoSynList.add(stringObjectMap);
                        }
                    }
                    dbWarningInfo.put(warningType, warningInfoSynList);
                }
            }

        } catch (Exception e) {
            // Query failures are only logged; merging still runs on whatever was collected.
            log.error("查询预警信息异常", e);
        }

        this.filterNeedSaveData(warningInfo, dbWarningInfo, flag);

        return dbWarningInfo;
    }


    /**
     * 解析预警信息并将其保存至DB数据库中，提交成功后清空本地记录。
     *
     * @param warningInfo /
     */
    @Override
    public void saveWarningInfo(Map<String, List<Map>> warningInfo) {

        Map<String, List<Map>> dbWarningInfo = new HashMap<>();
        // flag true drains each type's memory list into dbWarningInfo without field conversion, so
        // the memory map is emptied for those types.
        this.filterNeedSaveData(warningInfo, dbWarningInfo, true);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        Boolean iscommit = transactionTemplate.execute(new TransactionCallback<Boolean>() {

            @Override
            public Boolean doInTransaction(TransactionStatus status) {

                // One timestamp, stored as insert_time, is shared by every row inserted in this
                // call.
                long time = System.currentTimeMillis();

                for (String waningType : dbWarningInfo.keySet()) {

                    List<Map> warningInfoDtl = dbWarningInfo.get(waningType);

                    for (Map qMap : warningInfoDtl) {

                        try {

                            Object[] obj = new Object[15];

                            obj[0] = qMap.get("cycleTime".toLowerCase());
                            obj[1] = qMap.get("id");
                            obj[2] = qMap.get("interfaceName".toLowerCase());
                            obj[3] = qMap.get("serviceName".toLowerCase());
                            // starttime is parsed back from its string form, so it must match
                            // yyyy-MM-dd HH:mm:ss.SSS; a mismatch or null throws and rolls back
                            // the batch.
                            obj[4] = simpleDateFormat.parse(qMap.get("startTime".toLowerCase()).toString());
                            obj[5] = qMap.get("startTime".toLowerCase() + "_original");
                            // The map key goes to the warningType column, while the map's own
                            // warningtype value goes to warningTypeDesc.
                            obj[6] = waningType;
                            obj[7] = qMap.get("warningType".toLowerCase());
                            obj[8] = qMap.get("lastcount");
                            obj[9] = qMap.get("lasttimemillis") == null ? qMap.get("lasttimemillis") : simpleDateFormat.parse(qMap.get("lasttimemillis").toString());
                            obj[10] = qMap.get("timemillis") == null ? qMap.get("timemillis") : simpleDateFormat.parse(qMap.get("timemillis").toString());
                            obj[11] = qMap.get("warningValue".toLowerCase());
                            // data is serialized to JSON and stored as UTF-8 bytes, the inverse of
                            // specificFieldConversion.
                            obj[12] = qMap.get("data") == null ? null : JSONUtil.toJson(qMap.get("data")).getBytes(Charset.forName("UTF-8"));
                            obj[13] = qMap.get("costtime");
                            obj[14] = time;

                            JdbcUtils.update(ds,warningInfoAddSql,obj,true);

                        } catch (Exception e) {
                            log.error("保存预警信息异常", e);
                            // Any failing row marks the whole transaction rollback-only and ends
                            // the loop, so no row from this call is kept.
                            status.setRollbackOnly();
                            return false;
                        }

                    }
                }
                return true;
            }
        });

        try {
            // The local file is cleared only when every insert succeeded; a failure while clearing
            // is logged, not rethrown.
            if (iscommit) {
                this.clearLocalData(ds);
            }
        } catch (Exception e) {
            log.error("校验清除本地数据异常",e);
        }
    }

}
