// Stand-in for the maker's purchaser-common JsonUtils (Jackson; called members only).
package com.calnelor.purchaser.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * JSON read as the class; null for null or blank text.
     *
     * @throws IllegalArgumentException when the text is not JSON of that class
     */
    public static <T> T writeJsonToObject(String json, Class<T> clz) {
        if (null == json || json.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot read JSON as " + clz.getName(), e);
        }
    }

    private JsonUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
