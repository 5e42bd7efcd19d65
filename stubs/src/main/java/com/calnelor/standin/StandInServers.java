// Starts the stand-ins of the outside servers the service talks to, in one process (see README).
package com.calnelor.standin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInServers {

    private static final Logger log = LoggerFactory.getLogger(StandInServers.class);

    private StandInServers() {
    }

    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME))
                .setLevel(ch.qos.logback.classic.Level.INFO);
        // one line a stand-in, each on its port (system property, default as in the service's application.yml)
        UserCenterServer.start(Integer.getInteger("standin.usercenter.port", 18081));
        KafkaStandIn.start(Integer.getInteger("standin.kafka.port", 9092));
        ElasticMqStandIn.start(Integer.getInteger("standin.elasticmq.port", 9324));
        XxlJobAdminStandIn.start(Integer.getInteger("standin.xxljob.port", 18083));
        MessageCenterStandIn.start(Integer.getInteger("standin.message.port", 18084));
        FileServerStandIn.start(Integer.getInteger("standin.file.port", 18085));
        JanusMessageServer.start(Integer.getInteger("standin.janus.port", 18086));
        JanusGateway.start(Integer.getInteger("standin.janusgateway.port", 18082));
        log.info("stand-in servers started");
        Thread.currentThread().join();
    }
}
