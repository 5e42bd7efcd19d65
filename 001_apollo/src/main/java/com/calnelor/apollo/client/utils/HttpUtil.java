/*
 * Sends GET and POST requests through HttpURLConnection and returns the response body as UTF-8
 * text. Both public paths use open, which sets the method, timeouts and headers, and read, which
 * sends the request, reads the body and always disconnects. Any status of 400 or more becomes an
 * IOException.
 */
package com.calnelor.apollo.client.utils;

import com.calnelor.apollo.config.ClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Plain HTTP calls (HttpURLConnection) for HttpClientFactory; answers the response body as UTF-8 text.
 */
public class HttpUtil {

    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * @param json true to send the body as application/json, else as text/plain (unless the headers set a type)
     */
    public String postWithHeader(String url, String body, Map<String, String> headerMap, boolean json) throws IOException {
        // A null body is sent as zero bytes.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        return postWithHeader(url, bytes, headerMap, json);
    }

    public String postWithHeader(String url, byte[] body, Map<String, String> headerMap, boolean json) throws IOException {
        HttpURLConnection connection = open(url, "POST", headerMap);
        // A Content-Type passed in headerMap wins; the json flag fills it in only when none was
        // set.
        if (connection.getRequestProperty(CONTENT_TYPE) == null) {
            connection.setRequestProperty(CONTENT_TYPE, json ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8");
        }
        connection.setDoOutput(true);
        // Content-Length is set to the byte count, and the body is streamed without buffering.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return read(connection);
    }

    public String doGet(String url, Map<String, Object> paramsMap, Map<String, String> headerMap) throws IOException {
        String fullUrl = url;
        if (paramsMap != null && !paramsMap.isEmpty()) {
            StringJoiner query = new StringJoiner("&");
            // Keys and values are form-encoded, and null values become empty. Example: url u?k=1
            // with {a: "x y", b: null} gives u?k=1&a=x+y&b=, with pairs in map iteration order.
            paramsMap.forEach((key, value) -> query.add(URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(value == null ? "" : String.valueOf(value), StandardCharsets.UTF_8)));
            fullUrl = url + (url.contains("?") ? "&" : "?") + query;
        }
        return read(open(fullUrl, "GET", headerMap));
    }

    private HttpURLConnection open(String url, String method, Map<String, String> headerMap) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Timeouts are read from config on every request: 10 s to connect and 60 s to read when
        // unset.
        connection.setConnectTimeout(ClientConfig.getConfig().getIntProperty("http.connect.timeout", 10 * 1000));
        connection.setReadTimeout(ClientConfig.getConfig().getIntProperty("http.read.timeout", 60 * 1000));
        if (headerMap != null) {
            headerMap.forEach((key, value) -> {
                // Entries with a null key or value are skipped.
                if (key != null && value != null) {
                    connection.setRequestProperty(key, value);
                }
            });
        }
        return connection;
    }

    private String read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            // Error statuses are read from the error stream, which can be null; in that case the
            // body stays empty.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = "";
            if (stream != null) {
                try (InputStream in = stream) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            if (status >= 400) {
                // The message carries the status, URL and body, so callers see the server's error
                // text.
                throw new IOException("HTTP " + status + " " + connection.getURL() + ": " + body);
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }
}
