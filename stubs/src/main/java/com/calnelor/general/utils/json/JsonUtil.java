// Stand-in for the maker's general-utils JsonUtil (Jackson; called members only).
package com.calnelor.general.utils.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.List;

public final class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, true);

    /**
     * The object as JSON; null for null.
     */
    public static String toJsonString(Object object) {
        if (null == object) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot write JSON of " + object.getClass().getName(), e);
        }
    }

    /**
     * JSON read as the class; null for null or blank text.
     */
    public static <T> T parseObject(String json, Class<T> clz) {
        if (null == json || json.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot read JSON as " + clz.getName(), e);
        }
    }

    /**
     * A JSON array read as a list of the class; null for null or blank text.
     */
    public static <T> List<T> parseArray(String json, Class<T> clz) {
        if (null == json || json.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clz));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot read JSON array of " + clz.getName(), e);
        }
    }

    private JsonUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
