package com.calnelor.monitoring.service;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * The whole service on MariaDB and Redis of this machine, with an embedded Kafka broker.
 * Every test class extends it, so they share one started application.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EmbeddedKafka(partitions = 1, topics = "otlp_spans", bootstrapServersProperty = "spring.kafka.bootstrap-servers")
public abstract class ServiceTestBase {
}
