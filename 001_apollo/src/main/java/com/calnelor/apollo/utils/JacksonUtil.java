/*
 * Wraps one shared ObjectMapper in a singleton so every caller serialises with the same settings.
 * Checked Jackson failures surface as IllegalArgumentException carrying the parser's original
 * message, so callers need no try/catch.
 */
package com.calnelor.apollo.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The library's JSON mapper: null fields left out, unknown fields ignored.
 */
public final class JacksonUtil {

    private static final JacksonUtil INSTANCE = new JacksonUtil();

    /**
     * With FAIL_ON_EMPTY_BEANS off, an object with no readable properties is written as {} instead
     * of throwing.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JacksonUtil() {
    }

    public static JacksonUtil getInstance() {
        return INSTANCE;
    }

    public String toJson(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("JSON序列化失败: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * A JSON whose shape does not fit clazz also ends in the catch below, because Jackson's
     * mapping errors are subclasses of JsonProcessingException.
     */
    public <T> T fromJson(String json, Class<T> clazz) {
        try {
            return objectMapper.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("JSON反序列化失败: " + e.getOriginalMessage(), e);
        }
    }
}
