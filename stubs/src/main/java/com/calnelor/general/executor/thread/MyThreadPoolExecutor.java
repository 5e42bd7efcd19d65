// Stand-in for the maker's general-executor MyThreadPoolExecutor: a named pool around a ThreadPoolExecutor.
package com.calnelor.general.executor.thread;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyThreadPoolExecutor {

    private static final Logger log = LoggerFactory.getLogger(MyThreadPoolExecutor.class);

    private final String name;

    private final ThreadPoolExecutor executor;

    public MyThreadPoolExecutor(String name, ThreadPoolExecutor executor) {
        this.name = name;
        this.executor = executor;
    }

    /** The pool; it rejects work with RejectedExecutionException when its queue is full. */
    public ThreadPoolExecutor executor() {
        return executor;
    }

    /** Stops taking work and waits a little for running work (Spring calls it when the context closes). */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                log.warn("thread pool {} still busy at shutdown, interrupting", name);
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
