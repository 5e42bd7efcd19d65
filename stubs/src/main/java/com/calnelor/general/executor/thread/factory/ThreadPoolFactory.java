// Stand-in for the maker's general-executor ThreadPoolFactory: creates named bounded thread pools.
package com.calnelor.general.executor.thread.factory;

import com.calnelor.general.executor.thread.MyThreadPoolExecutor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolFactory {

    private static final int QUEUE_CAPACITY = 1024;

    private static final long KEEP_ALIVE_SECONDS = 60L;

    /**
     * A pool named after the given name: as many core threads as processors (at least 2), twice
     * that at most, a queue of 1024 tasks, and RejectedExecutionException when full.
     */
    public static MyThreadPoolExecutor createThreadPoolTaskExecutor(String name) {
        int core = Math.max(2, Runtime.getRuntime().availableProcessors());
        ThreadPoolExecutor executor = new ThreadPoolExecutor(core, core * 2, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(QUEUE_CAPACITY), threadFactory(name), new ThreadPoolExecutor.AbortPolicy());
        return new MyThreadPoolExecutor(name, executor);
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-pool-" + counter.incrementAndGet());
            thread.setDaemon(false);
            return thread;
        };
    }

    private ThreadPoolFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
