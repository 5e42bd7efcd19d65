// Stand-in for the Janus message server: apollo clients' TCP frames (4-byte length + SealedMessage JSON); delivers messages, keeps receipts.
package com.calnelor.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client registers with its userId; a message goes to each user of its others.others_destinations (a JSON array
 * text); receipts (request_receipt) are kept by sourceMsgId and forwarded too; heartbeats and log uploads are logged.
 * After register, and on a heartbeat whose md5 differs, the client gets CLIENT_PROPERTIES as a clientProperties frame.
 */
public final class JanusMessageServer {

    private static final Logger log = LoggerFactory.getLogger(JanusMessageServer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The settings sent to every client. */
    public static final Map<String, Object> CLIENT_PROPERTIES = new ConcurrentHashMap<>(Map.of("heart.beat.interval.mmt", 10000));
    private static final Map<String, Channel> CLIENTS = new ConcurrentHashMap<>();
    private static final Map<String, JsonNode> MESSAGES = new ConcurrentHashMap<>();
    private static final Map<String, List<JsonNode>> RECEIPTS = new ConcurrentHashMap<>();

    private JanusMessageServer() {
    }

    /** Listens on 127.0.0.1:port (0: any free port) and answers the port. */
    public static int start(int port) {
        NioEventLoopGroup group = new NioEventLoopGroup(1, new DefaultThreadFactory("janus-server", true));
        Channel channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(16 * 1024 * 1024, 0, 4, 0, 4),
                                new LengthFieldPrepender(4), new Handler());
                    }
                }).bind("127.0.0.1", port).syncUninterruptibly().channel();
        int bound = ((InetSocketAddress) channel.localAddress()).getPort();
        log.info("Janus message server stand-in on 127.0.0.1:{}", bound);
        return bound;
    }

    /** Sends a message from fromUser to the users named, as a client's message would go; answers its msgId. */
    public static String publish(String fromUser, String requestName, String content, String... toUsers) {
        String msgId = UUID.randomUUID().toString().replace("-", "");
        ObjectNode message = MAPPER.createObjectNode();
        ObjectNode header = message.putObject("header").put("msgId", msgId).put("userId", fromUser)
                .put("requestName", requestName).put("payLoadId", msgId);
        header.putObject("others").put("payLoadId", msgId).put("others_destinations", json(toUsers));
        message.putObject("payload").put("content", content);
        take(message);
        return msgId;
    }

    /** The receipt record of a message: per addressed user its name, the request name and status "1" (receipt ok), "0" (receipt failed) or "2" (no receipt). */
    public static List<Map<String, String>> receiptRecord(String msgId) {
        JsonNode message = MESSAGES.get(msgId);
        List<Map<String, String>> record = new ArrayList<>();
        if (message == null) {
            return record;
        }
        List<JsonNode> receipts = RECEIPTS.getOrDefault(msgId, List.of());
        for (String user : destinations(message)) {
            String status = receipts.stream().filter(r -> user.equals(r.at("/header/userId").asText()))
                    .map(r -> "true".equals(r.at("/header/others/zt").asText()) ? "1" : "0").reduce((a, b) -> b).orElse("2");
            record.add(Map.of("userName", user, "requestName", message.at("/header/requestName").asText(), "status", status));
        }
        return record;
    }

    private static void take(JsonNode message) {
        JsonNode others = message.at("/header/others");
        if ("request_receipt".equals(message.at("/header/requestName").asText())) {
            RECEIPTS.computeIfAbsent(others.path("sourceMsgId").asText(), k -> new CopyOnWriteArrayList<>()).add(message);
        } else {
            MESSAGES.put(message.at("/header/msgId").asText(), message);
        }
        byte[] frame = message.toString().getBytes(StandardCharsets.UTF_8);
        for (String user : destinations(message)) {
            Channel channel = CLIENTS.get(user);
            if (channel != null && channel.isActive()) {
                channel.writeAndFlush(Unpooled.wrappedBuffer(frame));
            } else {
                log.warn("{} is not connected: {} not delivered", user, message.at("/header/msgId").asText());
            }
        }
    }

    private static List<String> destinations(JsonNode message) {
        String text = message.at("/header/others/others_destinations").asText("");
        List<String> users = new ArrayList<>();
        try {
            MAPPER.readTree(text.isEmpty() ? "[]" : text).forEach(user -> users.add(user.asText()));
        } catch (JsonProcessingException e) {
            log.warn("bad others_destinations {}", text);
        }
        return users;
    }

    private static String json(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void sendProperties(Channel channel, String userId) {
        ObjectNode frame = MAPPER.createObjectNode();
        frame.putObject("header").put("msgId", UUID.randomUUID().toString()).put("userId", "janus")
                .put("requestName", "clientProperties").putObject("others");
        frame.putObject("payload").put("content", json(CLIENT_PROPERTIES));
        channel.writeAndFlush(Unpooled.copiedBuffer(frame.toString(), StandardCharsets.UTF_8));
        log.info("clientProperties sent to {}", userId);
    }

    private static final class Handler extends SimpleChannelInboundHandler<ByteBuf> {

        private String userId;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) throws Exception {
            JsonNode message = MAPPER.readTree(frame.toString(StandardCharsets.UTF_8));
            String requestName = message.at("/header/requestName").asText();
            String sender = message.at("/header/userId").asText();
            if ("register".equals(requestName)) {
                userId = sender;
                CLIENTS.put(userId, ctx.channel());
                log.info("{} registered from {}", userId, message.at("/header/others/ipAddress").asText());
                sendProperties(ctx.channel(), userId);
            } else if (requestName.startsWith("keepAlived")) {
                log.info("heartbeat {} from {}", requestName, sender);
                String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                        .digest(json(CLIENT_PROPERTIES).getBytes(StandardCharsets.UTF_8)));
                if (!md5.equals(message.at("/header/others/md5").asText())) {
                    sendProperties(ctx.channel(), sender);
                }
            } else if ("clientLogUpload".equals(requestName)) {
                log.info("log upload from {}: {}", sender, message.at("/payload/content").asText());
            } else {
                log.info("{} {} from {} to {}", requestName, message.at("/header/msgId").asText(), sender,
                        message.at("/header/others/others_destinations").asText());
                take(message);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (userId != null) {
                CLIENTS.remove(userId, ctx.channel());
                log.info("{} disconnected", userId);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.warn("janus connection error: {}", cause.getMessage());
            ctx.close();
        }
    }
}
