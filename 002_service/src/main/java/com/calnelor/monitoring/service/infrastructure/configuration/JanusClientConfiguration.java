/*
 * Connects the service to the Janus message server once the application is ready and closes the
 * connection when the context shuts down. start gets an MCFactory for the configured user, host
 * and port, then registers the matching listener beans; stop closes that factory.
 */
package com.calnelor.monitoring.service.infrastructure.configuration;

import com.calnelor.apollo.client.netty.IMessageListener;
import com.calnelor.apollo.client.netty.MCFactory;
import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalMessageEventListener;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

/**
 * Janus 消息客户端: 启动后以 janus.client.* 连接消息服务器, 注册所有 @GlobalMessageEventListener 监听
 */
@Configuration
public class JanusClientConfiguration {

    private static final Logger log = LoggerFactory.getLogger(JanusClientConfiguration.class);

    @Value("${janus.client.user-id}")
    private String userId;

    @Value("${janus.client.host}")
    private String host;

    @Value("${janus.client.port}")
    private int port;

    /**
     * Assigned only by start; it stays null if the context closes before ApplicationReadyEvent
     * fires, which is why stop checks for null.
     */
    private MCFactory mcFactory;

    /**
     * Waiting for ApplicationReadyEvent means every annotated listener bean already exists when
     * the lookup runs.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void start(ApplicationReadyEvent event) {
        mcFactory = MCFactory.getInstance(userId, host, port);
        // Annotated beans that do not implement IMessageListener are skipped without any log line.
        event.getApplicationContext().getBeansWithAnnotation(GlobalMessageEventListener.class).forEach((name, bean) -> {
            if (bean instanceof IMessageListener) {
                mcFactory.registerListener((IMessageListener) bean);
                log.info("janus listener {} registered for {}", name, userId);
            }
        });
    }

    @PreDestroy
    public void stop() {
        if (mcFactory != null) {
            mcFactory.close();
        }
    }
}
