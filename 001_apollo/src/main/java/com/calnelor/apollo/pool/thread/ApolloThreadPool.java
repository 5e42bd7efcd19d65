/*
 * Keeps one process-wide pool that runs ApolloThread tasks on daemon threads and remembers every
 * submitted task so that shutDown can set each one's dead flag. getInstance builds the single
 * instance lazily, submit records a task and then hands it to a cached executor, and shutDown
 * kills the recorded tasks, forgets them and interrupts the running threads.
 */
package com.calnelor.apollo.pool.thread;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The client's pool for its receive and heartbeat threads.
 */
public final class ApolloThreadPool {

    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully built pool
     * to other threads.
     */
    private static volatile ApolloThreadPool instance = null;

    private final AtomicInteger threadIndex = new AtomicInteger(0);
    private final Set<ApolloThread> tasks = ConcurrentHashMap.newKeySet();
    /**
     * Daemon threads do not keep the JVM alive; they are named apollo-pool-0, apollo-pool-1 and so
     * on from threadIndex.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "apollo-pool-" + threadIndex.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    });

    private ApolloThreadPool() {
    }

    public static ApolloThreadPool getInstance() {
        if (instance == null) {
            synchronized (ApolloThreadPool.class) {
                if (instance == null) {
                    instance = new ApolloThreadPool();
                }
            }
        }
        return instance;
    }

    public void submit(ApolloThread apolloThread) {
        tasks.add(apolloThread);
        executor.submit(apolloThread);
    }

    public void shutDown() {
        tasks.forEach(ApolloThread::kill);
        tasks.clear();
        executor.shutdownNow();
    }
}
