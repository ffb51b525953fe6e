/*
 * Stores and queries integration-flow execution logs in Elasticsearch, one summary document per
 * run plus one detail document per processing step. writeLog turns a list of step entries into a
 * status-log document in bokedee_interface_statuslog and a bulk batch of entries in
 * bokedee_interface_detlog, with both sides linked by a generated id. readLog, readDetailLog and
 * deleteLog build query bodies as nested maps, serialize them with JSONUtil, and reduce each
 * response to its hit sources via getSource. Writes use the client from the injected factory,
 * while reads and deletes share one cached client that getESClient rebuilds whenever the connect
 * URL changes.
 */
package com.vellelia.dee.integration.channel.interceptor.log;

import com.vellelia.dee.integration.channel.interceptor.log.clientfactory.EsClientFactory;
import com.vellelia.dee.integration.transformer.util.PropertiesObjectUtils;
import com.vellelia.dee.web.util.StringUtils;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public class EsLogImpl implements NodeLog {

    /**
     * Supplies the client used only by writeLog; it must be set before the first write, or the
     * null dereference is caught and logged as a write error.
     */
    private EsClientFactory esClientFactory;

    private Log logger = LogFactory.getLog(EsLogImpl.class);

    private UUIDHexGenerator uuidGenerator = new UUIDHexGenerator();

    /**
     * URL of the cached read/delete client; it is only assigned together with client, so it is
     * non-null whenever client is non-null.
     */
    private String url = null;

    private RestClient client = null;

    /**
     * Expects entries in processing order, because the first entry gives the start time, names and
     * ids, and the last gives the end time. With start 1000 ms and end 1250 ms after parsing,
     * usetimestamp is 250. An empty list makes get(0) throw, and every failure, including a null
     * trace property, is caught and only logged, so callers never see write errors.
     */
    @Override
    public void writeLog(List<Map<String, Object>> logObject) {
        RestClient restClient = null;
        try {
            // Every Process_DateTime value must match this pattern exactly, or parse throws and
            // nothing is written for the run.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // One id per run, written into the status document and into each detail line so
            // readDetailLog and deleteLog can find the matching details.
            String id = uuidGenerator.generate().toString();
            Map<String, Object> startM = (Map<String, Object>) logObject.get(0);
            long STARTTIMESTAMP = sdf.parse((String) startM.get("Process_DateTime")).getTime();
            long endTimeStamp = sdf.parse((String) logObject.get(logObject.size() - 1).get("Process_DateTime"))
                    .getTime();
            Map m = new HashMap();
            m.put("id", id);
            m.put("starttimestamp", STARTTIMESTAMP);
            m.put("endtimestamp", endTimeStamp);
            m.put("usetimestamp", endTimeStamp - STARTTIMESTAMP);
            m.put("interfaceName", startM.get("interfaceName"));
            m.put("serviceName", startM.get("serviceName"));
            // The status value comes from isNormal over the whole list, and readLog and deleteLog
            // filter it as 0 or 1.
            m.put("status", isNormal(logObject));
            m.put("interfaceId", logObject.get(0).get("interfaceId"));
            m.put("serviceId", logObject.get(0).get("serviceId"));
            m.put("traceid",
                    PropertiesObjectUtils.getCurrentPropertiesObject()
                            .getPropertie("bokedee_log_trace_id").toString());
            // handleExtendsKey supplies up to five search keys; missing ones are stored as empty
            // strings so the key fields are always present.
            Map map = handleExtendsKey(logObject);
            m.put("key0", map.get("key0") == null ? "" : map.get("key0"));
            m.put("key1", map.get("key1") == null ? "" : map.get("key1"));
            m.put("key2", map.get("key2") == null ? "" : map.get("key2"));
            m.put("key3", map.get("key3") == null ? "" : map.get("key3"));
            m.put("key4", map.get("key4") == null ? "" : map.get("key4"));

            // The status document is posted before the detail batch, so if the bulk request fails
            // the summary already exists with no details.
            restClient = esClientFactory.getRestClient();
            final Request statusLogRequest = new Request("POST", "/bokedee_interface_statuslog/_doc");
            statusLogRequest.setOptions(RequestOptions.DEFAULT);
            statusLogRequest.setJsonEntity(JSONUtil.toJson(m));
            restClient.performRequest(statusLogRequest);
            StringBuilder s = new StringBuilder("");
            // Bulk bodies are newline-delimited: an action line naming the target index, then the
            // document source. Each pair must end with a newline, including the last one.
            String index = "{\"index\":{\"_index\":\"bokedee_interface_detlog\"}}\n";
            for (Map<String, Object> logEntry : logObject) {
                Map detaillog = new HashMap();
                detaillog.put("id", id);
                detaillog.put("transformer_name", logEntry.get("Transformer_Name"));
                detaillog.put("process_datetime", sdf.parse((String) logEntry.get("Process_DateTime")));
                detaillog.put("payload_type", logEntry.get("Payload_Type"));
                detaillog.put("isnormal", logEntry.get("isnormal"));
                // Payload and inbound properties are stored as UTF-8 byte arrays; readDetailLog
                // expects them back as lists of integers and decodes them to strings.
                detaillog.put("payload_content", logEntry.get("Payload_Content") != null ? logEntry.get("Payload_Content")
                        .toString().getBytes("UTF-8") : "".getBytes());
                detaillog.put("inbound_property", JSONUtil.toJson(logEntry.get("Inbound_Property")).getBytes("UTF-8"));
                s.append(index).append(JSONUtil.toJson(detaillog)).append("\n");
            }
            final Request detailLogRequest = new Request("POST", "_bulk");
            detailLogRequest.setJsonEntity(s.toString());
            restClient.performRequest(detailLogRequest);
        } catch (Throwable e) {
            logger.error("Log writer to ES Error!", e);
        }
    }

    /**
     * Chooses between two modes. When addTime is present, it fetches up to 1000 status documents
     * whose endtimestamp is at or after addTime. Otherwise it runs a paged, filtered search. In
     * the paged mode, start, end, pageNo, pageSize, status and orderByStartTime are unboxed and
     * must be present. Any failure is logged and rethrown wrapped in a RuntimeException.
     */
    @Override
    public Map readLog(Map<String, Object> paramObject) {
        Map m = new HashMap();
        List<Map> list = new ArrayList();
        String url = (String) paramObject.get("connectParams");
        final Request request = new Request("POST", "/bokedee_interface_statuslog/_search");
        try {
            final RestClient client = getESClient(url);
            if (paramObject.get("addTime") != null) {
                Long addTime = (Long) paramObject.get("addTime");
                request.setJsonEntity("{\"query\":{\"range\":{\"endtimestamp\":{\"gte\":" + addTime
                        + "}}},\"size\":1000}");
                final Response response = client.performRequest(request);
                // Timestamps are stored as epoch milliseconds, and each hit's are replaced by
                // formatted strings for display.
                list = getSource(EntityUtils.toString(response.getEntity()));
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                for (int i = 0; i < list.size(); i++) {
                    Map map = (Map) list.get(i);
                    Date s = new Date();
                    Date e = new Date();
                    s.setTime((Long) map.get("starttimestamp"));
                    e.setTime((Long) map.get("endtimestamp"));
                    map.put("starttimestamp", f.format(s));
                    map.put("endtimestamp", f.format(e));
                }
                m.put("list", list);
            } else {
                final String interfaceName = (String) paramObject.get("interfaceName");
                final String serviceName = (String) paramObject.get("serviceName");
                final long start = (Long) paramObject.get("start");
                final long end = (Long) paramObject.get("end");
                final int pageNo = (Integer) paramObject.get("pageNo");
                final int pageSize = (Integer) paramObject.get("pageSize");
                final int status = (Integer) paramObject.get("status");
                final Integer useTimeStampMin = (Integer) paramObject.get("useTimeStampMin");
                final Integer useTimeStampMax = (Integer) paramObject.get("useTimeStampMax");
                final int orderByStartTime = (Integer) paramObject.get("orderByStartTime");
                Object key0 = paramObject.get("key0");
                Object key1 = paramObject.get("key1");
                Object key2 = paramObject.get("key2");
                Object key3 = paramObject.get("key3");
                Object key4 = paramObject.get("key4");

                List must = new ArrayList();
                // Empty or null names add no filter; each non-empty name becomes an exact term
                // match on its keyword field.
                if (!StringUtils.isEmpty(interfaceName)) {
                    Map t1 = new HashMap();
                    Map term1 = new HashMap();
                    term1.put("interfaceName", interfaceName);
                    t1.put("term", term1);
                    must.add(t1);
                }
                if (!StringUtils.isEmpty(serviceName)) {
                    Map t2 = new HashMap();
                    Map term2 = new HashMap();
                    term2.put("serviceName", serviceName);
                    t2.put("term", term2);
                    must.add(t2);
                }
                // A status of -1 means no status filter, 2 searches stored status 0, and any other
                // value searches stored status 1.
                if (status != -1) {
                    Map t3 = new HashMap();
                    Map term3 = new HashMap();
                    term3.put("status", status == 2 ? 0 : 1);
                    t3.put("term", term3);
                    must.add(t3);
                }
                // Each supplied key becomes a contains-style wildcard: a key0 value of abc matches
                // any stored key0 containing abc.
                if (key0 != null) {
                    final Map m0 = new HashMap();
                    final Map match0 = new HashMap();
                    match0.put("key0", "*" + key0 + "*");
                    m0.put("wildcard", match0);
                    must.add(m0);
                }
                if (key1 != null) {
                    final Map m1 = new HashMap();
                    final Map match1 = new HashMap();
                    match1.put("key1", "*" + key1 + "*");
                    m1.put("wildcard", match1);
                    must.add(m1);
                }
                if (key2 != null) {
                    final Map m2 = new HashMap();
                    final Map match2 = new HashMap();
                    match2.put("key2", "*" + key2 + "*");
                    m2.put("wildcard", match2);
                    must.add(m2);
                }
                if (key3 != null) {
                    final Map m3 = new HashMap();
                    final Map match3 = new HashMap();
                    match3.put("key3", "*" + key3 + "*");
                    m3.put("wildcard", match3);
                    must.add(m3);
                }
                if (key4 != null) {
                    final Map m4 = new HashMap();
                    final Map match4 = new HashMap();
                    match4.put("key4", "*" + key4 + "*");
                    m4.put("wildcard", match4);
                    must.add(m4);
                }

                //usetimestamp range "useTimeStampMin","useTimeStampMax"

                Map r1 = new HashMap();
                Map range1 = new HashMap();
                HashMap u = new HashMap();
                u.put("gte", useTimeStampMin);
                u.put("lte", useTimeStampMax);
                range1.put("usetimestamp", u);
                r1.put("range", range1);
                must.add(r1);

                Map r2 = new HashMap();
                Map range2 = new HashMap();
                HashMap s = new HashMap();
                s.put("gte", start);
                range2.put("starttimestamp", s);
                r2.put("range", range2);
                must.add(r2);
                Map r3 = new HashMap();
                Map range3 = new HashMap();
                HashMap e = new HashMap();
                s.put("lte", end);
                range3.put("starttimestamp", e);
                r3.put("range", range3);
                must.add(r3);

                // The filters are combined under bool/must, so a hit must satisfy every one of
                // them.
                Map bool = new HashMap();
                bool.put("must", must);
                Map query = new HashMap();
                query.put("bool", bool);
                Map sort = new HashMap();
                // An orderByStartTime of 1 sorts oldest first; any other value sorts newest first.
                sort.put("starttimestamp", (orderByStartTime == 1 ? "asc" : "desc"));
                Map a = new HashMap();
                a.put("query", query);
                a.put("sort", sort);
                // The page offset is zero-based: pageNo 3 with pageSize 20 gives from 40 and
                // returns hits 41 to 60.
                a.put("from", (pageNo - 1) * pageSize);
                a.put("size", pageSize);
                request.setJsonEntity(JSONUtil.toJson(a));
                final Response response = client.performRequest(request);
                list = getSource(EntityUtils.toString(response.getEntity()));
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                for (int i = 0; i < list.size(); i++) {
                    final Map map = (Map) list.get(i);
                    // This throws if a hit has no interfaceName, and the read fails.
                    final String iname = map.get("interfaceName").toString();
                    final Object sn = map.get("serviceName");
                    final String snname = sn == null ? null : sn.toString();
                    // The name fields are renamed to lower-case keys for the caller. rn and rownum
                    // are 1-based positions within the current page only.
                    map.remove("serviceName");
                    map.remove("interfaceName");
                    map.put("servicename", snname);
                    map.put("interfacename", iname);
                    map.put("rn", i + 1);
                    map.put("rownum", i + 1);
                    final Date st = new Date();
                    final Date ed = new Date();
                    // The casts need the timestamps to be decoded as Long; a hit missing either
                    // timestamp fails the whole read.
                    st.setTime((Long) map.get("starttimestamp"));
                    ed.setTime((Long) map.get("endtimestamp"));
                    map.put("starttimestamp", f.format(st));
                    map.put("endtimestamp", f.format(ed));
                }
                m.put("list", list);
                m.put("totalCount", 0);
            }
        } catch (Exception e2) {
            logger.error("Read EsLog Exception!", e2);
            throw new RuntimeException(e2);
        }
        return m;
    }

    /**
     * Returns up to 500 detail entries for one run id, with stored byte arrays turned back into
     * text. Errors are logged, not thrown, so the caller may get an empty list or one whose
     * entries were only partly converted.
     */
    @Override
    public List readDetailLog(Map<String, Object> paramObject) {
        final String id = (String) paramObject.get("id");
        String url = (String) paramObject.get("connectParams");
        List<Map> list = new ArrayList();
        try {
            final RestClient client = getESClient(url);
            final Request request = new Request("POST", "/bokedee_interface_detlog/_search");
            // build the query as a map so the id value is JSON-escaped
            Map term = new HashMap();
            term.put("id", id);
            Map termQuery = new HashMap();
            termQuery.put("term", term);
            Map body = new HashMap();
            body.put("from", 0);
            body.put("size", 500);
            body.put("query", termQuery);
            request.setJsonEntity(JSONUtil.toJson(body));
            final Response response = client.performRequest(request);
            list = getSource(EntityUtils.toString(response.getEntity()));
            for (Map m : list) {
                // Each stored array element must decode as an Integer holding one byte value; the
                // bytes are then decoded as UTF-8.
                List inbound_property = (List) m.get("inbound_property");
                byte[] b1 = new byte[inbound_property.size()];
                for (int i = 0; i < inbound_property.size(); i++) {
                    b1[i] = (byte) (((Integer) inbound_property.get(i)).intValue());
                }
                m.put("inbound_property", new String(b1, "UTF-8"));
                // Only inbound properties are stored, so the other property groups are returned as
                // empty JSON objects.
                m.put("session_property", "{}");
                m.put("outbound_property", "{}");
                m.put("invocation_property", "{}");
                List pc = (List) m.get("payload_content");
                byte[] b2 = new byte[pc.size()];
                for (int i = 0; i < pc.size(); i++) {
                    b2[i] = (byte) (((Integer) pc.get(i)).intValue());
                }
                String payload_content = new String(b2, "UTF-8");
                final String Payload_Type = (String) m.get("payload_type");
                // A stored type of the literal text null blanks the payload. Any other type name
                // is loaded with Class.forName, and an unknown class throws and ends the loop
                // through the catch.
                if ("null".equals(Payload_Type)) {
                    payload_content = "";
                } else {
                    // Payloads whose recorded type is a Map, a List or an object array are
                    // pretty-printed as JSON; other types are returned as decoded text.
                    if (Map.class.isAssignableFrom(Class.forName(Payload_Type))) {
                        payload_content = JavaFormatJson.formatJson(payload_content);
                    } else if (List.class.isAssignableFrom(Class.forName(Payload_Type))) {
                        payload_content = JavaFormatJson.formatJson(payload_content);
                    } else if (Object[].class.isAssignableFrom(Class.forName(Payload_Type))) {
                        payload_content = JavaFormatJson.formatJson(payload_content);
                    }
                }
                m.put("payload_content", payload_content);
            }
        } catch (Exception e) {
            logger.error("EsReadException", e);
        }
        return list;
    }

    /**
     * Removes the runs whose status documents match the filters, together with their detail
     * documents. It returns how many status documents were found, at most 10000 per call. Any
     * failure is logged and 0 is returned.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public long deleteLog(Map<String, Object> paramObject) {
        final long start = (Long) paramObject.get("start");
        final long end = (Long) paramObject.get("end");
        final String url = (String) paramObject.get("connectParams");
        long totalCount = 0;
        try {
            final RestClient client = getESClient(url);
            List must = new ArrayList();
            // Unlike readLog, only a null name is skipped here; an empty string still adds a term
            // filter.
            if (paramObject.get("interfaceName") != null) {
                Map t1 = new HashMap();
                Map term1 = new HashMap();
                term1.put("interfaceName", paramObject.get("interfaceName"));
                t1.put("term", term1);
                must.add(t1);
            }
            if (paramObject.get("serviceName") != null) {
                Map t2 = new HashMap();
                Map term2 = new HashMap();
                term2.put("serviceName", paramObject.get("serviceName"));
                t2.put("term", term2);
                must.add(t2);
            }
            Map r2 = new HashMap();
            Map range2 = new HashMap();
            HashMap s = new HashMap();
            s.put("gte", start);
            range2.put("starttimestamp", s);
            r2.put("range", range2);
            must.add(r2);
            Map r3 = new HashMap();
            Map range3 = new HashMap();
            HashMap e = new HashMap();
            s.put("lte", end);
            range3.put("starttimestamp", e);
            r3.put("range", range3);
            must.add(r3);
            // The duration filter is added only when both bounds are given.
            if (paramObject.get("useTimeStampMin") != null && paramObject.get("useTimeStampMax") != null) {
                Map r1 = new HashMap();
                Map range1 = new HashMap();
                HashMap u = new HashMap();
                u.put("gte", paramObject.get("useTimeStampMin"));
                u.put("lte", paramObject.get("useTimeStampMax"));
                range1.put("usetimestamp", u);
                r1.put("range", range1);
                must.add(r1);
            }

            // The status value must be boxed as an Integer for the int cast; it uses the same -1,
            // 2 and other mapping as readLog.
            if (paramObject.get("status") != null &&
                    (int) paramObject.get("status") != -1) {
                Map t3 = new HashMap();
                Map term3 = new HashMap();
                term3.put("status", ((int) paramObject.get("status")) == 2 ? 0 : 1);
                t3.put("term", term3);
                must.add(t3);
            }

            Map bool = new HashMap();
            bool.put("must", must);
            Map query = new HashMap();
            query.put("bool", bool);
            Map a = new HashMap();
            a.put("query", query);
            a.put("from", 0);
            a.put("size", 10000);
            // Only the id field is requested, since the ids are all the delete needs.
            a.put("_source", "id");
            Request request = new Request("POST", "/bokedee_interface_statuslog/_search");
            request.setJsonEntity(JSONUtil.toJson(a));
            final Response response = client.performRequest(request);
            final List<Map> list = getSource(EntityUtils.toString(response.getEntity()));
            if (!list.isEmpty()) {
                List<String> dList = new ArrayList();
                // Each id is quoted, and the list's toString renders them as ["a1", "b2"], which
                // forms the JSON array for the terms query.
                list.stream().forEach(row -> dList.add("\"" + row.get("id") + "\""));
                // Status documents are deleted first and detail documents second, both by the same
                // id set; if the second request fails, orphaned details remain.
                Request sRequest = new Request("POST", "/bokedee_interface_statuslog/_delete_by_query");
                sRequest.setJsonEntity("{\"query\": {\"terms\":{\"id\":" + dList + "}}}");
                client.performRequest(sRequest);
                Request dRequest = new Request("POST", "/bokedee_interface_detlog/_delete_by_query");
                dRequest.setJsonEntity("{\"query\": {\"terms\":{\"id\":" + dList + "}}}");
                client.performRequest(dRequest);
            }
            totalCount = list.size();
        } catch (Exception e) {
            logger.error("Delete EsLog Exception!", e);
        }
        return totalCount;
    }

    /**
     * Returns the index-creation commands that the reads and deletes rely on: keyword ids and
     * names for exact term matches, long timestamps for ranges, text search keys, and binary
     * detail payloads.
     */
    @Override
    public String getCommandLine() {
        return "PUT /bokedee_interface_statuslog\n{\n  \"mappings\": {\n    \"properties\": {\n      \"id\":{\n        \"type\": \"keyword\"\n      },\n      \"starttimestamp\":{\n        \"type\": \"long\"\n      },\n      \"endtimestamp\":{\n        \"type\": \"long\"\n      },\n\t  \"usetimestamp\":{\n        \"type\": \"integer\"\n      },\n\t  \"interfaceName\":{\n        \"type\": \"keyword\"\n      },\n\t  \"serviceName\":{\n        \"type\": \"keyword\"\n      },\n\t  \"status\":{\n        \"type\": \"integer\"\n      },\n\t  \"interfaceId\":{\n        \"type\": \"keyword\"\n      },\n\t  \"serviceID\":{\n        \"type\": \"keyword\"\n      },\n\t  \"traceid\":{\n        \"type\": \"keyword\"\n      },\n\t  \"key0\":{\n        \"type\": \"text\"\n      },\n\t  \"key1\":{\n        \"type\": \"text\"\n      },\n\t  \"key2\":{\n        \"type\": \"text\"\n      },\n\t  \"key3\":{\n        \"type\": \"text\"\n      },\n\t  \"key4\":{\n        \"type\": \"text\"\n      }\n    }\n  }\n}\n\nPUT /bokedee_interface_detlog\n{\n  \"mappings\": {\n    \"properties\": {\n      \"id\":{\n        \"type\": \"keyword\"\n      },\n      \"transformer_name\":{\n        \"type\": \"keyword\"\n      },\n      \"process_datetime\":{\n        \"type\": \"date\"\n      },\n\t  \"payload_type\":{\n        \"type\": \"keyword\"\n      },\n\t  \"isnormal\":{\n        \"type\": \"integer\"\n      },\n\t  \"payload_content\":{\n        \"type\": \"binary\"\n      },\n\t  \"inbound_property\":{\n        \"type\": \"binary\"\n      }\n    }\n  }\n}\n";
    }

    /**
     * Collects the _source object of every hit under hits.hits and returns an empty list when
     * there are none. A response without hits throws on the cast chain.
     */
    @SuppressWarnings({"unchecked"})
    private List getSource(String response) {

        List l = new ArrayList();
        List<Map> r = (List) ((Map) JSONUtil.fromJsonToMap(response).get("hits")).get("hits");
        if (r.size() != 0) {
            r.stream().forEach(hit -> l.add(hit.get("_source")));
        }
        return l;
    }

    public EsClientFactory getEsClientFactory() {
        return this.esClientFactory;
    }

    public void setEsClientFactory(EsClientFactory esClientFactory) {
        this.esClientFactory = esClientFactory;
    }

    /**
     * Reuses the cached client while calls keep passing the same URL. A different URL closes the
     * old client and builds a new one through the factory's static method, so alternating URLs
     * reconnect on every call.
     */
    @SuppressWarnings({"resource"})
    private RestClient getESClient(String url) throws Exception {
        if (client == null || !this.url.equals(url)) {
            if (client != null) {
                client.close();
            }
            client = EsClientFactory.createEsClient(url);
            this.url = url;
        }
        return client;
    }

}
