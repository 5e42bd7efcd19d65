// Stand-in for the maker's CommonResponse: the REST response body (code, message, result).
package com.calnelor.general.message.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommonResponse<T> {

    /** Code of a successful response ("1" as text). */
    public static final Integer OK = 1;

    /** Code of a failed response. */
    private static final Integer FAIL = -1;

    private Integer code;

    private String message;

    private T result;

    public static <T> CommonResponse<T> ok(String message) {
        return new CommonResponse<>(OK, message, null);
    }

    public static <T> CommonResponse<T> ok(String message, T result) {
        return new CommonResponse<>(OK, message, result);
    }

    public static <T> CommonResponse<T> failed(String message) {
        return new CommonResponse<>(FAIL, message, null);
    }
}
