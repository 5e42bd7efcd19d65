/*
 * A runtime exception whose message is built from a "{}"-style pattern, with an optional cause.
 */
package com.calnelor.monitoring.service.infrastructure.exception;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName StoreNotImplementedException
 * @description: 内部调用时，方法未实现异常
 */
public class StoreNotImplementedException extends RuntimeException {

    public StoreNotImplementedException(String format, Object... objects) {
        super(formatMessage(format, objects));
    }

    /**
     * Turns each "{}" into "%s" for String.format, so "no {} for {}" with "a" and "b" gives "no a
     * for b".
     */
    private static String formatMessage(String format, Object[]  objects) {
        format = StringUtils.replace(format, "{}", "%s");
        return String.format(format, objects);
    }

    public StoreNotImplementedException(String format, Throwable throwable, Object... objects) {
        super(formatMessage(format, objects), throwable);
    }
}
