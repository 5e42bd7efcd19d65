// Stand-in for the maker's BOCP generated-code utilities (called members only).
package com.calnelor.ultraman.bocp.gen.util;

import java.time.LocalDateTime;
import java.time.ZoneId;

public final class BocpGenUtils {

    private BocpGenUtils() {
    }

    /**
     * Epoch milliseconds of a local date-time in the system zone.
     */
    public static long toTimestamp(LocalDateTime dateTime) {
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
