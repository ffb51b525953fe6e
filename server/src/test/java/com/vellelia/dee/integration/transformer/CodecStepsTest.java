/*
 * Exercises the encoding, decoding, reading and checking steps through Steps.run, which takes a
 * step name, a payload, and pairs of property names and values, and returns the step's result.
 * Steps.map builds the maps used as payloads and as expected values. Each test does a round trip
 * or checks that bad input fails, which run reports as a RuntimeException. Files are written to
 * the per-test temporary folder. The last test uses Steps.message instead, to see the message
 * headers as well as the payload.
 */
package com.vellelia.dee.integration.transformer;

import static com.vellelia.dee.integration.transformer.Steps.map;
import static com.vellelia.dee.integration.transformer.Steps.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The steps that encode, decode, read and check text. */
@SuppressWarnings({ "unchecked", "rawtypes" })
class CodecStepsTest {

    // JUnit creates a new empty folder for each test and deletes it afterwards.
    @TempDir
    Path dir;

    @Test
    void jsonBothWays() throws Throwable {
        // With direction true the map becomes a JSON string; with direction false the bytes decode
        // back into a map, or into a list when toMap is false.
        String json = (String) run("JsonTransformer", map("a", 1), "direction", true, "toMap", true, "encoding", "UTF-8");
        assertEquals(map("a", 1), run("JsonTransformer", json.getBytes(StandardCharsets.UTF_8), "direction", false, "toMap", true,
                "encoding", "UTF-8"));
        assertEquals(Arrays.asList("x", "y"), run("JsonTransformer", "[\"x\",\"y\"]", "direction", false, "toMap", false,
                "encoding", "UTF-8"));
        // An Integer payload is neither text nor bytes, so decoding fails.
        assertThrows(RuntimeException.class, () -> run("JsonTransformer", 5, "direction", false, "toMap", true, "encoding", "UTF-8"));
    }

    @Test
    void xstreamBothWays() throws Throwable {
        // The non-ASCII value checks that the encoding setting holds through the XML round trip.
        HashMap<String, Object> data = new HashMap<>(map("name", "甲", "qty", 3));
        String xml = (String) run("XStreamTransformer", data, "xstream", true, "encoding", "UTF-8");
        assertTrue(xml.contains("甲"));
        assertEquals(data, run("XStreamTransformer", xml.getBytes(StandardCharsets.UTF_8), "xstream", false, "encoding", "UTF-8"));
    }

    @Test
    void stringStreamByteConvertsAndDropsTheUtf8Bom() throws Throwable {
        // EF BB BF is the UTF-8 byte order mark, and it must not show up in the resulting string.
        byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i' };
        assertEquals("hi", run("StringStreamByteTransformer", bom, "encoding", "UTF-8", "targetType", "string"));
        // targetType picks the output: a stream becomes a byte array, and a string becomes a
        // stream.
        assertArrayEquals("hi".getBytes(), (byte[]) run("StringStreamByteTransformer", new ByteArrayInputStream("hi".getBytes()),
                "encoding", "UTF-8", "targetType", "byte"));
        InputStream in = (InputStream) run("StringStreamByteTransformer", "hi", "encoding", "UTF-8", "targetType", "stream");
        assertEquals("hi", IOUtils.toString(in, StandardCharsets.UTF_8));
    }

    @Test
    void urlEncodeAndDecode() throws Throwable {
        // The space becomes "+", "&" becomes %26, and 中 becomes its three UTF-8 bytes, %E4%B8%AD.
        assertEquals("a+b%26%E4%B8%AD", run("URLEnDecoderTransformer", "a b&中", "encoding", "UTF-8", "encoder", true));
        assertEquals("a b&中", run("URLEnDecoderTransformer", "a+b%26%E4%B8%AD".getBytes(), "encoding", "UTF-8", "encoder", false));
    }

    @Test
    void compressThenDecompress() throws Throwable {
        byte[] packed = (byte[]) run("DataCompressOrDeCompressTransformer", "some text some text", "isCompress", true);
        assertEquals("some text some text", new String((byte[]) run("DataCompressOrDeCompressTransformer", packed, "isCompress", false)));
        // "x" is not compressed data, so decompressing it fails.
        assertThrows(RuntimeException.class, () -> run("DataCompressOrDeCompressTransformer", "x", "isCompress", false));
    }

    @Test
    void fileToStringReadsInTheCharset() throws Throwable {
        File file = dir.resolve("a.txt").toFile();
        // The file is written in GBK and read back with the same charset, so the text comes back
        // intact.
        Files.write(file.toPath(), "中文".getBytes("GBK"));
        assertEquals("中文", run("FileToStringTransformer", file, "charset", "GBK"));
        // A plain path string is not a File payload, and the step rejects it.
        assertThrows(RuntimeException.class, () -> run("FileToStringTransformer", "a.txt", "charset", "GBK"));
    }

    @Test
    void schemaValidatePassesOnlyValidXml() throws Throwable {
        // The schema requires an order element holding one no element of type int.
        Path xsd = Files.write(dir.resolve("o.xsd"), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='order'><xs:complexType><xs:sequence><xs:element name='no' type='xs:int'/>"
                + "</xs:sequence></xs:complexType></xs:element></xs:schema>").getBytes());
        String xml = "<order><no>7</no></order>";
        // A valid document passes through unchanged, returned as a string even though the input
        // was a stream.
        assertEquals(xml, run("SchemaValidateTransformer", new ByteArrayInputStream(xml.getBytes()), "schemaPath", xsd.toString()));
        // The value "x" is not an int, so validation fails.
        assertThrows(RuntimeException.class,
                () -> run("SchemaValidateTransformer", "<order><no>x</no></order>", "schemaPath", xsd.toString()));
    }

    @Test
    void smooksBindsXmlToABean() throws Throwable {
        // The config binds order/no as a string and decodes order/qty to an Integer, in a HashMap
        // bean with the id order.
        String config = "<smooks-resource-list xmlns='http://www.milyn.org/xsd/smooks-1.1.xsd'"
                + " xmlns:jb='http://www.milyn.org/xsd/smooks/javabean-1.4.xsd'>"
                + "<jb:bean beanId='order' class='java.util.HashMap' createOnElement='order'>"
                + "<jb:value property='no' data='order/no'/><jb:value property='qty' data='order/qty' decoder='Integer'/>"
                + "</jb:bean></smooks-resource-list>";
        assertEquals(map("no", "A1", "qty", 3), run("SmooksWithXmlSample", "<order><no>A1</no><qty>3</qty></order>".getBytes(),
                "configData", config, "javaResultBeanId", "order"));
    }

    @Test
    void freemarkerTemplateRendersAListAndEachMapEntry() throws Throwable {
        // The template is URL-encoded before it is passed, so the step must decode it before
        // rendering.
        String template = URLEncoder.encode("<#list freeMarkerData as r><r>${r.name}</r></#list>", "UTF-8");
        List rows = Arrays.asList(map("name", "a"), map("name", "b"));
        // A list payload is rendered once as freeMarkerData and comes back as a single string.
        assertEquals("<r>a</r><r>b</r>", run("CollectionToXmlWithFreemarkerTemplateTransformer", rows, "freeMarkerTemplate",
                template, "encoding", "UTF-8"));
        // A map payload is rendered once per entry, giving a list of maps with the entry key under
        // KEY and the output as a stream under xml.
        List<Map> files = (List) run("CollectionToXmlWithFreemarkerTemplateTransformer", map("k1", rows), "freeMarkerTemplate",
                template, "encoding", "UTF-8");
        assertEquals("k1", files.get(0).get("KEY"));
        assertEquals("<r>a</r><r>b</r>", IOUtils.toString((InputStream) files.get(0).get("xml"), StandardCharsets.UTF_8));
    }

    @Test
    void checkFieldEmptyRejectsARecordWithoutARequiredField() throws Throwable {
        // tableNames lists the tables; each table name maps to its required fields, and the whole
        // config travels as XStream XML.
        HashMap<String, Object> config = new HashMap<>();
        config.put("tableNames", new String[] { "head", "lines" });
        config.put("head", new ArrayList<>(Arrays.asList(map("fieldKey", "code", "fieldType", "string", "caption", "编码"))));
        config.put("lines", new ArrayList<>(Arrays.asList(map("fieldKey", "material", "fieldType", "itemid", "caption", "物料"))));
        String xml = ObjectEncodingHelper.toXStream(config);
        List good = Arrays.asList(map("code", "A", "lines", Arrays.asList(map("material", 5))));
        // A record with every required field filled is returned as the same list object.
        assertSame(good, run("CheckFieldEmptyForYigo2Transformer", good, "notAllowblankFiledsXml", xml));
        // A blank code and a null material both fail, and material_code supplies the M9 value
        // named in the message.
        List bad = Arrays.asList(map("code", "", "lines", Arrays.asList(map("material", null, "material_code", "M9"))));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> run("CheckFieldEmptyForYigo2Transformer", bad, "notAllowblankFiledsXml", xml));
        // The single message reports both failures: the caption and key of code, then the
        // dictionary lookup for M9.
        assertEquals("字段名为编码[code]不能为空,根据字段[material_code]的值[M9]未找到对应的字典", e.getMessage());
    }

    @Test
    void serviceCheckAnswersAndSkipsTheLog() throws Throwable {
        // Steps.message returns the whole message, so both the fixed reply payload and the
        // dee_skip_log property can be checked.
        MessageProxy message = Steps.message("NoPollingTypeServiceStatusCheckTransformer", "ping");
        assertEquals("vellelia_dee_serviceCheck_test_return", message.getPayload());
        assertEquals(true, message.getInboundProperty("dee_skip_log"));
    }
}
