/*
 * Keeps one shared TCP connection to the message server on a single Netty event-loop thread, and
 * turns each length-prefixed frame into a SealedMessage and back. getInstance builds the client,
 * waits for the first connect attempt and starts the heartbeat thread. After that, callers write
 * through sendMessage on whatever channel is current. Inbound messages reach ClientHandler, which
 * either applies them as client settings or queues them in SealedMessageCache. A failed connect
 * and a dropped channel both lead to scheduleReconnect, which keeps retrying on the event loop
 * until closeChannel sets closed.
 */
package com.calnelor.apollo.client.netty;

import com.calnelor.apollo.config.ClientConfig;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.apollo.pool.thread.ApolloThreadPool;
import com.calnelor.apollo.utils.JacksonUtil;
import com.calnelor.apollo.utils.SystemUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's TCP connection to the Janus message server.
 * <p>
 * Framing, both ways: a 4-byte big-endian length, then that many bytes of UTF-8 JSON of one
 * SealedMessage: {"header":{"msgId","userId","requestName","payLoadId","others":{..}},"payload":{"content"}}
 * (null fields left out). On connect the client sends a "register" message; the server may send a
 * "clientProperties" message whose content is a JSON object of settings (JanusClientProperties);
 * every other message received goes to SealedMessageCache for the receive threads. The connection
 * is made again after reconnect.interval.ms when it drops, until closeChannel.
 */
public class NettyTCPClient {

    private static final Logger log = LoggerFactory.getLogger(NettyTCPClient.class);
    /**
     * This is 16 MiB, or 16777216 bytes. A frame announcing a longer body makes the decoder raise
     * an error; exceptionCaught answers by closing the channel, and the drop then leads to a
     * reconnect.
     */
    static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;
    /**
     * REGISTER is sent on every channelActive. A received CLIENT_PROPERTIES message is applied in
     * channelRead0 instead of being queued.
     */
    static final String REGISTER = "register";
    static final String CLIENT_PROPERTIES = "clientProperties";
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a client before its
     * fields are set.
     */
    private static volatile NettyTCPClient instance = null;

    private final String userId;
    private final String host;
    private final int port;
    /**
     * One thread runs all socket I/O, every ClientHandler callback and each scheduled reconnect,
     * so these never overlap one another.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Bootstrap bootstrap = new Bootstrap();
    private final NettyHeartBeatThread heartBeatThread = new NettyHeartBeatThread("1");
    /**
     * Written on the event loop and in getInstance, and read by any thread in sendMessage. It is
     * null or inactive while there is no connection.
     */
    private volatile Channel channel;
    /**
     * Set only by closeChannel; once it is true, scheduleReconnect makes no new attempts.
     */
    private volatile boolean closed = false;

    private NettyTCPClient(String userId, String host, int port) {
        this.userId = userId;
        this.host = host;
        this.port = port;
        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, ClientConfig.getConfig().getIntProperty("connect.timeout", 5000))
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socketChannel) {
                        // Inbound bytes pass decoder, codec, handler; outbound messages pass
                        // codec, then prepender. Example: the header 00 00 00 0A followed by 10
                        // bytes of JSON gives the codec just those 10 bytes (field at offset 0, 4
                        // bytes long, no adjustment, 4 bytes stripped). A 10-byte encoded message
                        // leaves with that same header added.
                        socketChannel.pipeline()
                                .addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4))
                                .addLast(new LengthFieldPrepender(4))
                                .addLast(new JsonFrameCodec())
                                .addLast(new ClientHandler());
                    }
                });
    }

    /**
     * Only the first call creates the client; later calls return it whatever arguments they pass.
     * If the first attempt fails, the client is still published with no channel and a retry
     * already scheduled, and sendMessage throws until a connection comes up. The heartbeat is
     * submitted either way.
     */
    public static NettyTCPClient getInstance(String userId, String host, int port) {
        if (instance == null) {
            synchronized (NettyTCPClient.class) {
                if (instance == null) {
                    NettyTCPClient client = new NettyTCPClient(userId, host, port);
                    // wait for the first attempt so that messages can be sent at once
                    ChannelFuture future = client.connect().awaitUninterruptibly();
                    if (future.isSuccess()) {
                        // Set here too because connect listeners run on the event loop and may not
                        // have run yet when the await returns. This puts the channel in place
                        // before the instance becomes visible.
                        client.channel = future.channel();
                    }
                    heartBeat(client);
                    instance = client;
                }
            }
        }
        return instance;
    }

    public static NettyTCPClient getInstance() {
        if (instance == null) {
            throw new IllegalStateException("NettyTCPClient未初始化, 请先调用MCFactory.getInstance(userId, host, port)");
        }
        return instance;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Reads the field once, so the check and the write use the same channel. It throws at once
     * when disconnected; a write that fails later is only logged, and the caller is not told.
     */
    public void sendMessage(SealedMessage sealedMessage) {
        Channel current = channel;
        if (current == null || !current.isActive()) {
            throw new IllegalStateException("未连接到消息服务器" + host + ":" + port);
        }
        current.writeAndFlush(sealedMessage).addListener(future -> {
            if (!future.isSuccess()) {
                log.error("消息{}发送失败: {}", sealedMessage.getHeader().getMsgId(), future.cause().getMessage());
            }
        });
    }

    /**
     * Order matters here. closed is set before the channel closes, so the channelInactive that
     * follows schedules no reconnect. The group is then shut down with no quiet period and a wait
     * of at most two seconds.
     */
    public void closeChannel() {
        closed = true;
        heartBeatThread.kill();
        Channel current = channel;
        if (current != null) {
            current.close().syncUninterruptibly();
        }
        group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        log.info("{} 已断开与{}:{}的连接", userId, host, port);
    }

    private static void heartBeat(NettyTCPClient client) {
        client.heartBeatThread.setThreadName("heartBeatThread");
        ApolloThreadPool.getInstance().submit(client.heartBeatThread);
    }

    /**
     * One connection attempt; a failure schedules the next one.
     */
    private ChannelFuture connect() {
        // The listener runs on the event loop when the attempt ends: success sets channel, and
        // failure schedules the next try. One call can therefore start a chain of attempts.
        return bootstrap.connect(host, port).addListener((ChannelFuture future) -> {
            if (future.isSuccess()) {
                channel = future.channel();
                log.info("{} 已连接到消息服务器{}:{}", userId, host, port);
            } else {
                log.error("连接消息服务器{}:{}失败: {}", host, port, future.cause() == null ? "" : future.cause().getMessage());
                scheduleReconnect();
            }
        });
    }

    private void scheduleReconnect() {
        // No new attempt is made once closeChannel has run or the event loop is stopping.
        if (closed || group.isShuttingDown()) {
            return;
        }
        group.schedule(this::connect, ClientConfig.getConfig().getIntProperty("reconnect.interval.ms", 5000),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Built fresh for each connection, so each register message carries a new msgId, the local IP
     * address under others, and the system info as its JSON payload.
     */
    private SealedMessage registerMessage() {
        Map<String, String> others = new HashMap<>(4);
        others.put("ipAddress", SystemUtil.getIPAddress());
        SealedMessage.Header header = new SealedMessage.Header(userId, REGISTER, others);
        return new SealedMessage(header, new SealedMessage.Payload(JacksonUtil.getInstance().toJson(SystemUtil.getSystemInfo())));
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One frame body (the length is taken off and put on by the codecs before it) to and from JSON. */
    private static final class JsonFrameCodec extends MessageToMessageCodec<ByteBuf, SealedMessage> {

        @Override
        protected void encode(ChannelHandlerContext ctx, SealedMessage sealedMessage, List<Object> out) {
            // No length is added here; LengthFieldPrepender, which comes after this handler on the
            // way out, adds it.
            String json = JacksonUtil.getInstance().toJson(sealedMessage);
            out.add(ByteBufUtil.writeUtf8(ctx.alloc(), json));
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) {
            String json = frame.toString(StandardCharsets.UTF_8);
            SealedMessage sealedMessage = JacksonUtil.getInstance().fromJson(json, SealedMessage.class);
            // A frame whose JSON has no header is dropped, since the handler calls getHeader() on
            // every message.
            if (sealedMessage.getHeader() == null) {
                log.warn("丢弃无header的消息: {}", json);
                return;
            }
            out.add(sealedMessage);
        }
    }

    private final class ClientHandler extends SimpleChannelInboundHandler<SealedMessage> {

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            // Sent on every activation, reconnects included.
            ctx.writeAndFlush(registerMessage());
            log.info("{} 已注册", userId);
            super.channelActive(ctx);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, SealedMessage sealedMessage) throws Exception {
            // Settings messages end here and are never queued; one without content is simply
            // dropped.
            if (CLIENT_PROPERTIES.equals(sealedMessage.getHeader().getRequestName())) {
                String content = sealedMessage.getPayload() == null ? null : sealedMessage.getPayload().getContent();
                if (content != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> properties = JacksonUtil.getInstance().fromJson(content, HashMap.class);
                    JanusClientProperties.addAll(properties);
                    JanusClientProperties.MD5Hex = md5Hex(content);
                    log.info("收到客户端配置{}项, md5={}", properties.size(), JanusClientProperties.MD5Hex);
                }
                return;
            }
            // May block this event-loop thread while the cache is full, so no further frames are
            // read until a receive thread makes room.
            SealedMessageCache.put(sealedMessage);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            log.warn("{} 与消息服务器{}:{}的连接已断开", userId, host, port);
            // Clears the field only when it still holds this channel, so an inactive event from a
            // channel that is no longer current leaves the newer one in place.
            if (channel == ctx.channel()) {
                channel = null;
            }
            scheduleReconnect();
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.error("连接异常: {}", cause.getMessage());
            ctx.close();
        }
    }
}
