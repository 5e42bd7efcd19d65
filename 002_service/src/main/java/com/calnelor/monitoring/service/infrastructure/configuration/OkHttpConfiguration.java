/*
 * Defines two OkHttp clients: a primary one with a 10-second connect timeout and a 30-second read
 * timeout, and tenantOkHttpClient derived from it.
 */
package com.calnelor.monitoring.service.infrastructure.configuration;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * OkHttp 客户端: okHttpClient 供 Feign 接口使用, tenantOkHttpClient 供 monitorRestTemplate 使用
 */
@Configuration
public class OkHttpConfiguration {

    @Primary
    @Bean
    public OkHttpClient okHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * newBuilder shares the primary client's connection pool and dispatcher and inherits its
     * timeouts, yet yields a separate instance that can be tuned without changing the primary.
     */
    @Bean
    public OkHttpClient tenantOkHttpClient(OkHttpClient okHttpClient) {
        return okHttpClient.newBuilder().build();
    }
}
