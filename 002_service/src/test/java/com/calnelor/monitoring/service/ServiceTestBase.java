/*
 * Base for the service tests. Static initialisers start each outside server on an OS-chosen port
 * when the class loads, before Spring builds the context, and @DynamicPropertySource feeds those
 * ports into the application properties. Because the static fields live in this one class, the
 * servers start once per JVM and all subclasses present the same property values, which lets
 * Spring reuse one cached context.
 */
package com.calnelor.monitoring.service;

import com.calnelor.standin.ElasticMqStandIn;
import com.calnelor.standin.FileServerStandIn;
import com.calnelor.standin.JanusGateway;
import com.calnelor.standin.JanusMessageServer;
import com.calnelor.standin.MessageCenterStandIn;
import com.calnelor.standin.UserCenterServer;
import com.calnelor.standin.XxlJobAdminStandIn;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole service on MariaDB and Redis of this machine, with an embedded Kafka broker and the outside
 * servers' stand-ins started once in this JVM on free ports. Every test class extends it, so they share one
 * started application.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EmbeddedKafka(partitions = 1, topics = "otlp_spans", bootstrapServersProperty = "spring.kafka.bootstrap-servers")
public abstract class ServiceTestBase {

    private static final int USER_CENTER_PORT = UserCenterServer.start(0);

    protected static final int SQS_PORT = ElasticMqStandIn.start(0);

    /**
     * standIn lets start methods that may throw checked exceptions run in a field initialiser,
     * wrapping any failure in IllegalStateException so that class loading fails.
     */
    protected static final XxlJobAdminStandIn XXL_JOB_ADMIN = standIn(() -> XxlJobAdminStandIn.start(0));
    protected static final MessageCenterStandIn MESSAGE_CENTER = standIn(() -> MessageCenterStandIn.start(0));
    protected static final FileServerStandIn FILE_SERVER = standIn(() -> FileServerStandIn.start(0));

    private static final int JANUS_SERVER_PORT = JanusMessageServer.start(0);
    private static final int JANUS_GATEWAY_PORT = JanusGateway.start(0);

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("xforce.tenant.gateway", () -> "http://127.0.0.1:" + USER_CENTER_PORT);
        registry.add("sqs.endpoint", () -> "http://127.0.0.1:" + SQS_PORT);
        registry.add("xxl.job.admin.addresses", () -> "http://127.0.0.1:" + XXL_JOB_ADMIN.port() + "/xxl-job-admin");
        // The executor port is found by opening and closing a ServerSocket on port 0. It is
        // computed once here and handed over through a constant supplier, so the port was free at
        // that moment but is not held.
        registry.add("xxl.job.executor.port", standIn(() -> {
            try (ServerSocket socket = new ServerSocket(0)) {
                return socket.getLocalPort();
            }
        })::intValue);
        registry.add("message.center.url", () -> "http://127.0.0.1:" + MESSAGE_CENTER.port());
        registry.add("file.service.url", () -> "http://127.0.0.1:" + FILE_SERVER.port());
        // janus.client.port takes the bare port of the message server, whereas the gateway is
        // given a full HTTP base URL.
        registry.add("janus.client.port", () -> JANUS_SERVER_PORT);
        registry.add("janus.gate-way-url", () -> "http://127.0.0.1:" + JANUS_GATEWAY_PORT);
    }

    private static <T> T standIn(Callable<T> start) {
        try {
            return start.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
