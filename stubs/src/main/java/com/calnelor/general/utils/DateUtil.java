// Stand-in for the maker's general-utils DateUtil: epoch millis to date types (called members only).
package com.calnelor.general.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public final class DateUtil {

    /**
     * Epoch milliseconds as a LocalDateTime in the system time zone.
     */
    public static LocalDateTime toLocalDateTime(long timestamp) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
    }

    /**
     * Epoch milliseconds as a Date.
     */
    public static Date toDate(long timestamp) {
        return new Date(timestamp);
    }

    private DateUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
