package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.transport.NullPayload;

import com.vellelia.dee.mule.util.transformer.XStreamTransformer;
import com.vellelia.himalaya.util.ObjectEncodingHelper;
import com.vellelia.himalaya.util.io.DigesterHelper;

/** The exchange transformers of dee-mule-config.xml's second block, through their flows (templates in mule/templates). */
class ExchangeTransformersTest {

    public static class Order {
        private final String name;
        private final Integer amount;

        Order(String name, Integer amount) {
            this.name = name;
            this.amount = amount;
        }

        public String getName() {
            return name;
        }

        public Integer getAmount() {
            return amount;
        }
    }

    @Test
    void beansBecomeXmlWithFixedLengthNamesThatTheSchemaAccepts() throws Exception {
        Object xml = MuleHost.send("beans-xml", new ArrayList<Object>(Arrays.asList(new Order("Acme", 3), new Order("Globex Corp", 12)))).getPayload();
        assertEquals("<orders><order><name>Acme  </name><amount>3</amount></order>"
                + "<order><name>Globex</name><amount>12</amount></order></orders>", xml);
    }

    @Test
    void xmlThatBreaksTheSchemaFails() throws Exception {
        MuleMessage reply = MuleHost.send("beans-xml", new ArrayList<Object>(Arrays.asList(new Order("Acme", -1))));
        assertTrue(reply.getExceptionPayload().getMessage().contains("file is not valid"), reply.getExceptionPayload().getMessage());
    }

    @Test
    void eachMapEntryBecomesOneFileContentWithItsFolderAndDigest() throws Exception {
        Map<String, Object> in = new HashMap<String, Object>();
        in.put("north", Arrays.asList(MuleHost.map("item", "a")));
        in.put("south", Arrays.asList(MuleHost.map("item", "b"), MuleHost.map("item", "c")));
        List<Map<String, Object>> out = (List<Map<String, Object>>) MuleHost.send("bills-xml", in).getPayload();
        assertEquals(2, out.size());
        for (Map<String, Object> file : out) {
            String text = IOUtils.toString((InputStream) file.get("messageContent"), "UTF-8");
            assertEquals("north".equals(file.get("subDir")) ? "<bill><line>a</line></bill>" : "<bill><line>b</line><line>c</line></bill>", text);
            assertEquals(DigesterHelper.getDigester("md5", text, "UTF-8"), file.get("uniqueMD5"));
            assertTrue(file.get("date") instanceof Timestamp);
        }
    }

    @Test
    void storedXStreamBytesWithBomBecomeTheObject() throws Exception {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("k", 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
        bytes.write(ObjectEncodingHelper.toXStream(m).getBytes(StandardCharsets.UTF_8));
        assertEquals(m, MuleHost.send("xstream-bytes", bytes.toByteArray()).getPayload());
        assertTrue(MuleHost.send("xstream-bytes", "no xstream".getBytes(StandardCharsets.UTF_8)).getExceptionPayload() != null);
    }

    @Test
    void xstreamBytesWithoutAConfiguredEncodingBecomeTheObject() throws Exception {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("k", "值");
        XStreamTransformer xstream = new XStreamTransformer();
        xstream.setMuleContext(MuleHost.context());
        assertEquals(m, xstream.transform(new DefaultMuleMessage(ObjectEncodingHelper.toXStream(m).getBytes(StandardCharsets.UTF_8), MuleHost.context())));
    }

    @Test
    void contentColumnBecomesThePayloadAndTheOtherFieldsProperties() throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write("<bill/>".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("MESSAGECONTENT", content);
        row.put("sender", "S1");
        row.put("sent", Timestamp.valueOf("2020-01-02 03:04:05.006"));
        MuleMessage reply = MuleHost.send("blob", row);
        assertEquals("<bill/>", reply.getPayload());
        assertEquals("S1", reply.getInboundProperty("sender"));
        assertEquals("2020-01-02_03-04-05-006", reply.getInboundProperty("sent"));
    }

    @Test
    void propertyFromTheOnlyRecordBecomesThePayload() throws Exception {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("no", "A-1");
        assertEquals("A-1", MuleHost.send("message-properties", new ArrayList<Object>(Arrays.asList(row))).getPayload());
        MuleMessage reply = MuleHost.send("message-properties", new ArrayList<Object>(Arrays.asList(row, row)));
        assertTrue(reply.getExceptionPayload().getMessage().contains("size"), reply.getExceptionPayload().getMessage());
    }

    @Test
    void pollGoesOnOnlyAtAMatchingTime() throws Exception {
        Map<String, Object> poll = new HashMap<String, Object>();
        poll.put("timePattern", "^\\d{14}$");
        poll.put("sleepMs", 1);
        assertEquals(poll, MuleHost.send("timecheck", poll).getPayload());
        poll.put("timePattern", "^1999");
        assertEquals(NullPayload.getInstance(), MuleHost.send("timecheck", poll).getPayload());
    }

    @Test
    void pollWithoutASleepTimeIsCheckedAtTheCurrentTime() throws Exception {
        Map<String, Object> poll = new HashMap<String, Object>();
        poll.put("timePattern", "^\\d{14}$");
        assertEquals(poll, MuleHost.send("timecheck", poll).getPayload());
    }
}
