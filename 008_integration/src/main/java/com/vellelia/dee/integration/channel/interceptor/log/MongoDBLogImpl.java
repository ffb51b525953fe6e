/*
 * Stores and queries integration processing logs in MongoDB. writeLog turns one processing run,
 * given as a list of step maps, into one summary document in the status collection and one
 * document per step in the detail collection, linked by a shared generated id. readLog and
 * deleteLog filter the status collection, and deleteLog removes the matching detail documents by
 * id before it removes the status documents. readDetailLog fetches the steps for one id and
 * decodes their byte payloads back to text. Writing uses the injected client factory, while
 * reading and deleting use a client cached per connection string.
 */
package com.vellelia.dee.integration.channel.interceptor.log;

import com.vellelia.dee.integration.channel.interceptor.log.clientfactory.MongoClientFactory;
import com.vellelia.dee.integration.transformer.util.PropertiesObjectUtils;
import com.vellelia.dee.web.util.StringUtils;
import com.vellelia.dee.web.util.format.JavaFormatJson;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.DeleteResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Binary;

@SuppressWarnings("rawtypes")
public class MongoDBLogImpl implements NodeLog {
    /**
     * Supplies the client used by writeLog; it is set through the setter and must be set before
     * any write.
     */
    private MongoClientFactory mongoClientFactory;

    private Log logger = LogFactory.getLog(MongoDBLogImpl.class);

    /**
     * Produces the id shared by a run's status document and all of its detail documents.
     */
    private UUIDHexGenerator uuidGenerator = new UUIDHexGenerator();

    /**
     * 日志写入: 生成一个uuid, 写入一条状态日志和0..n条明细日志
     */
    @Override
    public void writeLog(List<Map<String, Object>> logObject) {
        // Any failure, including a parse error, a missing trace id property or a database error,
        // is logged and swallowed, so the caller never sees it; the status document may already be
        // stored when the detail insert fails.
        try {
            String id = this.uuidGenerator.generate().toString();

            // The first entry supplies the run's names, ids and start time; an empty list fails
            // here, and the failure is only logged.
            Map<String, Object> startM = logObject.get(0);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            // Both timestamps are epoch milliseconds taken from the first and last entries, so
            // entries are expected in processing order; a start of 1000 and an end of 1250 give a
            // usetimestamp of 250.
            long STARTTIMESTAMP = sdf.parse((String) startM.get("Process_DateTime")).getTime();
            long endTimeStamp = sdf.parse((String) logObject.get(logObject.size() - 1).get("Process_DateTime"))
                    .getTime();

            Map<String, Object> m = new HashMap<>();
            m.put("id", id); // ID
            m.put("starttimestamp", STARTTIMESTAMP); // 开始时间
            m.put("endtimestamp", endTimeStamp);// 结束时间

            // Stored as a long so that readLog's usetimestamp range filter compares numbers.
            m.put("usetimestamp", endTimeStamp - STARTTIMESTAMP); // 用时

            m.put("interfaceName", startM.get("interfaceName"));
            m.put("serviceName", startM.get("serviceName"));
            // 1 unless the first entry carries interfaceStatus, in which case it is 0.
            m.put("status", isNormal(logObject)); // 是否有错.1正常,0异常
            m.put("interfaceId", logObject.get(0).get("interfaceId")); // 接口ID
            m.put("serviceId", logObject.get(0).get("serviceId")); // 服务ID
            // Throws if the property is absent, which aborts the whole write.
            m.put("traceid", PropertiesObjectUtils.getCurrentPropertiesObject()
                    .getPropertie("bokedee_log_trace_id").toString());

            // Merges the key fields from all entries, and a later entry's value overrides an
            // earlier one.
            Map map = handleExtendsKey(logObject);

            // Missing keys are stored as empty strings, so every status document has key0 to key4
            // for readLog's regex filters to match.
            m.put("key0", map.get("key0") == null ? "" : map.get("key0")); // 自定义
            m.put("key1", map.get("key1") == null ? "" : map.get("key1")); // 自定义
            m.put("key2", map.get("key2") == null ? "" : map.get("key2")); // 自定义
            m.put("key3", map.get("key3") == null ? "" : map.get("key3")); // 自定义
            m.put("key4", map.get("key4") == null ? "" : map.get("key4")); // 自定义

            Document statuslog = new Document(m);
            // The write path goes through the factory, not through the cached client that the read
            // and delete paths use.
            MongoClient mc = mongoClientFactory.getMc();

            MongoDatabase boke_dee_log = mc.getDatabase("Boke_Dee_Log");

            MongoCollection<Document> bokedee_interface_statuslog = boke_dee_log.getCollection("BOKEDEE_INTERFACE_STATUSLOG");
            bokedee_interface_statuslog.insertOne(statuslog);

            // Builds one detail document per entry, in list order, each carrying the run id.
            List detaillogs = new ArrayList<>();
            for (Map<String, Object> logEntry : logObject) {
                Map detaillog = new HashMap<>();
                detaillog.put("id", id);
                detaillog.put("transformer_name", logEntry.get("Transformer_Name"));
                // Stored as a Date, unlike the status timestamps, which are longs.
                detaillog.put("process_datetime", sdf.parse((String) logEntry.get("Process_DateTime")));
                detaillog.put("payload_type", logEntry.get("Payload_Type"));
                detaillog.put("isnormal", logEntry.get("isnormal"));
                // The payload and the inbound properties are stored as UTF-8 bytes, which
                // readDetailLog decodes again; a null payload becomes an empty byte array.
                detaillog.put("payload_content",
                        logEntry.get("Payload_Content") != null ? logEntry.get("Payload_Content").toString().getBytes("UTF-8") : "".getBytes());
                detaillog.put("inbound_property", JSONUtil.toJson(logEntry.get("Inbound_Property")).getBytes("UTF-8"));

                detaillogs.add(new Document(detaillog));
            }

            MongoCollection<Document> bokedee_interface_detlog = boke_dee_log.getCollection("BOKEDEE_INTERFACE_DETLOG");
            bokedee_interface_detlog.insertMany(detaillogs);
        } catch (Throwable e) {
            logger.error("Log writer to MongoDB Error!", e);
        }
    }

    /**
     * Works in two modes. With addTime, it returns every status document whose end time is later
     * than that millisecond value. Without it, it runs a filtered, sorted and paged aggregation.
     * In both modes the timestamps in the returned documents are rewritten as formatted strings
     * under "list".
     */
    @Override
    public Map readLog(Map<String, Object> paramObject) {
        Map m = new HashMap();
        List<Document> aggregateList=new ArrayList<>();
        
        String url = (String) paramObject.get("connectParams");
        if (url == null) {
            throw new RuntimeException("未设置connectParams");
        }

        // Reuses the cached client, or replaces it when connectParams differs from the last call.
        MongoClient mongoClient = getMongoClient(url);

        MongoDatabase db = mongoClient.getDatabase("Boke_Dee_Log");
        MongoCollection<Document> statusLog = db.getCollection("BOKEDEE_INTERFACE_STATUSLOG");

        if (paramObject.get("addTime") != null) {
            List log = new ArrayList();
            Long addTime = (Long) paramObject.get("addTime");

            Document d = new Document();
            d.put("endtimestamp", new Document("$gt", addTime));

            FindIterable<Document> documents = statusLog.find(d);

            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            for (Document document : documents) {
                Date s = new Date();
                Date e = new Date();

                // Documents written by writeLog hold long millisecond values, which are formatted
                // back into the same pattern that writeLog parsed.
                s.setTime((long) document.get("starttimestamp"));
                e.setTime((long) document.get("endtimestamp"));

                document.put("starttimestamp", f.format(s));
                document.put("endtimestamp", f.format(e));
                log.add(document);
            }

            m.put("list", log);
        } else {
            List documents = new ArrayList<>();
            String interfaceName = (String) paramObject.get("interfaceName");
            String serviceName = (String) paramObject.get("serviceName");
            // start, end, pageNo, pageSize, status and orderByStartTime are unboxed, so each must
            // be present; a status of -1 means any status.
            long start = (long) paramObject.get("start");
            long end = (long) paramObject.get("end");
            int pageNo = (int) paramObject.get("pageNo");
            int pageSize = (int) paramObject.get("pageSize");
            int status = (int) paramObject.get("status");
            // Both bounds are cast to long further down, so both are required in this mode.
            Integer useTimeStampMin = (Integer) paramObject.get("useTimeStampMin");
            Integer useTimeStampMax = (Integer) paramObject.get("useTimeStampMax");
            int orderByStartTime = (int) paramObject.get("orderByStartTime");
            String key0 = (String) paramObject.get("key0");
            String key1 = (String) paramObject.get("key1");
            String key2 = (String) paramObject.get("key2");
            String key3 = (String) paramObject.get("key3");
            String key4 = (String) paramObject.get("key4");

            Document d = new Document();
            if (!StringUtils.isEmpty(interfaceName)) {
                d.put("interfaceName", interfaceName);
            }
            if (!StringUtils.isEmpty(serviceName)) {
                d.put("serviceName", serviceName);
            }
            if (status != -1) {
                d.put("status", status);
            }

            // A run matches only when it lies entirely inside the range from start to end.
            d.put("starttimestamp", new Document("$gte", start));
            d.put("endtimestamp", new Document("$lte", end));

            d.put("usetimestamp", new Document("$gte", (long) useTimeStampMin).append("$lte", (long) useTimeStampMax));



            // 分页和排序相关
            Document match = new Document("$match", d);

            // pageNo is 1-based: pageNo 3 with pageSize 20 skips 40 rows and returns rows 41 to 60
            // of the sorted result.
            Document skip = new Document("$skip", (pageNo - 1) * pageSize);
            Document limit = new Document("$limit", pageSize);

            aggregateList.add(match);

            // An orderByStartTime of 1 sorts oldest first, and any other value sorts newest first.
            Document sort = new Document("$sort", new Document("starttimestamp", (orderByStartTime == 1) ? 1 : -1));
            // Drops MongoDB's _id so that the documents carry only the fields writeLog wrote.
            aggregateList.add(new Document("$project", new Document("_id", 0)));

            // Sorting comes before skip and limit, so each page is a slice of the ordered result.
            aggregateList.add(sort);
            aggregateList.add(skip);
            aggregateList.add(limit);

            // 关键字模糊匹配(加入到已放入$match的条件d中)
            if (key0 != null) {
                // Pattern.quote makes the key a literal, case-insensitive substring, so "ab.c"
                // matches the text "ab.c" but not "abxc".
                Pattern pattern = Pattern.compile("^.*" + Pattern.quote(key0) + ".*$", Pattern.CASE_INSENSITIVE);
                d.put("key0", new Document("$regex", pattern));
            }

            if (key1 != null) {
                Pattern pattern = Pattern.compile("^.*" + Pattern.quote(key1) + ".*$", Pattern.CASE_INSENSITIVE);
                d.put("key1", new Document("$regex", pattern));
            }

            if (key2 != null) {
                Pattern pattern = Pattern.compile("^.*" + Pattern.quote(key2) + ".*$", Pattern.CASE_INSENSITIVE);
                d.put("key2", new Document("$regex", pattern));
            }

            if (key3 != null) {
                Pattern pattern = Pattern.compile("^.*" + Pattern.quote(key3) + ".*$", Pattern.CASE_INSENSITIVE);
                d.put("key3", new Document("$regex", pattern));
            }

            if (key4 != null) {
                Pattern pattern = Pattern.compile("^.*" + Pattern.quote(key4) + ".*$", Pattern.CASE_INSENSITIVE);
                d.put("key4", new Document("$regex", pattern));
            }

            AggregateIterable<Document> aggregate = statusLog.aggregate(aggregateList);

            // Row numbers restart at 1 on every page and are stored as doubles, so the first row
            // of page 2 also gets rn 1.
            double count = 1;

            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            for (Document document : aggregate) {

                document.put("rn", count);
                document.put("rownum", count);

                // interfaceName must be present or toString throws, while serviceName may be null;
                // both are handed back under lower-case field names.
                String iname = document.get("interfaceName").toString();
                Object serviceNameValue = document.get("serviceName");
                String snname = serviceNameValue == null ? null : serviceNameValue.toString();

                document.remove("serviceName");
                document.remove("interfaceName");

                document.put("servicename", snname);
                document.put("interfacename", iname);

                Date s = new Date();
                Date e = new Date();

                s.setTime((long) document.get("starttimestamp"));
                e.setTime((long) document.get("endtimestamp"));

                document.put("starttimestamp", f.format(s));
                document.put("endtimestamp", f.format(e));

                documents.add(document);
                count++;
            }

            m.put("list", documents);
            // No count query is run, so totalCount is reported as 0.
            m.put("totalCount", 0);
        }
        return m;
    }

    /**
     * Returns the detail documents for one run id. Their byte fields are decoded to UTF-8 text,
     * the session, outbound and invocation properties are fixed "{}" placeholders, and map, list
     * or array payloads are reformatted as JSON.
     */
    @Override
    public List readDetailLog(Map<String, Object> paramObject) throws Exception {
        List list = new ArrayList();
        String id = (String) paramObject.get("id");
        String url = (String) paramObject.get("connectParams");
        if (url == null) {
            throw new RuntimeException("未设置connectParams");
        }

        MongoClient mongoClient = getMongoClient(url);

        MongoDatabase db = mongoClient.getDatabase("Boke_Dee_Log");
        MongoCollection<Document> detailsLog = db.getCollection("BOKEDEE_INTERFACE_DETLOG");

        Bson filter = Filters.eq("id", id);

        FindIterable<Document> documents = detailsLog.find(filter).projection(new Document("_id", 0));
        for (Document document : documents) {
            // The document is added before it is edited; the edits still show because the list
            // holds the same object.
            list.add(document);

            document.put("inbound_property", new String(((Binary) document.get("inbound_property")).getData(), "UTF-8"));

            document.put("session_property", "{}");
            document.put("outbound_property", "{}");
            document.put("invocation_property", "{}");

            String payload_content = new String(((Binary) document.get("payload_content")).getData(), "UTF-8");
            String Payload_Type = (String) document.get("payload_type");
            // payload_type holds a class name, and the literal "null" blanks the content. Any
            // other name is loaded with Class.forName, so an unknown class throws
            // ClassNotFoundException out of this method; payloads of other types keep their raw
            // text.
            if ("null".equals(Payload_Type)) {
                payload_content = "";
            } else if (Map.class.isAssignableFrom(Class.forName((String) Payload_Type))) {
                payload_content = JavaFormatJson.formatJson(payload_content);
            } else if (List.class.isAssignableFrom(Class.forName((String) Payload_Type))) {
                payload_content = JavaFormatJson.formatJson(payload_content);
            } else if (Object[].class.isAssignableFrom(Class.forName((String) Payload_Type))) {
                payload_content = JavaFormatJson.formatJson(payload_content);
            }

            document.put("payload_content", payload_content);
        }

        return list;
    }

    /**
     * Builds the same kind of filter as readLog, covering names, status, the time window and an
     * optional duration range, but no key filters. It collects the matching run ids and deletes
     * their details first, then deletes the status documents that match the same filter, and
     * returns how many status documents were deleted.
     */
    @Override
    public long deleteLog(Map<String, Object> paramObject) {
        long totalCount = 0;
        long start = (long) paramObject.get("start");
        long end = (long) paramObject.get("end");

        Document d = new Document();

        if (paramObject.get("interfaceName") != null) {
            d.put("interfaceName", paramObject.get("interfaceName"));
        }

        if (paramObject.get("serviceName") != null) {
            d.put("serviceName", paramObject.get("serviceName"));
        }

        if (paramObject.get("status") != null) {
            // A status of -1 means any status, so no status condition is added.
            if ((int) paramObject.get("status") != -1) {
                d.put("status", paramObject.get("status"));
            }
        }

        d.put("starttimestamp", new Document("$gte", start));
        d.put("endtimestamp", new Document("$lte", end));

        if (paramObject.get("useTimeStampMin") != null && paramObject.get("useTimeStampMax") != null) {
            d.put("usetimestamp", new Document("$gte", paramObject.get("useTimeStampMin")).append("$lte", paramObject.get("useTimeStampMax")));
        }

        Document match = new Document("$match", d);

        List<Document> aggregateList = new ArrayList<>();
        aggregateList.add(match);

        String url = (String) paramObject.get("connectParams");
        MongoClient mongoClient = getMongoClient(url);

        MongoDatabase db = mongoClient.getDatabase("Boke_Dee_Log");
        MongoCollection<Document> statusLog = db.getCollection("BOKEDEE_INTERFACE_STATUSLOG");
        AggregateIterable<Document> aggregate = statusLog.aggregate(aggregateList);

        MongoCollection<Document> detailsLog = db.getCollection("BOKEDEE_INTERFACE_DETLOG");

        List list = new ArrayList();
        for (Document document : aggregate) {
            list.add(document.get("id"));
        }

        // When nothing matches, nothing is deleted and 0 is returned.
        if (list.size() != 0) {
            // Details are deleted first; if the status deletion then fails, the status documents
            // remain and a retry finds the same ids.
            Bson filter = Filters.in("id", list);
            detailsLog.deleteMany(filter);

            DeleteResult deleteResult = statusLog.deleteMany(d);
            totalCount = deleteResult.getDeletedCount();
        }

        return totalCount;
    }

    /**
     * Returns mongo shell commands that create the database and the two collections this class
     * reads and writes.
     */
    @Override
    public String getCommandLine() {
        String text = "use Boke_Dee_Log;\n" + "db.createCollection(\"BOKEDEE_INTERFACE_STATUSLOG\");\n"
                + "db.createCollection(\"BOKEDEE_INTERFACE_DETLOG\");";
        return text;
    }

    public MongoClientFactory getMongoClientFactory() {
        return mongoClientFactory;
    }

    public void setMongoClientFactory(MongoClientFactory mongoClientFactory) {
        this.mongoClientFactory = mongoClientFactory;
    }

    /**
     * Cache for getMongoClient, shared by every read and delete call on this instance.
     */
    private String url = null;
    private MongoClient client = null;

    /**
     * Creates a client on first use. A call with a different connection string closes the old
     * client and creates a new one, and a call with the same string returns the cached client.
     */
    private MongoClient getMongoClient(String url) {
        if (client == null) {
            client = MongoClients.create(url);
            this.url = url;
        } else {
            if (!this.url.equals(url)) {
                if (client != null) {
                    client.close();
                }
                client = MongoClients.create(url);
                this.url = url;
            }
        }
        return client;
    }

}
