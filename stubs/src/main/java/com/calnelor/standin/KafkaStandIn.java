// Stand-in for the Kafka broker the service reads spans from: spring-kafka-test's EmbeddedKafkaBroker on a fixed port, topic otlp_spans.
package com.calnelor.standin;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public final class KafkaStandIn {

    private KafkaStandIn() {
    }

    /** Starts a one-node broker on 127.0.0.1:port with the topic otlp_spans (one partition). */
    public static EmbeddedKafkaBroker start(int port) {
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, "otlp_spans").kafkaPorts(port);
        broker.afterPropertiesSet();
        return broker;
    }
}
