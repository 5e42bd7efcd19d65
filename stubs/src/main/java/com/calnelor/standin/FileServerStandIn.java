// Stand-in for the file server (plain): keeps uploaded files and serves them at the URL it gives.
package com.calnelor.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POST /files (multipart, part "file") keeps the file and answers {id}; GET /files/{id}/info answers {id, name, url};
 * GET /files/{id} (the url) serves the file's bytes.
 */
public final class FileServerStandIn {

    private static final Logger log = LoggerFactory.getLogger(FileServerStandIn.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern FILE_PART = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"");

    private final Map<Long, Map.Entry<String, byte[]>> files = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final HttpServer server;

    private FileServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files", this::handle);
        server.start();
        log.info("file server stand-in on http://127.0.0.1:{}", port());
    }

    public static FileServerStandIn start(int port) throws IOException {
        return new FileServerStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Object answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            answer = Map.of("id", upload(exchange));
        } else {
            Map.Entry<String, byte[]> file = path.length > 2 ? files.get(Long.valueOf(path[2])) : null;
            if (null == file) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            answer = path.length > 3 ? Map.of("id", path[2], "name", file.getKey(),
                    "url", "http://127.0.0.1:" + port() + "/files/" + path[2]) : file.getValue();
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Reads the "file" part of the multipart body (bytes kept 1:1 through ISO-8859-1). */
    private long upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            Matcher name = FILE_PART.matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (name.find() && start >= 0 && name.start() < start) {
                byte[] content = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                String fileName = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                long id = ids.incrementAndGet();
                files.put(id, Map.entry(fileName, content));
                log.info("kept file {} ({} bytes) as {}", fileName, content.length, id);
                return id;
            }
        }
        throw new IOException("no file part in the upload");
    }
}
