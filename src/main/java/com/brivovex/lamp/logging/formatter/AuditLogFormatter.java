/*
 * Shares one statically configured Jackson ObjectMapper and wraps it in static helpers that parse
 * JSON text into a typed object, convert an object or map into another type through Jackson's
 * value conversion, and write an object as JSON text. The static initializer configures the mapper
 * before any helper can run, so every call uses the same settings. Each helper reads the shared
 * field at call time.
 */
package com.brivovex.lamp.logging.formatter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Map;

public class AuditLogFormatter {
    /*
     * Object Mapper
     */
    public static ObjectMapper mapper = new ObjectMapper();

    static {
        // Serialization drops null and empty values such as empty strings, collections and maps,
        // so those fields are absent from the JSON rather than written as null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        // Unknown JSON properties are ignored instead of failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.READ_ENUMS_USING_TO_STRING, true);
        // Whole numbers read into untyped targets become Long, so {"a":1} read as a Map yields a
        // Long 1 rather than an Integer.
        mapper.configure(DeserializationFeature.USE_LONG_FOR_INTS, true);
        mapper.registerModule(new JavaTimeModule());
    }

    /**
     * Json String -> Object
     */
    public static <T> T toObject(String content, Class<T> valueType) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(content, valueType);
    }

    /**
     * Object -> Object (Deep Clone)
     */
    public static <T> T toObject(Object content, Class<T> valueType) throws JsonParseException, JsonMappingException, IOException {
        return mapper.convertValue(content, valueType);
    }

    /**
     * Map -> Object (Deep Clone)
     */
    public static<T> T toObject(Map<String, Object> map, Class<T> valueType) {
        return mapper.convertValue(map, valueType);
    }

    /**
     * Object -> Json String
     */
    public static String toJsonString(Object object) throws JsonProcessingException {
        return mapper.writeValueAsString(object);
    }

}
