/*
 * Holds received messages in one static bounded queue between the Netty reader, which calls put,
 * and the receive threads, which call poll. Capacity is read once from receive.cache.size, 10000
 * by default, when the class loads. stop drops everything queued; until init runs again, put
 * discards messages and poll returns null at once.
 */
package com.calnelor.apollo.client.netty;

import com.calnelor.apollo.config.ClientConfig;
import com.calnelor.apollo.msg.SealedMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Received messages waiting for the receive threads. Bounded (receive.cache.size): when full, the
 * network reader waits, which holds back the server.
 */
public final class SealedMessageCache {

    private static final Logger log = LoggerFactory.getLogger(SealedMessageCache.class);
    private static final BlockingQueue<SealedMessage> QUEUE = new LinkedBlockingQueue<>(
            ClientConfig.getConfig().getIntProperty("receive.cache.size", 10000));
    private static volatile boolean running = true;

    private SealedMessageCache() {
    }

    public static void init() {
        running = true;
        log.info("消息缓存已启动, 待处理{}条", QUEUE.size());
    }

    public static void stop() {
        running = false;
        int dropped = QUEUE.size();
        QUEUE.clear();
        log.info("消息缓存已停止, 丢弃未处理消息{}条", dropped);
    }

    static void put(SealedMessage sealedMessage) throws InterruptedException {
        if (!running) {
            log.warn("消息缓存已停止, 丢弃消息{}", sealedMessage.getHeader().getMsgId());
            return;
        }
        // Blocks the caller while the queue is full.
        QUEUE.put(sealedMessage);
    }

    static SealedMessage poll(long timeoutMillis) throws InterruptedException {
        // Waits up to timeoutMillis and gives null when nothing arrived.
        return running ? QUEUE.poll(timeoutMillis, TimeUnit.MILLISECONDS) : null;
    }
}
