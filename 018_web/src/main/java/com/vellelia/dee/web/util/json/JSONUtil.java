package com.vellelia.dee.web.util.json;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * JSON conversion of the console and runtime data: maps, lists and beans to text and back.
 * Whole numbers read back as Integer (Long when large), byte arrays are written as arrays of
 * numbers (as EsLogImpl reads them back), and null or blank text reads as null.
 */
public class JSONUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .registerModule(new SimpleModule().addSerializer(byte[].class, new JsonSerializer<byte[]>() {
                @Override
                public void serialize(byte[] value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    gen.writeStartArray();
                    for (byte b : value) {
                        gen.writeNumber(b);
                    }
                    gen.writeEndArray();
                }
            }));

    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Map fromJsonToMap(String json) {
        return fromJson(json, Map.class);
    }
}
