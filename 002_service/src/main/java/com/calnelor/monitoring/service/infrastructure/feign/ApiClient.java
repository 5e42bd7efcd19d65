/*
 * Assembles a Feign builder that sends requests through the supplied OkHttp client, encodes and
 * decodes bodies with Gson and applies the given request options. Callers chain basePath,
 * requestInterceptor and errorDecoder first and call buildClient last, because the target is bound
 * to the base path and builder settings at that moment.
 */
package com.calnelor.monitoring.service.infrastructure.feign;

import feign.Feign;
import feign.Request;
import feign.RequestInterceptor;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;

import okhttp3.OkHttpClient;

public class ApiClient {

    /**
     * buildClient uses this default unless basePath is called first; a client that was already
     * built keeps the path it was built with.
     */
    private String basePath = "http://localhost:8090";

    private Feign.Builder feignBuilder;

    public ApiClient(Request.Options feignOptions, OkHttpClient okHttpClient) {
        feignBuilder = Feign.builder().client(new feign.okhttp.OkHttpClient(okHttpClient)).encoder(new GsonEncoder())
                .decoder(new GsonDecoder())
                .options(feignOptions);
    }

    public ApiClient basePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public ApiClient requestInterceptor(RequestInterceptor requestInterceptor) {
        feignBuilder.requestInterceptor(requestInterceptor);
        return this;
    }

    public <T extends Api> T buildClient(Class<T> apiClass) {
        return feignBuilder.target(apiClass, basePath);
    }

    /**
     * Registers the error decoder on the underlying builder.
     */
    public ApiClient errorDecoder(FeignErrorDecoder errorDecoder) {
        feignBuilder.errorDecoder(errorDecoder);
        return this;
    }

    public static interface Api {
    }
}
