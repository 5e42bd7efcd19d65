/*
 * Port for publishing a string message to a named topic, with or without string key-value
 * properties.
 */
package com.calnelor.monitoring.service.infrastructure.port;

import java.util.Map;

public interface MessageProducer {

    void send(final String topic, final String message);

    void send(final String topic, final Map<String, String> properties, final String message);
}
