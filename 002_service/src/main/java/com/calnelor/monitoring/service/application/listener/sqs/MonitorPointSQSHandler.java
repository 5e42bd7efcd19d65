/*
 * Turns an SQS message body from JSON into a MonitorEvent and passes it to
 * MonitorPointService.collect with the flag true. A failure inside collect is logged, reported
 * through the alarm service when such a bean exists, and then rethrown so it reaches the listener.
 */
package com.calnelor.monitoring.service.application.listener.sqs;

import com.calnelor.general.starter.logger.TraceContext;
import com.calnelor.monitoring.service.api.model.MonitorEvent;
import com.calnelor.monitoring.service.application.serivce.MonitorPointService;
import com.calnelor.purchaser.common.utils.JsonUtils;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MonitorPointSQSHandler {

    private static final Logger log = LoggerFactory.getLogger(MonitorPointSQSHandler.class);
    private final MonitorPointService monitorPointService;
    /**
     * Wrapped in Optional so the handler still starts when no alarm service bean is present;
     * alarms are then just skipped.
     */
    private final Optional<XplatExceptionAlarmService> alarmService;

    public MonitorPointSQSHandler(final MonitorPointService monitorPointService,
                                  Optional<XplatExceptionAlarmService> alarmService) {
        this.monitorPointService = monitorPointService;
        this.alarmService = alarmService;
    }

    public void handle(String messageBody) {
        // Parsing sits outside the try block, so a body that fails to parse is neither logged here
        // nor sent to the alarm service.
        MonitorEvent monitorEvent = JsonUtils.writeJsonToObject(messageBody, MonitorEvent.class);
        try {
            monitorPointService.collect(monitorEvent, true);
        } catch (Exception e) {
            log.error("sqs handle error", e);
            alarmService.ifPresent(service -> service.createNotice(TraceContext.getTraceId(), e, "sqsHandle"));
            // Rethrown after alarming so the listener does not report success for a failed
            // collect.
            throw e;
        }
    }

}
