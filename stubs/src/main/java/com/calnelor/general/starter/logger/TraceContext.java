// Stand-in for the maker's logger starter TraceContext: the current trace id, kept in the logging MDC.
package com.calnelor.general.starter.logger;

import com.calnelor.general.utils.IdUtil;

import org.slf4j.MDC;

public final class TraceContext {

    /** the MDC key of the trace id */
    public static final String TRACE_ID = "traceId";

    /**
     * The current thread's trace id from the MDC; a fresh id when the thread has none.
     */
    public static String getTraceId() {
        String traceId = MDC.get(TRACE_ID);
        return null != traceId ? traceId : IdUtil.fastSimpleUUID();
    }

    private TraceContext() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
