/*
 * Holds a trace status record and builds it from a loosely typed map: fromOQSMap reads each key by
 * its field name and passes the value through asString, asLong or asLocalDateTime. These helpers
 * accept several input types and turn anything unreadable into null instead of throwing. Times
 * given as a Date or as epoch millis are converted in the JVM's default zone.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.entity;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * 链路状态, entity traceStatus.
 */
@Data
public class TraceStatus {

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" with an optional decimal-point fraction of zero to nine digits,
     * so whole seconds and ".123" or ".123456789" suffixes are all accepted.
     */
    private static final DateTimeFormatter DATE_TIME = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .toFormatter();

    private String myTraceid;
    private String chain;
    private String chainCode;
    private String keywords;
    private String pid;
    private String invoiceNo;
    private String invoiceCode;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private Long interval;
    private String duration;

    /**
     * Builds the bean from a record map whose keys are the field codes; values may be strings, numbers
     * (epoch millis for times) or date/time objects. Returns null for an empty map.
     */
    public static TraceStatus fromOQSMap(Map<String, Object> map) {
        // A null map is treated like an empty one; a missing key just leaves its field null.
        if (null == map || map.isEmpty()) {
            return null;
        }
        TraceStatus status = new TraceStatus();
        status.setMyTraceid(asString(map.get("myTraceid")));
        status.setChain(asString(map.get("chain")));
        status.setChainCode(asString(map.get("chainCode")));
        status.setKeywords(asString(map.get("keywords")));
        status.setPid(asString(map.get("pid")));
        status.setInvoiceNo(asString(map.get("invoiceNo")));
        status.setInvoiceCode(asString(map.get("invoiceCode")));
        status.setStartTime(asLocalDateTime(map.get("startTime")));
        status.setEndTime(asLocalDateTime(map.get("endTime")));
        status.setInterval(asLong(map.get("interval")));
        status.setDuration(asString(map.get("duration")));
        return status;
    }

    private static String asString(Object value) {
        return null == value ? null : value.toString();
    }

    private static Long asLong(Object value) {
        // Numbers are truncated by longValue, so 12.9 becomes 12; other values go through their
        // trimmed string form, and blank or non-numeric text gives null.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = asString(value);
        if (null == text || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static LocalDateTime asLocalDateTime(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        if (value instanceof Date) {
            return LocalDateTime.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault());
        }
        // Checked before text parsing, so a numeric string such as "0" is read as epoch millis,
        // giving the epoch instant in the JVM zone, and never as a date string.
        Long millis = asLong(value);
        if (null != millis) {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // First tries the space-separated pattern, then ISO-8601 with a 'T' separator; text that
        // matches neither gives null.
        try {
            return LocalDateTime.parse(text, DATE_TIME);
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(text);
            } catch (DateTimeParseException ex) {
                return null;
            }
        }
    }
}
