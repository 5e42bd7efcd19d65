package com.calnelor.monitoring.service;

import com.calnelor.standin.UserCenterServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;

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

    private static HttpServer userCenter;

    /** The outside servers' stand-ins, started once in this JVM on free ports. */
    @DynamicPropertySource
    static synchronized void standIns(DynamicPropertyRegistry registry) {
        try {
            if (null == userCenter) {
                userCenter = UserCenterServer.start(0);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        registry.add("xforce.tenant.gateway", () -> "http://127.0.0.1:" + userCenter.getAddress().getPort());
    }
}
