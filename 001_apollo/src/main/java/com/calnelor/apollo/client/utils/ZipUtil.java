package com.calnelor.apollo.client.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * HTTP body compression for HttpClientFactory: gzip bytes, or gzip / zip archive as Base64 text.
 */
public final class ZipUtil {

    /** Name of the single entry of a zipped body. */
    private static final String ZIP_ENTRY_NAME = "body";

    private ZipUtil() {
    }

    /** gzip of the UTF-8 bytes of the text. */
    public static byte[] gzipToBytes(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            if (text != null) {
                gzip.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /** Base64 of the gzip of the UTF-8 bytes of the text. */
    public static String gzip(String text) throws IOException {
        return Base64.getEncoder().encodeToString(gzipToBytes(text));
    }

    /** Base64 of a zip archive holding the UTF-8 bytes of the text as its one entry "body". */
    public static String zip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            zip.putNextEntry(new ZipEntry(ZIP_ENTRY_NAME));
            if (text != null) {
                zip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            zip.closeEntry();
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
