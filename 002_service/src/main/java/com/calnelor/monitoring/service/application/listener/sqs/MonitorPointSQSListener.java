/*
 * Receives SQS messages through ObservableSqsListener and passes each message body to
 * MonitorPointSQSHandler, ignoring the message id and headers.
 */
package com.calnelor.monitoring.service.application.listener.sqs;

import com.calnelor.general.sqs.ObservableSqsListener;

import java.util.Map;

import org.springframework.context.annotation.Lazy;

@Lazy
public class MonitorPointSQSListener extends ObservableSqsListener {

    private final MonitorPointSQSHandler monitorPointHandler;

    public MonitorPointSQSListener(final MonitorPointSQSHandler monitorPointHandler) {
        this.monitorPointHandler = monitorPointHandler;
    }

    @Override
    public boolean onMessage(String messageId, Map headers, String messageBody) {
        monitorPointHandler.handle(messageBody);
        // Reached only when handle finishes; any exception from handle leaves the method before
        // true is returned.
        return true;
    }

}
