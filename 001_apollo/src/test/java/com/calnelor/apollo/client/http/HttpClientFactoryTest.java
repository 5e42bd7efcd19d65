/*
 * Drives HttpClientFactory against a loopback HttpServer that keeps the headers, raw query and
 * body of the last request it got. It then checks how post and get map their arguments onto the
 * wire. The single test covers header mapping, URL-encoded extInfo, a gzip body, query encoding
 * and the error on a 500 answer.
 */
package com.calnelor.apollo.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/**
 * Requests through a raw peer playing the Janus gateway, which keeps what it got.
 */
class HttpClientFactoryTest {

    @Test
    void postAndGetCarryActionCredentialExtInfoAndGzipBody() throws Exception {
        AtomicReference<Headers> headers = new AtomicReference<>();
        AtomicReference<String> query = new AtomicReference<>();
        AtomicReference<byte[]> body = new AtomicReference<>();
        // Port 0 lets the OS choose a free port. The kept values are overwritten on every request,
        // so each block of assertions reads the request just sent.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            headers.set(exchange.getRequestHeaders());
            query.set(exchange.getRequestURI().getRawQuery());
            body.set(exchange.getRequestBody().readAllBytes());
            // An action header of fail makes the server answer 500, which the last assertion
            // expects to surface as IOException.
            exchange.sendResponseHeaders("fail".equals(headers.get().getFirst("action")) ? 500 : 200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        gateway.start();
        try {
            HttpClientFactory factory = HttpClientFactory.getHttpClientFactory(
                    "http://127.0.0.1:" + gateway.getAddress().getPort(), "secret");

            assertEquals("ok", factory.post("invoice.push", new HashMap<>(Map.of("city", "上海", "plain", "x")), "发票 body", "gzip"));
            assertEquals("invoice.push", headers.get().getFirst("action"));
            assertEquals("secret", headers.get().getFirst("Authentication"));
            assertEquals("http", headers.get().getFirst("rpcType"));
            assertEquals("post", headers.get().getFirst("httpMethod"));
            assertEquals("x", headers.get().getFirst("plain"));
            // The entry city, whose value is non-ASCII, is expected only inside extInfo as JSON
            // with a URL-encoded value, while plain stays an ordinary header.
            assertFalse(headers.get().containsKey("city"));
            assertEquals("{\"city\":\"" + URLEncoder.encode("上海", StandardCharsets.UTF_8) + "\"}", headers.get().getFirst("extInfo"));
            // With compression gzip the body arrives as Base64 text of gzip bytes, so it is
            // decoded twice before comparing.
            byte[] gzip = Base64.getDecoder().decode(new String(body.get(), StandardCharsets.UTF_8));
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
                assertEquals("发票 body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            assertEquals("ok", factory.get("receiptRecord", Map.of("msgId", "m 1"), null));
            assertEquals("get", headers.get().getFirst("httpMethod"));
            // The space in m 1 has to arrive as a plus sign, in form-style encoding.
            assertEquals("msgId=m+1", query.get());

            assertThrows(IOException.class, () -> factory.post("fail", null, "x", null));
        } finally {
            gateway.stop(0);
        }
    }
}
