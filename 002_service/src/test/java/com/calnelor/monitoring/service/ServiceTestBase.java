package com.calnelor.monitoring.service;

import com.calnelor.standin.ElasticMqStandIn;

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

    /** ElasticMQ, started once for all test classes. */
    protected static final int SQS_PORT = ElasticMqStandIn.start(0);

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("sqs.endpoint", () -> "http://127.0.0.1:" + SQS_PORT);
    }
}
