/*
 * Serves one endpoint that dispatches on the actionType parameter. Its actions search, page, build
 * and delete Lucene indexes of interface run logs, fetch one log's transform steps, and fill
 * interface and service comboboxes. handleRequest first checks the licence against the interface
 * and service counts, then runs one branch. Some branches return their own JSON or plain text
 * early; the rest write into a result map that is serialized at the end. getIndexData and
 * getMoreIndexData build the same kind of query: optional term filters, a payload text match and a
 * starttimestamp range. Every Lucene reader or writer opened here is closed in a finally block.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.extobject.DeeObjectInputStream;
import com.vellelia.dee.integration.web.interfaceStatusLog.IndexlogOperator;
import com.vellelia.dee.integration.web.interfaceStatusLog.LogOperate;
import com.vellelia.dee.lucene.LuceneUtils;
import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.deploy.DeeDeployWork;
import com.vellelia.dee.web.deploy.constant.DeployConstant;
import com.vellelia.dee.web.interfaceStatusLog.FileLogOperator;
import com.vellelia.dee.web.util.FileNameDateFileFilter;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.LogManageComparator;
import com.vellelia.dee.web.util.WorkConfigFileRead;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * As a RestController, each String the handler returns is written straight into the response body,
 * whether it is JSON or a plain message.
 */
@RestController
public class InterfaceIndexController {
    /**
     * Action name that returns the interface combobox JSON, with a "please choose" entry in front.
     */
    private final String FIND_INTERFACECOMBOBOX = "findInterfaceCombobox";
    /**
     * Action name that returns the service combobox JSON for the interfaceId parameter.
     */
    private final String FIND_SERVICECOMBOBOX = "findServiceCombobox";
    /**
     * Shared by the handler and both search helpers to log failures; the helpers log and swallow
     * their own errors.
     */
    protected transient Log logger = LogFactory.getLog(this.getClass());

    /**
     * Dispatches one request by actionType, always answering as text/plain UTF-8. The licence
     * check runs for every action. An unknown or missing actionType falls through every branch and
     * yields {"result":true}. Exceptions thrown inside the outer try become result=false with the
     * message as data. Some branches catch their own errors and return a message instead.
     */
    @RequestMapping(path = "interfaceIndexController.do", produces = "text/plain;charset=UTF-8", method = {RequestMethod.GET, RequestMethod.POST})
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        //检查证书
        List interfaces = deployDataAccess.findAllInterfaceList();
        // The interface list is loaded before dispatch because the licence check needs its size.
        // The findInterfaceCombobox branch reuses the same list object.
        String licErrMsg = LicInfoVerify.verify(request, interfaces.size(), deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
        // Any answer other than the literal "success" is returned as the whole response, so no
        // action runs without a valid licence.
        if (!"success".equals(licErrMsg)) {
            return licErrMsg;
        }

        // Start and end come as separate date and time parameters, joined with a space to match
        // this pattern. Missing parameters produce text like "null null", which fails to parse and
        // ends in the outer catch.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String actionType = request.getParameter("actionType");
        Map result = new HashMap();
        result.put("result", true);
        try {
            // First page of the run-log search: returns getIndexData's map with totalCount and up
            // to 5000 hits.
            if ("findServiceAllRunningStatusDetail".equals(actionType)) {
                String interfaceId = request.getParameter("interfaceId");
                String serviceId = request.getParameter("serviceId");
                String startDate = request.getParameter("startDate");
                String endDate = request.getParameter("endDate");
                String startTime = request.getParameter("startTime");
                String endTime = request.getParameter("endTime");
                Date date1 = sdf1.parse(startDate + " " + startTime);
                Date date2 = sdf1.parse(endDate + " " + endTime);
                Timestamp start = new Timestamp(date1.getTime());
                Timestamp end = new Timestamp(date2.getTime());
                // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.f form, and these strings are
                // the bounds of the starttimestamp range query.
                String dateLower = start.toString();
                String dateUpper = end.toString();
                String content = request.getParameter("content");
                // The search text arrives URL-encoded. A missing content parameter makes the
                // decode fail and lands in the outer catch.
                content = URLDecoder.decode(content, "UTF-8");
                // The interfacetype parameter is the status filter; "-1" means no status filter in
                // the helpers.
                String status = request.getParameter("interfacetype");
                Map map = getIndexData(interfaceId, serviceId, dateLower, dateUpper, content, status);
                return JSONUtil.toJson(map);
            } else if ("loadMoreRunningStatusDetail".equals(actionType)) {
                String interfaceId = request.getParameter("interfaceId");
                String serviceId = request.getParameter("serviceId");
                String startDate = request.getParameter("startDate");
                String endDate = request.getParameter("endDate");
                String startTime = request.getParameter("startTime");
                String endTime = request.getParameter("endTime");
                Date date1 = sdf1.parse(startDate + " " + startTime);
                Date date2 = sdf1.parse(endDate + " " + endTime);
                Timestamp start = new Timestamp(date1.getTime());
                Timestamp end = new Timestamp(date2.getTime());
                String dateLower = start.toString();
                String dateUpper = end.toString();
                String content = request.getParameter("content");
                content = URLDecoder.decode(content, "UTF-8");
                String status = request.getParameter("interfacetype");
                // Non-numeric or missing current/pageSize throws NumberFormatException, which the
                // outer catch reports as result=false.
                int current = Integer.parseInt(request.getParameter("current"));
                int pageSize = Integer.parseInt(request.getParameter("pageSize"));
                Map map = getMoreIndexData(interfaceId, serviceId, dateLower, dateUpper, content, status, current, pageSize);
                return JSONUtil.toJson(map);
            } else if ("getAlltransformMsg".equals(actionType)) {
                String id = request.getParameter("id");
                String source = request.getParameter("source");
                String servicename = request.getParameter("servicename");
                String interfacename = request.getParameter("interfacename");
                String starttimedate = request.getParameter("starttimedate");
                if ("file".equalsIgnoreCase(source)) {
                    // File-based entries use capitalised keys. The loop below copies them to the
                    // lower-case keys the other source uses. The property maps become JSON
                    // strings, and the original keys stay in place.
                    List lm = FileLogOperator.getDebugLogTransformMsg(id, interfacename, servicename, starttimedate);
                    //处理下内容
                    for (int i = 0; i < lm.size(); i++) {
                        ((Map) lm.get(i)).put("transformer_name", ((Map) lm.get(i)).get("Transformer_Name"));
                        ((Map) lm.get(i)).put("payload_content", ((Map) lm.get(i)).get("Payload_Content"));
                        ((Map) lm.get(i)).put("session_property", JSONUtil.toJson(((Map) lm.get(i)).get("Session_Property")));
                        ((Map) lm.get(i)).put("process_datetime", ((Map) lm.get(i)).get("Process_DateTime"));
                        ((Map) lm.get(i)).put("inbound_property", JSONUtil.toJson(((Map) lm.get(i)).get("Inbound_Property")));
                        ((Map) lm.get(i)).put("invocation_property", JSONUtil.toJson(((Map) lm.get(i)).get("Invocation_Property")));
                        ((Map) lm.get(i)).put("payload_type", ((Map) lm.get(i)).get("Payload_Type"));
                        ((Map) lm.get(i)).put("isnormal", ((Map) lm.get(i)).get("isnormal"));
                        ((Map) lm.get(i)).put("outbound_property", JSONUtil.toJson(((Map) lm.get(i)).get("Outbound_Property")));
                    }
                    result.put("data", lm);
                } else {
                    // Non-file sources are looked up by the log id alone; the name and time
                    // parameters are used only for files.
                    List lm = LogOperate.getAlltransformMsg(deployDataAccess, id);
                    result.put("data", lm);
                }
            } else if ("addIndex".equals(actionType)) {
                // The whole result map is replaced by the operator's map, so its keys decide what
                // the client sees.
                result = IndexlogOperator.addLogToLucene(deployDataAccess);
            } else if ("deleteIndex".equals(actionType)) {
                // Deletion takes whole days, so the dates carry no time part.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String interfaceId = request.getParameter("interfaceId");
                String serviceId = request.getParameter("serviceId");
                String startDate = request.getParameter("startDate");
                String endDate = request.getParameter("endDate");
                Date date1 = sdf.parse(startDate);
                Date date2 = sdf.parse(endDate);
                Timestamp start = new Timestamp(date1.getTime());
                // Adding 86,400,000 ms moves the upper bound to midnight after endDate, so that
                // whole day is covered. An endDate of day D gives an upper bound of D+1
                // 00:00:00.0.
                Timestamp end = new Timestamp(date2.getTime() + 1000 * 60 * 60 * 24);
                String dateLower = start.toString();
                String dateUpper = end.toString();
                // Three scopes: no interface means delete by time range only, even if a serviceId
                // was sent. An interface without a service filters on interfaceid. Both filter on
                // interfaceid and serviceid.
                if (interfaceId == null || "".equals(interfaceId) || serviceId == null || "".equals(serviceId)) {
                    if (interfaceId == null || "".equals(interfaceId)) {
                        result = IndexlogOperator.deleteLog("starttimestamp", dateLower, dateUpper, false);
                    } else {
                        result = IndexlogOperator.deleteLog(new String[]{"interfaceid"}, new String[]{interfaceId}, "starttimestamp", dateLower, dateUpper);
                    }
                } else {
                    result = IndexlogOperator.deleteLog(new String[]{"interfaceid", "serviceid"}, new String[]{interfaceId, serviceId}, "starttimestamp", dateLower, dateUpper);
                }
            } else if (FIND_INTERFACECOMBOBOX.equals(actionType)) {//接口
                // The placeholder has an empty id so that choosing it means no interface filter in
                // the search helpers.
                Map map = new HashMap();
                map.put("id", "");
                map.put("text", "请选择");
                // Inserted at index 0 of the list already loaded for the licence check, so the
                // placeholder is the first option.
                interfaces.add(0, map);
                return businessDataProcess.findSimpleComboboxJson(interfaces);

            } else if (FIND_SERVICECOMBOBOX.equals(actionType)) {//服务列表
                String interfaceId = request.getParameter("interfaceId");
                Map map = new HashMap();
                map.put("id", "");
                map.put("text", "请选择");
                // The placeholder is always present. Services are added only when an interface is
                // chosen, so without one the combobox holds just "please choose".
                List services = new ArrayList();
                services.add(map);
                if (interfaceId != null && !"".equals(interfaceId)) {
                    services.addAll(deployDataAccess.findAllServiceList(interfaceId));
                }
                return businessDataProcess.findSimpleComboboxJson(services);
            } else if ("fetchRuntimeLog".equals(actionType)) {
                String interfaceId = request.getParameter("interfaceId");
                String serviceId = request.getParameter("serviceId");
                String startDateString = request.getParameter("startDate");
                String endDateString = request.getParameter("endDate");
                // logType is fixed here, so each entry's text below is the service name.
                String logType = "runtimeLog";
                // 31 days in milliseconds is 2,678,400,000, above the int maximum of
                // 2,147,483,647, so the product is computed on Long values.
                Long intevalTime = new Long(60 * 60 * 24 * 31) * new Long(1000);
                // This action takes dates as MM/dd/yyyy, unlike the search actions.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                Date startDate = sdf.parse(startDateString);
                Date endDate = sdf.parse(endDateString);
                // A gap above 31 days throws, so the outer catch answers result=false with this
                // message.
                if (endDate.getTime() - startDate.getTime() > intevalTime) {
                    throw new Exception("开始日期与结束日期的间隔不能超过一个月");
                }
                SimpleDateFormat sdfl = new SimpleDateFormat("HHmmss");
                Map interMap = null;
                String interfaceLogPath = null;
                String serviceName = null;
                String interfaceName = null;
                List<Map> list = new ArrayList<Map>();
                // The interface is looked up by id to get its name. The log folder tree is named
                // by interface and service names, not ids.
                interMap = deployDataAccess.findIntercaceById(interfaceId);
                interfaceName = (String) interMap.get("text");
                serviceName = (String) deployDataAccess.findServiceMap(interfaceName, serviceId).get("text");
                // Logs sit under LOG_RUNTIMELOG_PATH/interfaceName/serviceName, with one
                // sub-folder per date.
                interfaceLogPath = DeployConstant.LOG_RUNTIMELOG_PATH + "/" + interfaceName + "/" + serviceName;
                WorkConfigFileRead wcf = new WorkConfigFileRead(DeeDeployWork.getInstance().getWorkDir());
                // The relative log path is resolved against the deploy work directory. A null
                // result means no folder, leaving the list empty.
                File interfaceLoadConfigLogFile = wcf.readFileByPath(interfaceLogPath);
                if (interfaceLoadConfigLogFile != null) {
                    // The filter keeps date folders from the start of startDate to the last
                    // millisecond of endDate, i.e. endDate + 86,400,000 ms - 1.
                    FileFilter ff = new FileNameDateFileFilter(startDate.getTime(), (endDate.getTime() + 1000 * 60 * 60 * 24) - 1);
                    File[] dateFiles = interfaceLoadConfigLogFile.listFiles(ff);
                    for (File dateFile : dateFiles) {
                        File[] logContentFiles = dateFile.listFiles();
                        for (File logContentFile : logContentFiles) {
                            // One entry per log file. The date comes from the folder name and the
                            // time is the file's last-modified time as HHmmss; these fields become
                            // the stored index fields.
                            Map map = new HashMap();
                            if ("debugLog".equalsIgnoreCase(logType) || "runtimeLog".equalsIgnoreCase(logType)) {
                                map.put("text", serviceName);
                            } else {
                                map.put("text", interfaceName);
                            }
                            map.put("date", dateFile.getName());
                            map.put("time", sdfl.format(new Date(logContentFile.lastModified())));
                            map.put("fileName", logContentFile.getName());
                            map.put("interfaceName", interfaceName);
                            list.add(map);
                        }
                    }
                }
                // Returns early as plain text so that no writer is opened when nothing matched.
                if (list.size() == 0) {
                    return "未查询到需要填充的日志";
                }
                for (Map map : list) {
                    // Each file is reopened from the fields just collected, under
                    // LOG_RUNTIMELOG_PATH.
                    String logPath = DeployConstant.LOG_RUNTIMELOG_PATH + "/" + interfaceName + "/" + map.get("text") + "/" + map.get("date") + "/" + map.get("fileName");
                    // DeeObjectInputStream is given the interface and service names along with the
                    // file stream. The first object read is a map whose origin_payload becomes the
                    // text indexed as payloadStr.
                    try (DeeObjectInputStream ois = new DeeObjectInputStream(interfaceName, (String) map.get("text"), new FileInputStream(logPath))) {
                        map.put("payloadStr", ((Map) ois.readObject()).get("origin_payload").toString());
                    }
                }
                // Stays 0 unless the indexing call returns, and the count is reported in the
                // success message.
                int addIndexSize = 0;
                String indexPath = DeployConstant.RUNTIME_LOG_LUCENE_INDEX_PATH;
                LuceneUtils luceneUtils = new LuceneUtils(indexPath);
                try {
                    // The writer must be opened before adding documents. The finally closes it on
                    // both success and failure.
                    luceneUtils.beginWriter();
                    addIndexSize = IndexlogOperator.addIndexFromRuntimeLog(luceneUtils, list);
                } catch (Exception e) {
                    // Indexing errors are turned into a plain message here instead of reaching the
                    // outer catch.
                    return "索引添加异常!";
                } finally {
                    luceneUtils.closeWriter();
                }
                return "成功添加[" + addIndexSize + "]条索引";
            } else if ("getRuntimeLog".equals(actionType)) {
                String content = request.getParameter("content");
                List list = new ArrayList();
                LuceneUtils luceneUtils = null;
                try {
                    String indexPath = DeployConstant.RUNTIME_LOG_LUCENE_INDEX_PATH;
                    File file = new File(indexPath);
                    // No index folder yet means nothing was indexed, so an empty JSON object is
                    // returned without opening a reader.
                    if (!file.exists()) {
                        return JSONUtil.toJson(new HashMap());
                    }
                    luceneUtils = new LuceneUtils(indexPath);
                    luceneUtils.beginReader();
                    String[] wildcardIndexTitle = null;
                    String[] wildcardIndexInfo = null;
                    String[] indexSplitTitle = null;
                    String[] indexSplitInfo = null;
                    if (content != null && !"".equals(content.trim())) {
                        // A single word goes to a wildcard match on payloadStr. Text with spaces
                        // goes to the split search instead. Blank content leaves all four arrays
                        // null, so only the row cap limits the hits.
                        if (!content.trim().contains(" ")) {
                            wildcardIndexTitle = new String[]{"payloadStr"};
                            wildcardIndexInfo = new String[]{content.trim()};
                        } else {
                            indexSplitTitle = new String[]{"payloadStr"};
                            indexSplitInfo = new String[]{content.trim()};
                        }
                    }
                    // These stored fields are what each hit carries back, matching the keys
                    // written by fetchRuntimeLog.
                    String[] directInfoTitle = new String[]{"text", "date", "time", "fileName"};
                    list = luceneUtils.contentSearch(wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, directInfoTitle, 5000);
                    // Hits are capped at 5000 before sorting, so the sort orders only that slice.
                    Collections.sort(list, new LogManageComparator());
                    return JSONUtil.toJson(list);
                } catch (Exception e) {
                    // Only the exception's cause goes into the message, which reads "null" when
                    // the exception has no cause.
                    logger.error("获取日志异常![" + e.getCause() + "]");
                    return "获取日志异常![" + e.getCause() + "]";
                } finally {
                    if (luceneUtils != null) {
                        luceneUtils.closeReader();
                    }
                }
            }
        } catch (Exception e) {
            result.put("result", false);
            result.put("data", e.getMessage());
            logger.error(e.getMessage(), e);
        }
        return JSONUtil.toJson(result);
    }

    /**
     * Runs the first-page run-log search on LOG_LUCENE_INDEX_PATH and returns totalCount and list;
     * totalCount is the number of hits returned, at most 5000. Term filters depend on which ids
     * are set and on status. A serviceId without an interfaceId is ignored. Any error, including a
     * null interfaceId, serviceId or status, is logged and gives totalCount 0 with an empty list.
     * A missing index folder gives an empty map.
     */
    public Map getIndexData(String interfaceId, String serviceId, String dateLower, String dateUpper, String content, String status) throws IOException {
        Map map = new HashMap();
        List list = new ArrayList();
        LuceneUtils luceneUtils = null;
        try {
            String indexPath = DeployConstant.LOG_LUCENE_INDEX_PATH;
            File file = new File(indexPath);
            if (!file.exists()) {
                return new HashMap();
            } else {
                luceneUtils = new LuceneUtils(indexPath);
            }
            luceneUtils.beginReader();
            String[] wildcardIndexTitle = null;
            String[] wildcardIndexInfo = null;
            String[] indexSplitTitle = null;
            String[] indexSplitInfo = null;
            // Same split rule as the runtime-log search, applied to payload_content: "timeout"
            // becomes a wildcard match, "read timeout" a split search.
            if (content != null && !"".equals(content.trim())) {
                if (!content.trim().contains(" ")) {
                    wildcardIndexTitle = new String[]{"payload_content"};
                    wildcardIndexInfo = new String[]{content.trim()};
                } else {
                    indexSplitTitle = new String[]{"payload_content"};
                    indexSplitInfo = new String[]{content.trim()};
                }
            }
            // Stored fields returned with each hit, used by the client to list logs and to call
            // getAlltransformMsg with logid and source.
            String[] directInfoTitle = new String[]{"logid", "interfacename", "servicename", "starttimestamp", "starttimedate", "usetimestamp", "source", "status"};
            String datelower = dateLower;
            String dateupper = dateUpper;
            // Example: interfaceId "7", serviceId "", status "1" skips this branch and searches
            // terms interfaceid=7 and status=1 within the starttimestamp range.
            if (!interfaceId.equals("") && !serviceId.equals("")) {
                if (status.equals("-1")) {
                    String[] termIndexTitle = new String[]{"interfaceid", "serviceid"};
                    String[] termIndexInfo = new String[]{interfaceId, serviceId};
                    list = luceneUtils.mixSearch(termIndexTitle, termIndexInfo, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, 5000);
                } else {
                    String[] termIndexTitle = new String[]{"interfaceid", "serviceid", "status"};
                    String[] termIndexInfo = new String[]{interfaceId, serviceId, status};
                    list = luceneUtils.mixSearch(termIndexTitle, termIndexInfo, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, 5000);
                }
            } else if (!interfaceId.equals("") && serviceId.equals("")) {
                if (status.equals("-1")) {
                    String[] termIndexTitle = new String[]{"interfaceid"};
                    String[] termIndexInfo = new String[]{interfaceId};
                    list = luceneUtils.mixSearch(termIndexTitle, termIndexInfo, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, 5000);
                } else {
                    String[] termIndexTitle = new String[]{"interfaceid", "status"};
                    String[] termIndexInfo = new String[]{interfaceId, status};
                    list = luceneUtils.mixSearch(termIndexTitle, termIndexInfo, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, 5000);
                }
            } else {
                // No interface and status "-1" passes null term arrays, leaving only the text and
                // time-range conditions.
                if (status.equals("-1")) {
                    list = luceneUtils.mixSearch(null, null, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, 5000);
                } else {
                    String[] termIndexTitle = new String[]{"status"};
                    String[] termIndexInfo = new String[]{status};
                    list = luceneUtils.mixSearch(termIndexTitle, termIndexInfo, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, 5000);
                }
            }
            // The count is taken after the 5000 cap, so it never reports more than that.
            int count = list.size();
            map.put("totalCount", count);
            map.put("list", list);
            return map;
        } catch (Exception e) {
            map.put("totalCount", 0);
            map.put("list", list);
            logger.error(e.getMessage(), e);
            return map;
        } finally {
            if (luceneUtils != null) {
                luceneUtils.closeReader();
            }
        }
    }

    /**
     * Returns the next page of the same search as getIndexData, holding only a list key. It asks
     * Lucene for current + pageSize hits and drops the first current of them. Any error, including
     * a current beyond the hit count, is swallowed and returns a map with no list key.
     */
    public Map getMoreIndexData(String interfaceId, String serviceId, String dateLower, String dateUpper, String content, String status, int current, int pageSize) throws IOException {
        Map map = new HashMap();
        List list = new ArrayList();
        List pageList = new ArrayList();
        // Example: current 20 and pageSize 10 fetch at most 30 hits, and the slice from index 20
        // holds hits 21 to 30.
        Integer maxRecords = current + pageSize;
        LuceneUtils luceneUtils = null;
        try {
            String indexPath = DeployConstant.LOG_LUCENE_INDEX_PATH;
            // Unlike getIndexData there is no check that the index folder exists first. A failure
            // to open it ends in the catch and an empty map.
            luceneUtils = new LuceneUtils(indexPath);
            luceneUtils.beginReader();
            String[] wildcardIndexTitle = null;
            String[] wildcardIndexInfo = null;
            String[] indexSplitTitle = null;
            String[] indexSplitInfo = null;
            if (content != null && !"".equals(content.trim())) {
                if (!content.trim().contains(" ")) {
                    wildcardIndexTitle = new String[]{"payload_content"};
                    wildcardIndexInfo = new String[]{content.trim()};
                } else {
                    indexSplitTitle = new String[]{"payload_content"};
                    indexSplitInfo = new String[]{content.trim()};
                }
            }
            String[] directInfoTitle = new String[]{"logid", "interfacename", "servicename", "starttimestamp", "starttimedate", "usetimestamp", "source", "status"};
            String datelower = dateLower;
            String dateupper = dateUpper;
            if (!interfaceId.equals("") && !serviceId.equals("")) {
                if (status.equals("-1")) {
                    String[] termIndexTitle = new String[]{"interfaceid", "serviceid"};
                    String[] termIndexInfo = new String[]{interfaceId, serviceId};
                    list = luceneUtils.mixSearch(termIndexTitle, termIndexInfo, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, maxRecords);
                } else {
                    String[] termIndexTitle = new String[]{"interfaceid", "serviceid", "status"};
                    String[] termIndexInfo = new String[]{interfaceId, serviceId, status};
                    list = luceneUtils.mixSearch(termIndexTitle, termIndexInfo, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, maxRecords);
                }
            } else if (!interfaceId.equals("") && serviceId.equals("")) {
                if (status.equals("-1")) {
                    String[] termIndexTitle = new String[]{"interfaceid"};
                    String[] termIndexInfo = new String[]{interfaceId};
                    list = luceneUtils.mixSearch(termIndexTitle, termIndexInfo, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, maxRecords);
                } else {
                    String[] termIndexTitle = new String[]{"interfaceid", "status"};
                    String[] termIndexInfo = new String[]{interfaceId, status};
                    list = luceneUtils.mixSearch(termIndexTitle, termIndexInfo, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, maxRecords);
                }
            } else {
                if (status.equals("-1")) {
                    list = luceneUtils.mixSearch(null, null, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, maxRecords);
                } else {
                    String[] termIndexTitle = new String[]{"status"};
                    String[] termIndexInfo = new String[]{status};
                    list = luceneUtils.mixSearch(termIndexTitle, termIndexInfo, wildcardIndexTitle, wildcardIndexInfo, indexSplitTitle, indexSplitInfo, "starttimestamp", datelower, dateupper, directInfoTitle, maxRecords);
                }
            }
            // Both paths slice from current to the end of the fetched hits. The slice is a view of
            // list and is at most pageSize long.
            if (current == 0) {
                pageList = list.subList(current, list.size());
            } else {
                pageList = list.subList(current, list.size());
            }
            map.put("list", pageList);
            return map;
        } catch (Exception e) {
            return map;
        } finally {
            if (luceneUtils != null) {
                luceneUtils.closeReader();
            }
        }
    }

    /**
     * Source of the interface and service lists, the id-to-name lookups and the non-file transform
     * messages.
     */
    @Autowired
    private IDeployDataAccess deployDataAccess;

    /**
     * Turns the id/text maps of the combobox actions into their JSON response.
     */
    @Autowired
    private BusinessDataProcess businessDataProcess;
}
