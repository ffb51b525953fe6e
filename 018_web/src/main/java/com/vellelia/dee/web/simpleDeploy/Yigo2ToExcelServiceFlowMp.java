/*
 * Turns a form-style field map into a deployment description for a service that reads bill rows
 * and writes them out as an Excel sheet. yigo2ToExcelServiceMp is the entry point. It fills the
 * interface settings and a service entry, then builds a select SQL and per-table dictionary
 * lookups from each table's "_store" field list. Next it saves a JDBC connector holding that SQL,
 * and passes everything to generateFlowMp, which assembles the ordered list of flow steps. The two
 * methods share dicTables, tableNamess and colNames through instance fields, so generateFlowMp
 * only sees data the entry method has just filled in.
 */
package com.vellelia.dee.web.simpleDeploy;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.mpFactory.AbstractMpFactory;
import com.vellelia.dee.web.simpleDeploy.mpFactory.SimpleMpFactory;
import com.vellelia.dee.web.util.ProcessCheck;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class Yigo2ToExcelServiceFlowMp
{
    public Yigo2ToExcelServiceFlowMp(BusinessDataProcess businessDataProcess, IDeployDataAccess deployDataAccess, ICoreDataAccess coreDataAccess)
    {
        this.businessDataProcess = businessDataProcess;
        this.coreDataAccess = coreDataAccess;
        this.deployDataAccess = deployDataAccess;
    }

    /**
     * Every logical table gets an entry here, including an empty inner map when none of its fields
     * has a dicTable.
     */
    private Map dicTables = new HashMap();// 存放的是字段和字段过滤条件的对应关系
                                          // 如:
                                          // {FBillID={FBillID=(select FBillType0 FBillID from T_BD_BillType where oid=#[map-payload:FBillID?])}}
    private String[] tableNamess = null;
    /**
     * Matches tableNamess index by index and comes from billDbTable. Index 0 becomes the "head"
     * alias in the SQL and index 1 the "detail" alias.
     */
    private String[] trueTableNamess = null;// 真实的表名 HRPbGlideRedHeadTable
    /**
     * Interface settings returned by getInterfaceMap; autoRun stays "false" unless the inbound
     * type is Jdbc.
     */
    private Map<String, String> interfaceMap = new HashMap<String, String>();
    /**
     * Each call to yigo2ToExcelServiceMp appends one service entry here.
     */
    private List<Map> serviceList = new ArrayList<Map>();

    private BusinessDataProcess businessDataProcess = null;
    private ICoreDataAccess coreDataAccess = null;
    private IDeployDataAccess deployDataAccess = null;

    /**
     * Pairs of database column name and header text in store order, across all tables. They are
     * serialized as JSON for the ListMapToXls step.
     */
    private List<Map<String, String>> colNames = new ArrayList<Map<String, String>>();

    // 按名称复用已有的JDBC connector,否则新建
    private boolean createJDBCConnector(Map fieldMap, String serviceName)
    {
        IIdentifierGenerator idGenerate = new UUIDHexGenerator();

        Map connectorMap = null;
        String dataSourceId = (String)fieldMap.get("dataSourceId");
        // A public Connector.json deploy whose text is serviceName plus "_yigo2ToExcel_jdbc" is
        // reused, so repeated deploys of one service update a single connector.
        List<Map> list = this.deployDataAccess.findAllPublicDeployList("Connector.json");
        String connectText = serviceName + "_yigo2ToExcel_jdbc";
        for (Map map : list)
        {
            if (connectText.equals(map.get("text")))
            {
                connectorMap = map;
                break;
            }
        }
        if (connectorMap == null)
        {
            connectorMap = new HashMap();
            connectorMap.put("text", connectText);
            connectorMap.put("description", "");
            connectorMap.put("bigType", "Connector.json");
            connectorMap.put("smallType", "Jdbc");
            connectorMap.put("transactionPerMessage", "false");
        }
        // The data source and the queries below are set on both reused and new connectors, and the
        // old query list is replaced.
        connectorMap.put("dataSourceRef", dataSourceId);
        List<Map> queries = new ArrayList<Map>();
        // 查询SQL存储
        Map selectQueryMap = new HashMap();
        // Each call generates fresh ids, so a reused connector gets new query ids every time.
        String selectQueryId = (String)idGenerate.generate();
        String selectSql = (String)fieldMap.get("selectSql");
        selectQueryMap.put("id", selectQueryId);
        selectQueryMap.put("key", "chaxundanju_" + serviceName);
        selectQueryMap.put("value", selectSql);

        queries.add(selectQueryMap);

        // 更新SQL存储
        String updateQuery = (String)fieldMap.get("updateSql");
        String updateQueryId = null;
        // Blank or whitespace-only update SQL adds no update query and leaves updateQueryId null.
        // generateFlowMp then skips the whole transactional update section.
        if (updateQuery != null && !updateQuery.trim().equals(""))
        {
            // Copies the select entry and then overwrites id, key and value, so any other entries
            // are shared with the select query.
            Map updateQueryMap = new HashMap(selectQueryMap);
            updateQueryId = (String)idGenerate.generate();
            updateQueryMap.put("id", updateQueryId);
            updateQueryMap.put("key", "gengxinbiaoziduan_" + serviceName);
            updateQueryMap.put("value", updateQuery);

            queries.add(updateQueryMap);
        }

        connectorMap.put("queries", JSONUtil.toJson(queries));

        Map result = this.deployDataAccess.saveOrUpdatePublicDeploy(connectorMap);
        // Only a non-empty save result writes connectorID, updateSqlID and selectSqlID back into
        // fieldMap. On failure those keys keep whatever they held before, and the caller ignores
        // the boolean.
        if (result != null && !result.isEmpty())
        {
            fieldMap.put("connectorID", result.get("id"));
            fieldMap.put("updateSqlID", updateQueryId);
            fieldMap.put("selectSqlID", selectQueryId);
            return true;
        }
        return false;
    }

    public Map yigo2ToExcelServiceMp(Map fieldMap, ICoreDataAccess coreDataAccess, String serviceName, String desc)
    {
        // Fixed interface defaults; responseTime is 600000.
        interfaceMap.put("text", serviceName);
        interfaceMap.put("startIndex", "");
        interfaceMap.put("autoRun", "false");
        interfaceMap.put("description", desc);
        interfaceMap.put("responseTime", "600000");
        
        Object recordMpLog = fieldMap.get("recordMpLog");
        // 服务流程参数
        Map<String, String> servicesMap = new HashMap<String, String>();
        servicesMap.put("text", serviceName);
        // A missing recordMpLog becomes an empty string, both here and when it is passed on to
        // each flow step.
        if (recordMpLog == null)
        {
            servicesMap.put("recordMpLog", "");
        }
        else
        {
            servicesMap.put("recordMpLog", (String)recordMpLog);
        }

        servicesMap.put("description", desc);
        servicesMap.put("id", "");
        servicesMap.put("parentId", "");
        servicesMap.put("fromYuDeploy", serviceName);
        servicesMap.put("enable", "true");
        servicesMap.put("fileImport", "false");
        serviceList.add(servicesMap);

        String dataSourceId = (String)fieldMap.get("dataSourceId");

        String inboundType = (String)fieldMap.get("inboundType");

        String tableType = (String)fieldMap.get("tableType");
        // autoRun is copied from fieldMap only for a Jdbc (polling) inbound; other inbound types
        // keep "false".
        if ("Jdbc".equalsIgnoreCase(inboundType) == true)
        {
            interfaceMap.put("autoRun", (String)fieldMap.get("autoRun"));
        }
        int pollingFrequency;
        String outboundType = (String)fieldMap.get("outboundType");
        String pollingFrequencyObj = (String)fieldMap.get("pollingFrequency");
        // Polling frequency defaults to 100 when missing or empty; a non-numeric value makes
        // Integer.valueOf throw. generateFlowMp multiplies it by 1000, so 100 becomes 100000.
        if (pollingFrequencyObj == null || "".equals(pollingFrequencyObj))
        {
            pollingFrequency = 100;
        }
        else
        {
            pollingFrequency = Integer.valueOf(String.valueOf(pollingFrequencyObj));
        }
        String path = (String)fieldMap.get("path");

        String vmpath = (String)fieldMap.get("vmpath");
        String tableNames = (String)fieldMap.get("billTable");

        String trueTableNames = (String)fieldMap.get("billDbTable");
        String sheetName = (String)fieldMap.get("sheetName");
        String sheetStartLine = (String)fieldMap.get("sheetStartLine");
        String sheetTitle = (String)fieldMap.get("sheetTitle");
        String excelType = (String)fieldMap.get("excelType");
        // billTable and billDbTable are split on commas and matched by position. The first name is
        // the head table.
        this.tableNamess = tableNames.split(",");
        this.trueTableNamess = trueTableNames.split(",");

        StringBuffer sb = new StringBuffer("select ");
        StringBuffer zhubiao = new StringBuffer();
        StringBuffer zibiao = new StringBuffer();
        if ((tableNamess != null) && (tableNamess.length > 0))
        {
            for (int i = 0; i < tableNamess.length; i++)
            {
                // Each logical table name T must have a list under the key T + "_store", and each
                // of its entries describes one column.
                List tableStore = (List)(fieldMap.get(tableNamess[i] + "_store"));
                Map<String, String> newDicTables = new HashMap<String, String>();
                for (int x = 0; x < tableStore.size(); x++)
                {
                    Map configMap = (Map)tableStore.get(x);
                    String dbColumnName = (String)configMap.get("dbColumnName");
                    String key = (String)configMap.get("key");
                    String dicTable = (String)configMap.get("dicTable");
                    String colName = (String)configMap.get("colName");
                    // A blank colName falls back to the caption, which then becomes the Excel
                    // header for that column.
                    if (colName.trim().length() == 0)
                    {
                        colName = (String)configMap.get("caption");
                    }
                    String selectSql = dicTable.trim();
                    // A dicTable that starts with SELECT (any case) and contains a space is taken
                    // as a ready lookup query. Any other non-empty value is treated as a table
                    // name, so key FDept with dicTable T_Dept becomes "select code FDept from
                    // T_Dept where oid=#[map-payload:FDept?]". An empty dicTable adds no lookup.
                    if (dicTable.length() != 0)
                    {
                        if (dicTable.toUpperCase().startsWith("SELECT") && dicTable.split(" ").length != 1)
                        {
                            newDicTables.put(key, dicTable);
                        }
                        else
                        {
                            selectSql = "select code " + key + " from " + dicTable + " where oid=#[map-payload:" + key + "?]";
                            newDicTables.put(key, selectSql);
                        }
                    }
                    // Every column of every table is recorded here, including tables past the
                    // second.
                    Map<String, String> mss = new HashMap<String, String>();
                    mss.put("key", dbColumnName);
                    mss.put("value", colName);
                    colNames.add(mss);

                    // Only the first two tables add columns to the select list, each aliased by
                    // its key. The head list keeps its trailing comma because the OID alias is
                    // appended next.
                    if (i == 0)
                    {
                        zhubiao.append("head." + dbColumnName + " " + key + ",");
                    }
                    else if (i == 1)
                    {
                        zibiao.append("detail." + dbColumnName + " " + key + ",");
                    }
                }
                dicTables.put(tableNamess[i], newDicTables);
            }
            // Both branches append the same OID alias for the id column; the table type only
            // changes the join condition's case below.
            if (tableType.equalsIgnoreCase("Bill"))
            {
                zhubiao.append(" head.OID id ");
            }
            else
            {
                zhubiao.append(" head.OID id ");
            }
            // Example: tables H,D on T_H,T_D with columns NO→billNo and QTY→qty give "select
            // head.NO billNo, head.OID id ,detail.QTY qty from T_H head left join T_D detail on
            // head.OID=detail.SOID ".
            if (tableNamess.length == 1)
            {
                sb.append(zhubiao);
                sb.append(" from ");
                sb.append(trueTableNamess[0] + " head ");
            }
            else if (tableNamess.length == 2)
            {
                sb.append(zhubiao);
                if (zibiao.length() > 0)
                {
                    sb.append(",");
                    sb.append(zibiao.substring(0, zibiao.length() - 1));
                }
                sb.append(" from ");
                sb.append(trueTableNamess[0] + " head left join " + trueTableNamess[1] + " detail on ");
                if (tableType.equalsIgnoreCase("Bill"))
                {
                    sb.append(" head.OID=detail.SOID ");
                }
                else
                {
                    sb.append(" head.oid=detail.soid ");
                }
            }
            // Conditions are appended as they are, with no separator, so they must supply their
            // own leading space and WHERE or AND.
            Object conditions = fieldMap.get("conditions");
            if (conditions != null && !conditions.equals(""))
            {
                sb.append(conditions);
            }
            fieldMap.put("selectSql", sb.toString());
        }

        // 创建io
        // 创建JDBC deploy,并更新fieldMap的connectorID及updateSqlID
        this.createJDBCConnector(fieldMap, serviceName);

        // These ids were written into fieldMap by createJDBCConnector just above and stay null if
        // it saved nothing.
        String connectorID = null;
        String updateSqlID = null;
        String selectSqlID = null;
        connectorID = (String)fieldMap.get("connectorID");
        updateSqlID = (String)fieldMap.get("updateSqlID");
        selectSqlID = (String)fieldMap.get("selectSqlID");

        // 生成服务流程
        Map mpMap = generateFlowMp(serviceName, inboundType, dataSourceId, sheetName, sheetStartLine, sheetTitle, excelType, path, sb.toString(),
                recordMpLog == null ? "" : recordMpLog.toString(), this.dicTables, connectorID, updateSqlID, selectSqlID, pollingFrequency, outboundType, vmpath);

        // The result maps serviceName to a map holding the "normal" step list.
        Map mpServiceMap = new HashMap();
        mpServiceMap.put(serviceName, mpMap);
        return mpServiceMap;

    }

    /**
     * 通过简单报文传输创建服务流程传输的配置
     */
    private Map generateFlowMp(String serviceName, String inboundType,
            String dataSourceId, String sheetName,String sheetStartLine,String sheetTitle,String excelType, 
            String path, String selectSql, String recordMpLog,
            Map<String, Map> dicTables, String connectorID, String updateSqlID,
            String selectSqlID, int pollingFrequency, String outboundType, String vmpath)
    {
        Map mpMap = new HashMap();

        // Every step map comes from this factory and is added to mps in execution order: inbound,
        // lookups, optional update, XLS conversion and optional file output.
        AbstractMpFactory smpf = new SimpleMpFactory(businessDataProcess, coreDataAccess);

        List mps = new ArrayList();
        Map map = null;

        // 判断是外部触发还是定时器启动
        if (inboundType != null && !inboundType.equals(""))
        {
            // 外部触发
            if ("VM".equalsIgnoreCase(inboundType))
            {
                // Before a VM inbound is built, its request channel is checked. A non-null message
                // from the check makes Assert.isNull throw IllegalArgumentException with that
                // message.
                String crs = ProcessCheck.CheckRmiRequestChannel("", "{\"request_channel\":\"" + vmpath + "\"}", this.deployDataAccess);
                Assert.isNull(crs, crs);
                map = smpf.createVMInbound(serviceName, "inbound", "VM", vmpath, recordMpLog);
                mps.add(map);
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                Map<String, String> selectSqlMap = new HashMap<String, String>();
                selectSqlMap.put("value", selectSql);
                list.add(selectSqlMap);
                // The VM path has no polling query, so the select SQL runs here as a simple SQL
                // transformer on the configured data source.
                map = smpf.createExecuteSQLSimple(serviceName, "transformer_au", "ExecuteSQLSimpleTransformer", JSONUtil.toJson(list), dataSourceId, "1",
                        "false", recordMpLog);
                mps.add(map);

            }
            // 定时器启动
            else if ("Jdbc".equalsIgnoreCase(inboundType) == true)
            {
                // The Jdbc inbound polls using the saved connector's select query, with the
                // interval in seconds multiplied by 1000.
                map = smpf.createJdbcInbound(serviceName, "inbound", "Jdbc", connectorID, selectSqlID, new Long(pollingFrequency * 1000),recordMpLog);
                mps.add(map);
            }
        }
        // 主表字段的字典查询
        // dicTables: map<表名, map<字段key, 查询SQL>>
        for (String str : dicTables.keySet())
        {
            // Only the head table's lookups are built in this loop, and the break stops it after
            // that single match. Each lookup passes the field key as the field to replace.
            if (!str.equals(tableNamess[0]))
            {
                continue;
            }
            Map<String, String> newMap = dicTables.get(str);
            for (String key : newMap.keySet())
            {
                map = smpf.createFieldValueLookUpMp(key + serviceName, "transformer_au", "FieldValueLookUpWithDsTransformer", str, newMap.get(key), dataSourceId,
                        key, recordMpLog);
                mps.add(map);
            }
            break;
        }
        if (tableNamess.length > 1)
        {
            for (int i = 1; i < tableNamess.length; i++)
            {
            	//表名若与第一个相同则跳过
                String name = tableNamess[i];
                // Detail tables with the same name as the head table are skipped, because their
                // lookups were already added above.
                if (name.equals(tableNamess[0]))
                {
                    continue;
                }
                //用于查询字段字典表
                Map<String, String> newMap = dicTables.get(name);
                if (!newMap.isEmpty())
                {
                	//遍历所有的字段
                    for (String key : newMap.keySet())
                    {
                        // Detail lookups pass the head table name and an empty replacement field.
                        // The step name includes the table index so that two tables sharing a key
                        // still get distinct names.
                        map = smpf.createFieldValueLookUpMp(key + serviceName + i, "transformer_au", "FieldValueLookUpWithDsTransformer", tableNamess[0], newMap.get(key),
                                dataSourceId, ""/* 不需要替代 */, recordMpLog);
                        mps.add(map);
                    }
                }
            }

        }

        // This section runs only when createJDBCConnector stored an update query.
        if (updateSqlID != null && !updateSqlID.equals(""))
        {
            // 保存当前内容进InboundProperty
            String sscriptContent = " message.setInboundProperty(\"bokedee_store_payload_content\", payload); \n"
                    + " return payload;";
            // The current payload is saved in an inbound property so that the script after the
            // JDBC update can restore it for the XLS step.
            map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", sscriptContent, "保存当前payload内容到InboundProperty中", "false");
            mps.add(map);

            // 开启事务
            map = smpf.createCommonMp(serviceName, "GGPZTransformer", "StartTxTransformer", recordMpLog);
            mps.add(map);

            // The update runs in the transaction started just before it, joining that transaction
            // if one is already active (BEGIN_OR_JOIN).
            map = smpf.createJDBCOutbound(serviceName, "outbound", "Jdbc", connectorID, updateSqlID, "BEGIN_OR_JOIN", "更新数据库表数据", recordMpLog);
            mps.add(map);

            // 获取之前保存的内容
            String scriptContent = " Object payloadObj = message.getInboundProperty(\"bokedee_store_payload_content\"); \n" + " return payloadObj ;";
            // Reads the payload saved before the update and returns it as the new payload.
            map = smpf.createGroovyScript(serviceName, "transformer_au", "GroovyScriptTransformer", scriptContent, "获取报文内容", "false");
            mps.add(map);
        }

        // Converts the rows to a sheet using sheetName, start line, title, Excel type and the
        // colNames headers gathered for all tables.
        map = smpf.createListMapToXls(serviceName, "transformer_au", "ListMapToXlsTransformer", sheetName, sheetStartLine,sheetTitle,excelType, JSONUtil.toJson(colNames),"false");
        mps.add(map);

        // A file is written only for the File outbound type; any other type ends the flow after
        // the XLS conversion.
        if (outboundType != null && !outboundType.equals("") && "File".equalsIgnoreCase(outboundType))
        {
            /**
             * 写入文件，文件名为 时间戳-id.
             */
            String outputPattern = "new java.text.SimpleDateFormat('yyyyMMddHHmmss').format(new java.util.Date())+'-'+headers.get('id')+";
            // The file name is a yyyyMMddHHmmss timestamp, a dash and the message's id header. The
            // extension is .xlsx for excelType "2007" and .xls for anything else.
            if (excelType.equals("2007"))
            {
                outputPattern = outputPattern + "'.xlsx'";
            }
            else
            {
                outputPattern = outputPattern + "'.xls'";
            }
            // Files go under a folder per service name and then per day stamp below path.
            map = smpf.createFileOutbound(serviceName, "outbound", "File", path, outputPattern,
                    "#[context:serviceName]/#[function:datestamp:yyyyMMdd]", "false");
            mps.add(map);
        }

        // The steps are returned under the key "normal", which yigo2ToExcelServiceMp wraps under
        // the service name.
        mpMap.put("normal", mps);
        return mpMap;
    }

    /**
     * Returns the field itself, filled by yigo2ToExcelServiceMp, so reads should follow that call.
     */
    public Map<String, String> getInterfaceMap()
    {
        return interfaceMap;
    }

    public void setInterfaceMap(Map<String, String> interfaceMap)
    {
        this.interfaceMap = interfaceMap;
    }

    /**
     * Holds one entry per yigo2ToExcelServiceMp call on this instance.
     */
    public List<Map> getServiceList()
    {
        return serviceList;
    }

}
