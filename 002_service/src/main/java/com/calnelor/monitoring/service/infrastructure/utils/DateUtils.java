/*
 * Converts between Date, LocalDateTime and millisecond values in the JVM's default zone, shifts
 * dates by fixed durations, formats them, and renders the gap between two instants as Chinese day,
 * hour, minute and second text. Both public diff overloads reduce to a Duration and share one
 * private formatter.
 */
package com.calnelor.monitoring.service.infrastructure.utils;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 日期工具(java.time, 系统默认时区).
 */
public final class DateUtils {

    private static final String YMD_HFM = "yyyy-MM-dd HH:mm:ss";

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves all callers.
     */
    private static final DateTimeFormatter YMD_HFM_FORMATTER = DateTimeFormatter.ofPattern(YMD_HFM);

    /**
     * A day is added as exactly 86,400,000 ms, so across a daylight-saving change the wall-clock
     * hour shifts; a null date throws NullPointerException.
     */
    public static Date addDays(Date date, int days) {
        return new Date(date.getTime() + Duration.ofDays(days).toMillis());
    }

    public static Date addMinutes(Date date, int minutes) {
        return new Date(date.getTime() + Duration.ofMinutes(minutes).toMillis());
    }

    /**
     * A new formatter is built on each call; an invalid pattern throws IllegalArgumentException.
     */
    public static String format(Date date, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).format(toLocalDateTime(date));
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String formatYmdHfm(Date date) {
        return YMD_HFM_FORMATTER.format(toLocalDateTime(date));
    }

    /**
     * 当前时间 yyyy-MM-dd HH:mm:ss
     */
    public static String nowFormatYmdHfm() {
        return YMD_HFM_FORMATTER.format(LocalDateTime.now());
    }

    /**
     * 毫秒时间戳转Date
     */
    public static Date asDate(Long timeMillis) {
        return null == timeMillis ? null : new Date(timeMillis);
    }

    /**
     * LocalDateTime转毫秒时间戳
     */
    public static long asTimeMils(LocalDateTime dateTime) {
        // Uses the system default zone, so the same LocalDateTime gives different millisecond
        // values on hosts set to different zones.
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * 两个时间的间隔, 如 1天2小时3分4秒; 不足1秒时为毫秒数, 如 350毫秒
     */
    public static String diff(LocalDateTime start, LocalDateTime end) {
        return diff(Duration.between(start, end));
    }

    public static String diff(Date start, Date end) {
        return diff(Duration.ofMillis(end.getTime() - start.getTime()));
    }

    private static String diff(Duration duration) {
        // Taking the absolute value makes start and end order irrelevant to the text.
        Duration abs = duration.abs();
        // getSeconds counts whole seconds, so 0.999 s still lands here, while exactly 1 s gives
        // "1秒".
        if (abs.getSeconds() == 0) {
            return abs.toMillis() + "毫秒";
        }
        StringBuilder text = new StringBuilder();
        // toDays has no cap, while the hour, minute and second parts range over 0-23 and 0-59. For
        // example, 90,061,500 ms gives "1天1小时1分1秒", zero parts are skipped and leftover
        // milliseconds are dropped.
        if (abs.toDays() > 0) {
            text.append(abs.toDays()).append("天");
        }
        if (abs.toHoursPart() > 0) {
            text.append(abs.toHoursPart()).append("小时");
        }
        if (abs.toMinutesPart() > 0) {
            text.append(abs.toMinutesPart()).append("分");
        }
        if (abs.toSecondsPart() > 0) {
            text.append(abs.toSecondsPart()).append("秒");
        }
        return text.toString();
    }

    private static LocalDateTime toLocalDateTime(Date date) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    /**
     * Throwing also blocks instantiation through reflection.
     */
    private DateUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
