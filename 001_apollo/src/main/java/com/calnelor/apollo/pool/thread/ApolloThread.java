package com.calnelor.apollo.pool.thread;

import java.util.concurrent.Callable;

/**
 * A long-running client task run by ApolloThreadPool; it loops until it is killed.
 */
public abstract class ApolloThread implements Callable<Object> {

    private volatile String threadName = getClass().getSimpleName();
    private volatile boolean dead = false;

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public boolean isDead() {
        return dead;
    }

    public void kill() {
        this.dead = true;
    }
}
