/*
 * Declares only a static logger; the class has no other fields or methods.
 */
package com.calnelor.monitoring.service.application.listener.kafka;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaMonitorPointConfiguration {

    private static final Logger log = LoggerFactory.getLogger(KafkaMonitorPointConfiguration.class);

}
