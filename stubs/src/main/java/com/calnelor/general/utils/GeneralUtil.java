// Stand-in for the maker's general-utils GeneralUtil: lenient value conversions (called members only).
package com.calnelor.general.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public final class GeneralUtil {

    private static final BigDecimal INT_MIN = BigDecimal.valueOf(Integer.MIN_VALUE);
    private static final BigDecimal INT_MAX = BigDecimal.valueOf(Integer.MAX_VALUE);
    private static final BigDecimal LONG_MIN = BigDecimal.valueOf(Long.MIN_VALUE);
    private static final BigDecimal LONG_MAX = BigDecimal.valueOf(Long.MAX_VALUE);

    /**
     * The value as an Integer; null when it is null, not a number or out of the int range.
     */
    public static Integer asInteger(Object value) {
        BigDecimal number = asBigDecimal(value);
        if (null == number || number.compareTo(INT_MIN) < 0 || number.compareTo(INT_MAX) > 0) {
            return null;
        }
        return number.intValue();
    }

    /**
     * The value as a Long; null when it is null, not a number or out of the long range.
     */
    public static Long asLong(Object value) {
        BigDecimal number = asBigDecimal(value);
        if (null == number || number.compareTo(LONG_MIN) < 0 || number.compareTo(LONG_MAX) > 0) {
            return null;
        }
        return number.longValue();
    }

    /**
     * The value as a BigDecimal; null when it is null or not a number.
     */
    public static BigDecimal asBigDecimal(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return Double.isFinite(d) ? BigDecimal.valueOf(d) : null;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The value as a String: null stays null, an InputStream is read whole as UTF-8 (and closed),
     * bytes are decoded as UTF-8, anything else goes through String.valueOf.
     */
    public static String asString(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof InputStream) {
            try (InputStream in = (InputStream) value) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return String.valueOf(value);
    }

    private GeneralUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
