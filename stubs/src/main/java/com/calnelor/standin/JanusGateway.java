// Stand-in for the Janus API gateway: checks the Authentication credential, serves receipt records, echoes other actions decoded.
package com.calnelor.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET .../receiptRecord?msgId= answers {code:"1", result: JanusMessageServer.receiptRecord(msgId)}; any other request
 * answers {action, httpMethod, query, headers (extInfo's URL-encoded values decoded in), body (gzip / zip undone)}.
 * A wrong Authentication header answers 401. The credential: system property janus.gateway.authentication.
 */
public final class JanusGateway {

    private static final Logger log = LoggerFactory.getLogger(JanusGateway.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String CREDENTIAL = System.getProperty("janus.gateway.authentication", "local-janus-credential");

    private JanusGateway() {
    }

    /** Listens on 127.0.0.1:port (0: any free port) and answers the port. */
    public static int start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", JanusGateway::handle);
            server.start();
            log.info("Janus gateway stand-in on http://127.0.0.1:{}", server.getAddress().getPort());
            return server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, Object> answer = new LinkedHashMap<>();
            int status = 200;
            String query = exchange.getRequestURI().getRawQuery();
            if (!CREDENTIAL.equals(exchange.getRequestHeaders().getFirst("Authentication"))) {
                status = 401;
                answer.put("code", "0");
                answer.put("message", "bad Authentication");
            } else if (exchange.getRequestURI().getPath().endsWith("/receiptRecord")) {
                String msgId = param(query, "msgId");
                answer.put("code", "1");
                answer.put("message", "ok");
                answer.put("result", JanusMessageServer.receiptRecord(msgId));
            } else {
                Map<String, String> headers = new TreeMap<>();
                exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
                String extInfo = headers.remove("Extinfo");
                if (extInfo != null) {
                    MAPPER.readValue(extInfo, Map.class).forEach((name, value) ->
                            headers.put(String.valueOf(name), URLDecoder.decode(String.valueOf(value), StandardCharsets.UTF_8)));
                }
                answer.put("action", headers.get("Action"));
                answer.put("httpMethod", exchange.getRequestMethod());
                answer.put("query", query);
                answer.put("headers", headers);
                answer.put("body", body(exchange.getRequestBody().readAllBytes(), "gzip".equalsIgnoreCase(headers.get("Content-encoding"))));
            }
            log.info("{} {} -> {}", exchange.getRequestMethod(), exchange.getRequestURI(), status);
            byte[] bytes = MAPPER.writeValueAsBytes(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    /** gzip bytes, Base64 of gzip, or Base64 of a zip (its first entry), back to text. */
    private static String body(byte[] body, boolean gzip) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        if (gzip) {
            byte[] bytes = body.length > 1 && body[0] == 0x1f && body[1] == (byte) 0x8b ? body : Base64.getDecoder().decode(text.trim());
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        if (text.startsWith("UEsDB")) {
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim())))) {
                in.getNextEntry();
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return text;
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
