// Stand-in helper of the maker's general-utils: converts loose values (strings, numbers, epoch millis) to field types.
package com.calnelor.general.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.List;

public final class TypeConverter {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final List<DateTimeFormatter> DATE_TIME_FORMATS = List.of(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME);

    /**
     * Converts the value to the given type; null stays null.
     *
     * @throws IllegalArgumentException when the value cannot be read as that type
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object convert(Object value, Class<?> type) {
        if (null == value) {
            return null;
        }
        Class<?> target = box(type);
        if (target.isInstance(value)) {
            return value instanceof Date ? new Date(((Date) value).getTime()) : value;
        }
        if (String.class == target) {
            return String.valueOf(value);
        }
        if (Number.class.isAssignableFrom(target)) {
            return toNumber(value, target);
        }
        if (Boolean.class == target) {
            return toBoolean(value);
        }
        if (Character.class == target) {
            String text = String.valueOf(value);
            if (text.length() != 1) {
                throw new IllegalArgumentException("Not a character: " + value);
            }
            return text.charAt(0);
        }
        if (Date.class == target || LocalDateTime.class == target || LocalDate.class == target
                || Instant.class == target) {
            Long millis = toEpochMillis(value);
            if (null == millis) {
                return null;
            }
            Instant instant = Instant.ofEpochMilli(millis);
            if (Date.class == target) {
                return Date.from(instant);
            }
            if (Instant.class == target) {
                return instant;
            }
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            return LocalDateTime.class == target ? ldt : ldt.toLocalDate();
        }
        if (target.isEnum()) {
            return toEnum(value, (Class<? extends Enum>) target);
        }
        return MAPPER.convertValue(value, target);
    }

    /**
     * Epoch milliseconds of a date-like value: numbers and numeric strings are taken as millis,
     * other strings are parsed as "yyyy-MM-dd HH:mm:ss", ISO date-time or "yyyy-MM-dd".
     * Returns null for null or blank values.
     *
     * @throws IllegalArgumentException when the value is not date-like
     */
    public static Long toEpochMillis(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Instant) {
            return ((Instant) value).toEpochMilli();
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime) value).toInstant().toEpochMilli();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        Long number = GeneralUtil.asLong(text);
        if (null != number) {
            return number;
        }
        for (DateTimeFormatter format : DATE_TIME_FORMATS) {
            try {
                return toEpochMillis(LocalDateTime.parse(text, format));
            } catch (DateTimeParseException ignored) {
                // try the next format
            }
        }
        try {
            return toEpochMillis(LocalDate.parse(text));
        } catch (DateTimeParseException ignored) {
            // try with an offset
        }
        try {
            TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(text);
            return Instant.from(parsed).toEpochMilli();
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Not a date: " + value, e);
        }
    }

    /**
     * Whether the value is a date or time value (one that toEpochMillis reads without parsing).
     */
    public static boolean isTemporal(Object value) {
        return value instanceof Date || value instanceof Instant || value instanceof LocalDateTime
                || value instanceof LocalDate || value instanceof OffsetDateTime;
    }

    private static Object toNumber(Object value, Class<?> target) {
        BigDecimal number = value instanceof Boolean ? (((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO)
                : isTemporal(value) ? BigDecimal.valueOf(toEpochMillis(value)) : GeneralUtil.asBigDecimal(value);
        if (null == number) {
            if (value.toString().trim().isEmpty()) {
                return null;
            }
            throw new IllegalArgumentException("Not a number: " + value);
        }
        if (BigDecimal.class == target) {
            return number;
        }
        if (BigInteger.class == target) {
            return number.toBigInteger();
        }
        if (Double.class == target) {
            return number.doubleValue();
        }
        if (Float.class == target) {
            return number.floatValue();
        }
        try {
            if (Long.class == target) {
                return number.longValueExact();
            }
            if (Integer.class == target) {
                return number.intValueExact();
            }
            if (Short.class == target) {
                return number.shortValueExact();
            }
            if (Byte.class == target) {
                return number.byteValueExact();
            }
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Not a " + target.getSimpleName() + ": " + value, e);
        }
        throw new IllegalArgumentException("Unsupported number type " + target.getName());
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim().toLowerCase();
        switch (text) {
            case "":
                return null;
            case "true":
            case "1":
            case "y":
            case "yes":
                return Boolean.TRUE;
            case "false":
            case "0":
            case "n":
            case "no":
                return Boolean.FALSE;
            default:
                throw new IllegalArgumentException("Not a boolean: " + value);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toEnum(Object value, Class<? extends Enum> target) {
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        for (Enum constant : target.getEnumConstants()) {
            if (constant.name().equals(text)) {
                return constant;
            }
        }
        for (String accessor : new String[]{"code", "getCode", "getValue"}) {
            try {
                Method method = target.getMethod(accessor);
                for (Enum constant : target.getEnumConstants()) {
                    if (text.equals(String.valueOf(method.invoke(constant)))) {
                        return constant;
                    }
                }
            } catch (NoSuchMethodException ignored) {
                // try the next accessor
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read " + target.getName() + "." + accessor, e);
            }
        }
        throw new IllegalArgumentException("No " + target.getSimpleName() + " for " + value);
    }

    static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (int.class == type) return Integer.class;
        if (long.class == type) return Long.class;
        if (boolean.class == type) return Boolean.class;
        if (double.class == type) return Double.class;
        if (float.class == type) return Float.class;
        if (short.class == type) return Short.class;
        if (byte.class == type) return Byte.class;
        if (char.class == type) return Character.class;
        return Void.class;
    }

    private TypeConverter() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
