/*
 * Runs as a pool thread that drains SealedMessageCache. It uncompresses each message and offers it
 * to the registered listeners in order until one returns true. While no listener is registered it
 * only sleeps, so messages stay queued. Listener failures, and unclaimed messages under auto-ack,
 * are reported through Monitor.point with method ids made at registration and at construction.
 */
package com.calnelor.apollo.client.netty;

import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.apollo.pool.thread.ApolloThread;
import com.calnelor.apollo.utils.ZipUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes received messages from SealedMessageCache, uncompresses them and hands them to the listeners
 * in registration order. A listener that throws is a failed Monitor method point (its log is uploaded);
 * when none threw, none took the message and auto-ack is on, the dispatch is a successful method point:
 * one receipt, with the time taken, goes back to the sender.
 * While no listener is registered, messages stay in the cache.
 */
public class ReceiveMessageThread extends ApolloThread {

    private static final Logger log = LoggerFactory.getLogger(ReceiveMessageThread.class);
    /**
     * The sleep used while no listener is registered; POLL_MILLIS is the longest wait for one
     * message. Between them they set how often an idle loop rechecks isDead.
     */
    private static final long IDLE_MILLIS = 100;
    private static final long POLL_MILLIS = 500;

    private final List<IMessageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds one method id per listener, made in registerListener. A negative or absent id means
     * that listener's failures are logged but not reported.
     */
    private final Map<IMessageListener, Integer> methodIds = new ConcurrentHashMap<>();
    private final int dispatchMethodId = Monitor.generateMethodId(ReceiveMessageThread.class.getName(), "dispatch",
            List.of("sealedMessage"), List.of(SealedMessage.class.getName()), void.class.getName());

    /**
     * A listener already in the list, compared by equals, is ignored.
     */
    public void registerListener(IMessageListener messageListener) {
        if (listeners.contains(messageListener)) {
            return;
        }
        methodIds.put(messageListener, Monitor.generateMethodId(messageListener.getClass().getName(), "onMessage",
                List.of("sealedMessage"), List.of(SealedMessage.class.getName()), boolean.class.getName()));
        listeners.add(messageListener);
    }

    /**
     * Removes every listener at once. The loop then idles and new messages wait in the cache.
     */
    public void removeListener() {
        listeners.clear();
        methodIds.clear();
    }

    @Override
    public Object call() {
        Thread.currentThread().setName(getThreadName());
        while (!isDead()) {
            try {
                if (listeners.isEmpty()) {
                    Thread.sleep(IDLE_MILLIS);
                    continue;
                }
                SealedMessage sealedMessage = SealedMessageCache.poll(POLL_MILLIS);
                if (sealedMessage != null) {
                    dispatch(sealedMessage);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error("消息处理异常: {}", e.getMessage(), e);
            }
        }
        log.info("{} 退出", getThreadName());
        return null;
    }

    private void dispatch(SealedMessage received) {
        SealedMessage sealedMessage;
        try {
            // A message that fails to uncompress is dropped: no listener sees it and no report is
            // sent.
            sealedMessage = ZipUtil.uncompress(received);
        } catch (Exception e) {
            log.error("消息{}解压失败: {}", received.getHeader().getMsgId(), e.getMessage());
            return;
        }
        // Timing starts after uncompressing, so the reported time covers only the listeners.
        long startNanos = System.nanoTime();
        boolean taken = false;
        boolean failed = false;
        for (IMessageListener listener : listeners) {
            Integer methodId = methodIds.get(listener);
            try {
                // The first listener to return true takes the message, and later listeners never
                // see it. A listener that throws does not stop the loop.
                if (listener.onMessage(sealedMessage)) {
                    taken = true;
                    break;
                }
            } catch (Throwable t) {
                failed = true;
                log.error("监听{}处理消息{}失败", listener.getClass().getName(), sealedMessage.getHeader().getMsgId(), t);
                if (methodId != null && methodId >= 0) {
                    // Wrapped so that a failing report can't escape this catch and skip the
                    // remaining listeners.
                    sendSafely(() -> Monitor.point(methodId, t));
                }
            }
        }
        // Reported only when no listener took the message and none threw; MCFactory.instance must
        // also exist and have auto-ack on.
        if (!taken && !failed && dispatchMethodId >= 0 && MCFactory.instance != null && MCFactory.instance.isAutoAck()) {
            sendSafely(() -> Monitor.point(dispatchMethodId, startNanos, new Object[]{sealedMessage}));
        }
    }

    private void sendSafely(Runnable send) {
        try {
            send.run();
        } catch (Exception e) {
            log.error("回执/日志发送失败: {}", e.getMessage());
        }
    }
}
