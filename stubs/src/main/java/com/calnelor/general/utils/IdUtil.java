// Stand-in for the maker's general-utils IdUtil: UUID strings and unique snowflake-style long ids.
package com.calnelor.general.utils;

import java.security.SecureRandom;
import java.util.UUID;

public final class IdUtil {

    /** 2020-01-01T00:00:00Z, the start of the id clock. */
    private static final long EPOCH = 1577836800000L;
    private static final int WORKER_BITS = 10;
    private static final int SEQUENCE_BITS = 12;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;
    private static final long WORKER_ID = new SecureRandom().nextInt(1 << WORKER_BITS);

    private static long lastMillis = -1L;
    private static long sequence = 0L;

    /**
     * A random UUID without dashes (32 hex characters).
     */
    public static String fastSimpleUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A random UUID in its usual dashed form.
     */
    public static String randomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * A positive id unique within this process and increasing over time:
     * 41 bits of milliseconds, 10 bits of worker, 12 bits of sequence.
     */
    public static synchronized long nextId() {
        long now = System.currentTimeMillis();
        if (now < lastMillis) {
            // the clock went back: keep counting on the last millisecond
            now = lastMillis;
        }
        if (now == lastMillis) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                now = lastMillis + 1;
                while (System.currentTimeMillis() < now) {
                    Thread.onSpinWait();
                }
            }
        } else {
            sequence = 0L;
        }
        lastMillis = now;
        return ((now - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (WORKER_ID << SEQUENCE_BITS) | sequence;
    }

    private IdUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
