package com.calnelor.monitoring.service;

import com.calnelor.standin.JanusGateway;
import com.calnelor.standin.JanusMessageServer;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole service on MariaDB and Redis of this machine, with an embedded Kafka broker.
 * Every test class extends it, so they share one started application.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EmbeddedKafka(partitions = 1, topics = "otlp_spans", bootstrapServersProperty = "spring.kafka.bootstrap-servers")
public abstract class ServiceTestBase {

    private static final int JANUS_SERVER_PORT = JanusMessageServer.start(0);
    private static final int JANUS_GATEWAY_PORT = JanusGateway.start(0);

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("janus.client.port", () -> JANUS_SERVER_PORT);
        registry.add("janus.gate-way-url", () -> "http://127.0.0.1:" + JANUS_GATEWAY_PORT);
    }
}
