/*
 * A runtime exception with a "{}"-pattern message and an optional cause, created without capturing
 * stack frames.
 */
package com.calnelor.monitoring.service.infrastructure.exception;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName UpdateTraceStatusRelationFailException
 * @description: 追踪索引更新异常
 */
public class UpdateTraceStatusRelationFailException extends RuntimeException {

    public UpdateTraceStatusRelationFailException(String format, Object... objects) {
        super(formatMessage(format, objects));
    }

    /**
     * Each "{}" becomes "%s" before String.format, so "id {}" with 7 gives "id 7".
     */
    private static String formatMessage(String format, Object[]  objects) {
        format = StringUtils.replace(format, "{}", "%s");
        return String.format(format, objects);
    }

    public UpdateTraceStatusRelationFailException(String format, Throwable throwable, Object... objects) {
        super(formatMessage(format, objects), throwable);
    }

    // 不收集堆栈信息
    @Override
    public Throwable fillInStackTrace() {
        // Returning this without calling super skips capturing frames, so getStackTrace yields an
        // empty array.
        return this;
    }
}
