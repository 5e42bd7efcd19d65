// Stand-in for the maker's purchaser-common JsonUtils (Jackson; called members only).
package com.calnelor.purchaser.common.utils;

import com.calnelor.general.utils.json.JsonUtil;

public final class JsonUtils {

    /**
     * JSON read as the class; null for null or blank text.
     */
    public static <T> T writeJsonToObject(String json, Class<T> clz) {
        return JsonUtil.parseObject(json, clz);
    }

    private JsonUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
