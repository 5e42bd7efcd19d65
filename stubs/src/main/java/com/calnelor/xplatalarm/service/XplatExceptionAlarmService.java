// Stand-in for the maker's xplat-alarm XplatExceptionAlarmService: raises an exception alarm by logging it.
package com.calnelor.xplatalarm.service;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XplatExceptionAlarmService {

    private static final Logger log = LoggerFactory.getLogger(XplatExceptionAlarmService.class);

    /**
     * Raises an alarm for the exception.
     *
     * @param traceId the trace id of the failed work
     * @param e       the exception
     * @param method  where it happened
     * @param args    what that work was given
     */
    public void createNotice(String traceId, Throwable e, String method, Object... args) {
        log.error("ALARM traceId[{}] method[{}] args{}", traceId, method, Arrays.deepToString(args), e);
    }
}
