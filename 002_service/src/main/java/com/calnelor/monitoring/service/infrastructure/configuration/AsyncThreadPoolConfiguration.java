/*
 * Turns on Spring's @Async support and registers two named thread pools built by
 * ThreadPoolFactory. The global pool's executor also becomes the default executor for @Async
 * methods. Uncaught exceptions from void async methods go to Spring's simple logging handler.
 */
package com.calnelor.monitoring.service.infrastructure.configuration;

import com.calnelor.general.executor.thread.MyThreadPoolExecutor;
import com.calnelor.general.executor.thread.factory.ThreadPoolFactory;

import java.util.concurrent.Executor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 线程池配置
 *
 * 线程池的配置
 */
@EnableAsync
@Configuration
public class AsyncThreadPoolConfiguration implements AsyncConfigurer {


    @Bean("globalThreadPoolExecutor")
    public MyThreadPoolExecutor globalThreadPoolExecutor() {
        return ThreadPoolFactory.createThreadPoolTaskExecutor("global");
    }

    @Bean("receiveKafkaThreadPoolExecutor")
    public MyThreadPoolExecutor receiveKafkaThreadPoolExecutor() {
        // Kept apart from the global pool so that tasks queued here do not compete for its
        // threads.
        return ThreadPoolFactory.createThreadPoolTaskExecutor("receive-kafka");
    }


    @Override
    public Executor getAsyncExecutor() {
        // Inside a @Configuration class this call goes through Spring's proxy, so it reuses the
        // singleton global pool instead of building a third pool.
        return globalThreadPoolExecutor().executor();
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return new SimpleAsyncUncaughtExceptionHandler();
    }
}
