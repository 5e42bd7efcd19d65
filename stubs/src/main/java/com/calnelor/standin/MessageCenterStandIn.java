// Stand-in for the message center (plain): keeps each message sent to it.
package com.calnelor.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POST /messages/{type} (JSON: the MessageContext; header x-app-token) keeps the message with its type and token and answers
 * {code:1,message,result:index}; GET /messages answers all kept messages ({type, token, message}).
 */
public final class MessageCenterStandIn {

    private static final Logger log = LoggerFactory.getLogger(MessageCenterStandIn.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private MessageCenterStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/messages", this::handle);
        server.start();
        log.info("message center stand-in on http://127.0.0.1:{}", port());
    }

    public static MessageCenterStandIn start(int port) throws IOException {
        return new MessageCenterStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The messages kept, oldest first. */
    public List<Map<String, Object>> messages() {
        return messages;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object answer = messages;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<?, ?> message = JSON.readValue(exchange.getRequestBody(), Map.class);
            String type = exchange.getRequestURI().getPath().substring("/messages/".length());
            String token = String.valueOf(exchange.getRequestHeaders().getFirst("x-app-token"));
            messages.add(Map.of("type", type, "token", token, "message", message));
            log.info("kept {} message {} to {}", type, message.get("subject"), message.get("receiverList"));
            answer = Map.of("code", 1, "message", "accepted", "result", String.valueOf(messages.size() - 1));
        }
        byte[] bytes = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
