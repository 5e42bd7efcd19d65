/*
 * Runs one MCFactory client against a loopback ServerSocket that speaks the framing used here: a
 * 4-byte big-endian length, then UTF-8 JSON with a header and a payload. A single ordered test
 * walks one session: register, pushed client properties, listener dispatch with receipt, a
 * listener failure reported as a log upload, outgoing compression, a heartbeat carrying an MD5 of
 * the properties, and close. Each step depends on the earlier ones, since MCFactory is one per JVM
 * and all frames share one socket.
 */
package com.calnelor.apollo.client.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.apollo.MessageListener;
import com.calnelor.apollo.client.utils.SealedMessageBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/**
 * One client (MCFactory is one per JVM) against a raw peer playing the Janus message server in the wire framing.
 */
class MCFactoryTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void clientRegistersReceivesSendsBeatsAndCloses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The client connects by itself after getInstance, so accept below returns its socket,
            // and the first frame it writes is the register request.
            MCFactory factory = MCFactory.getInstance("alice", "127.0.0.1", server.getLocalPort());
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(20000);
                DataInputStream in = new DataInputStream(peer.getInputStream());
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                assertEquals("register", read(in).at("/header/requestName").asText());

                // Per the assertions, name becomes readable through getProperty and the interval
                // reaches JanusClientProperties as 300. The timeout, given as the string "30",
                // leaves the default 7 in place.
                String properties = "{\"heart.beat.interval.mmt\":300,\"timeout\":\"30\",\"name\":\"janus\"}";
                write(out, frame("m0", "clientProperties", "{}", properties));
                // Properties are applied asynchronously, so this polls up to 50 times at 100 ms,
                // about 5 seconds, until name appears.
                for (int i = 0; i < 50 && factory.getProperty("name").isEmpty(); i++) {
                    Thread.sleep(100);
                }
                assertEquals("janus", factory.getProperty("name"));
                assertEquals(300, JanusClientProperties.getVal("heart.beat.interval.mmt", 10000));
                assertEquals(7, JanusClientProperties.getVal("timeout", 7));
                assertEquals("", factory.getProperty("heart.beat.interval.mmt"));

                // The lambda throws only for requestName boom and otherwise returns false, so it
                // never takes a message.
                factory.registerListener(new MessageListener());
                factory.registerListener(message -> {
                    if ("boom".equals(message.getHeader().getRequestName())) {
                        throw new IllegalStateException("listener failed");
                    }
                    return false;
                });
                String compressed = Base64.getEncoder().encodeToString(gzip("你好 alice"));
                // The bigDataCompress flag marks the content as Base64 gzip. The receipt must name
                // m1 as sourceMsgId, report zt true, and carry the sender bob as its destination.
                write(out, frame("m1", "orders", "{\"bigDataCompress\":\"true\",\"others_destinations\":\"[\\\"alice\\\"]\"}", compressed));
                JsonNode receipt = readUntil(in, "request_receipt");
                assertEquals("m1", receipt.at("/header/others/sourceMsgId").asText());
                assertEquals("true", receipt.at("/header/others/zt").asText());
                assertEquals("[\"bob\"]", receipt.at("/header/others/others_destinations").asText());
                assertTrue(receipt.at("/header/others/costs").isTextual());

                write(out, frame("m2", "boom", "{}", "x"));
                // The listener exception has to show up in a clientLogUpload frame with zt false
                // whose content contains the exception message.
                JsonNode upload = readUntil(in, "clientLogUpload");
                assertEquals("false", upload.at("/header/others/zt").asText());
                assertTrue(upload.at("/payload/content").asText().contains("listener failed"));

                // A message without a payLoadId entry in its headers is expected to throw.
                assertThrows(RuntimeException.class, () -> factory.sendMessage(
                        SealedMessageBuilder.buildSealedMessage("orders", Map.of(), "no payLoadId")));
                factory.sendMessage(SealedMessageBuilder.buildSealedMessage("orders",
                        Map.of("payLoadId", "order-1", "others_destinations", "[\"bob\"]"), "发票 order-1"));
                // readUntil skips frames that may come in between, such as heartbeats. The
                // outgoing frame must carry bigDataCompress true and a Base64 gzip payload.
                JsonNode sent = readUntil(in, "orders");
                assertEquals("true", sent.at("/header/others/bigDataCompress").asText());
                assertEquals("发票 order-1", gunzip(sent.at("/payload/content").asText()));

                JsonNode beat = readUntil(in, "keepAlived1");
                // The heartbeat md5 is the hex MD5 of the exact properties JSON the server sent,
                // so any change to that string changes the expected value.
                String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(properties.getBytes(StandardCharsets.UTF_8)));
                assertEquals(md5, beat.at("/header/others/md5").asText());

                factory.close();
                // Once the client is closed, the next read on the peer hits end of stream.
                assertThrows(EOFException.class, () -> readUntil(in, "none"));
            }
        }
    }

    /**
     * Builds an incoming frame from sender bob. others is spliced in raw as a JSON object, while
     * content goes through valueToTree so that quotes and non-ASCII text are escaped.
     */
    private static String frame(String msgId, String requestName, String others, String content) {
        return "{\"header\":{\"msgId\":\"" + msgId + "\",\"userId\":\"bob\",\"requestName\":\"" + requestName
                + "\",\"others\":" + others + "},\"payload\":{\"content\":" + MAPPER.valueToTree(content) + "}}";
    }

    private static void write(DataOutputStream out, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private static JsonNode read(DataInputStream in) throws Exception {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return MAPPER.readTree(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Reads frames until one has the given requestName. If the stream ends first, read throws
     * EOFException instead of returning.
     */
    private static JsonNode readUntil(DataInputStream in, String requestName) throws Exception {
        JsonNode frame = read(in);
        while (!requestName.equals(frame.at("/header/requestName").asText())) {
            frame = read(in);
        }
        return frame;
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String gunzip(String base64) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
