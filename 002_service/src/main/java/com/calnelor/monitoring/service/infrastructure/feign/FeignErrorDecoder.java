/*
 * Turns a failed Feign response into a FeignException after logging the method key, HTTP method,
 * URL, status and body text.
 */
package com.calnelor.monitoring.service.infrastructure.feign;

import feign.FeignException;
import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

/**
 * 远程接口非2xx应答转为带状态码和应答内容的 FeignException.
 */
@Slf4j
public class FeignErrorDecoder implements ErrorDecoder {

    @Override
    public Exception decode(String methodKey, Response response) {
        // Starts empty, so a missing or unreadable body still gets logged and rebuilt as zero
        // bytes.
        byte[] body = new byte[0];
        if (null != response.body()) {
            try {
                body = Util.toByteArray(response.body().asInputStream());
            } catch (IOException e) {
                log.warn("feign [{}] read error body failed", methodKey, e);
            }
        }
        log.error("feign [{}] {} {} status[{}] body[{}]", methodKey, response.request().httpMethod(),
                response.request().url(), response.status(), new String(body, StandardCharsets.UTF_8));
        // Reading drains the body stream, so the response is rebuilt with the buffered bytes; that
        // lets errorStatus still include the content.
        return FeignException.errorStatus(methodKey, response.toBuilder().body(body).build());
    }
}
