/*
 * Compresses and restores the payload text of SealedMessage values. Any changed message is a new
 * copy with its own header and others map, so the caller's message is not altered. compress gzips
 * and then Base64-encodes the content and marks the copy. uncompress looks for that mark, reverses
 * both steps and drops it.
 */
package com.calnelor.apollo.utils;

import com.calnelor.apollo.msg.SealedMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message payload compression: the payload text becomes Base64(gzip(UTF-8 bytes)) and the header
 * field others.bigDataCompress is set to "true".
 */
public final class ZipUtil {

    private static final Logger log = LoggerFactory.getLogger(ZipUtil.class);
    private static final String COMPRESS_FLAG = "bigDataCompress";
    /** Largest compressed payload sent, in Base64 characters. */
    private static final int MAX_COMPRESSED_LENGTH = 15 * 1024 * 1024;

    private ZipUtil() {
    }

    /**
     * @return a compressed copy of the message, or null when it is too large or cannot be compressed
     */
    public static SealedMessage compress(SealedMessage sealedMessage) {
        try {
            // A message with no payload or null content still yields a flagged copy whose content
            // is null.
            String content = sealedMessage.getPayload() == null ? null : sealedMessage.getPayload().getContent();
            String compressed = content == null ? null : gzipBase64(content);
            // Returning null here tells the caller not to send; the caller must check for null.
            if (compressed != null && compressed.length() > MAX_COMPRESSED_LENGTH) {
                log.error("压缩后消息体过大: {}", compressed.length());
                return null;
            }
            SealedMessage copy = copyWithContent(sealedMessage, compressed);
            // The flag "true" matches the case-insensitive check in uncompress.
            copy.getHeader().getOthers().put(COMPRESS_FLAG, "true");
            return copy;
        } catch (IOException | OutOfMemoryError e) {
            log.error("压缩异常: {}", e.getMessage());
            return null;
        }
    }

    /**
     * @return the message itself when it is not compressed, else an uncompressed copy without the flag
     */
    public static SealedMessage uncompress(SealedMessage sealedMessage) throws IOException {
        SealedMessage.Header header = sealedMessage.getHeader();
        // A missing header, or a flag that is absent or not "true" in any letter case, returns the
        // same object untouched.
        if (header == null || !"true".equalsIgnoreCase(header.getOthers().get(COMPRESS_FLAG))) {
            return sealedMessage;
        }
        String content = sealedMessage.getPayload() == null ? null : sealedMessage.getPayload().getContent();
        // Malformed Base64 raises IllegalArgumentException and a body that is not gzip raises
        // IOException; neither is caught here.
        SealedMessage copy = copyWithContent(sealedMessage, content == null ? null : gunzipBase64(content));
        copy.getHeader().getOthers().remove(COMPRESS_FLAG);
        return copy;
    }

    /**
     * Copies msgId, userId, requestName and payLoadId, plus a new HashMap of others, so adding or
     * removing the flag never touches the source map. The source must have a header whose others
     * map is not null.
     */
    private static SealedMessage copyWithContent(SealedMessage source, String content) {
        SealedMessage.Header from = source.getHeader();
        SealedMessage.Header header = new SealedMessage.Header();
        header.setMsgId(from.getMsgId());
        header.setUserId(from.getUserId());
        header.setRequestName(from.getRequestName());
        header.setPayLoadId(from.getPayLoadId());
        header.setOthers(new HashMap<>(from.getOthers()));
        return new SealedMessage(header, new SealedMessage.Payload(content));
    }

    private static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try-with-resources closes the gzip stream before toByteArray runs, which writes the
        // gzip trailer; reading earlier would give truncated data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String gunzipBase64(String base64) throws IOException {
        byte[] bytes = Base64.getDecoder().decode(base64);
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
