/*
 * Sends requests to one gateway address through a lazily created shared instance built with
 * double-checked locking on the class. Each post or get first runs pack on the caller's header
 * map. pack adds the action, credential and rpcType headers, and moves any Chinese-valued header
 * into a URL-encoded JSON header. The request methods may then compress the body before handing
 * everything to HttpUtil. The header map passed in is modified in place, so a caller reusing it
 * will see these added and removed keys.
 */
package com.calnelor.apollo.client.http;

import com.calnelor.apollo.client.utils.ChineseUtil;
import com.calnelor.apollo.client.utils.HttpUtil;
import com.calnelor.apollo.client.utils.ZipUtil;
import com.calnelor.apollo.config.ClientConfig;
import com.calnelor.apollo.utils.ErrorUtil;
import com.calnelor.apollo.utils.JacksonUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientFactory {

    private static final Logger log = LoggerFactory.getLogger(HttpClientFactory.class);

    /**
     * 凭证信息头
     */
    public static final String Authentication = "Authentication";

    public static final String ACTION = "action";
    public static final String rpcType = "rpcType";
    public static final String httpMethod = "httpMethod";

    /**
     * 扩展信息，含中文的消息头上送时URL编码后放入
     */
    public static final String extInfo = "extInfo";

    /**
     * Both fields are fixed at construction and are read on every request, so all callers of the
     * shared instance use the same gateway and credential.
     */
    private String gatewayHost = "";
    private String authentication = "";
    private HttpUtil httpUtil = new HttpUtil();

    private HttpClientFactory() {
        super();
    }

    private HttpClientFactory(String gatewayHost, String authentication) {
        super();
        this.gatewayHost = gatewayHost;
        this.authentication = authentication;
    }

    /**
     * Declared volatile so that a thread seeing it non-null in the unlocked first check also sees
     * the fully constructed fields.
     */
    public static volatile HttpClientFactory httpClientFactory = null;

    /**
     * Whichever factory method runs first decides the gateway and credential for the whole
     * process; later arguments are ignored once an instance exists. If either argument is blank,
     * nothing is created and null is returned.
     */
    public static HttpClientFactory getHttpClientFactory(String gatewayHost, String authentication) {
        if (null == httpClientFactory) {
            synchronized (HttpClientFactory.class) {
                if (null == httpClientFactory) {
                    if (StringUtils.isNotBlank(gatewayHost) && StringUtils.isNotBlank(authentication)) {
                        httpClientFactory = new HttpClientFactory(gatewayHost, authentication);
                    }
                }
            }
        }
        return httpClientFactory;
    }

    /**
     * Unlike the two-argument form, this creates the instance even when the configured values are
     * missing or blank.
     */
    public static HttpClientFactory getHttpClientFactory() {
        if (null == httpClientFactory) {
            synchronized (HttpClientFactory.class) {
                if (null == httpClientFactory) {
                    httpClientFactory = new HttpClientFactory(
                            ClientConfig.getConfig().getProperty("http.server"),
                            ClientConfig.getConfig().getProperty("http.Authentication")
                    );
                }
            }
        }
        return httpClientFactory;
    }


    /**
     * If pack rejects the action, the headers stay as given and the body is sent uncompressed.
     * With "gzip", the Content-Encoding header is set and the body is gzipped. With "zip", the
     * body is zipped without that header. Any other value only logs a warning.
     */
    public String post(String action, Map<String, String> headerMap, String body, String compressType) throws IOException {
        if (headerMap == null) {
            headerMap = new HashMap<>(4);
        }
        if (pack(headerMap, action)) {
            headerMap.put(httpMethod, "post");
            if (StringUtils.isNotBlank(compressType)) {
                if ("gzip".equalsIgnoreCase(compressType)) {
                    headerMap.put("Content-Encoding", compressType);
                    body = ZipUtil.gzip(body);
                } else if ("zip".equalsIgnoreCase(compressType)) {
                    body = ZipUtil.zip(body);
                } else {
                    log.warn("不支持的压缩算法:{}", compressType);
                }
            }
        }
        return httpUtil.postWithHeader(gatewayHost, body, headerMap, false);
    }

    /**
     * This overload sets serialNo instead of httpMethod. It only accepts gzip, which it sends as
     * raw bytes through the byte[] form of postWithHeader. "zip" and any other type log a warning
     * and fall through to an uncompressed string body.
     */
    public String post(String action, String serialNo, Map<String, String> headerMap, String body, String compressType) throws IOException {
        if (headerMap == null) {
            headerMap = new HashMap<>(4);
        }
        if (pack(headerMap, action)) {
            headerMap.put("serialNo", serialNo);
            if (StringUtils.isNotBlank(compressType)) {
                if ("gzip".equalsIgnoreCase(compressType)) {
                    headerMap.put("Content-Encoding", compressType);
                    byte[] bytes = ZipUtil.gzipToBytes(body);
                    return httpUtil.postWithHeader(gatewayHost, bytes, headerMap, false);
                } else {
                    log.warn("不支持的压缩算法:{}", compressType);
                }
            }
        }
        return httpUtil.postWithHeader(gatewayHost, body, headerMap, false);
    }

    public String get(String action, Map<String, Object> paramsMap, Map<String, String> headerMap) throws IOException {
        if (headerMap == null) {
            headerMap = new HashMap<>(4);
        }
        if (pack(headerMap, action)) {
            headerMap.put(httpMethod, "get");
        }
        return httpUtil.doGet(gatewayHost, paramsMap, headerMap);
    }

    /**
     * 凭证写入消息头
     */
    private boolean pack(Map<String, String> headerMap, String action) {
        // A blank action makes pack return false without touching the map, and the callers still
        // send the request.
        boolean result = true;
        if (StringUtils.isBlank(action)) {
            log.error("action信息不能为空");
            result = false;
        }
        if (result) {
            Map<String, String> extInfoMap = new HashMap<>();
            // For example, {"cc":"你好"} becomes an extInfo header of {"cc":"%E4%BD%A0%E5%A5%BD"},
            // and the cc entry is removed. If encoding throws, that entry is left in the headers
            // unencoded.
            headerMap.forEach((key, value) -> {
                if (ChineseUtil.hasChinese(value)) {
                    try {
                        extInfoMap.put(key, URLEncoder.encode(value, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        log.error(ErrorUtil.getStackMsg(e));
                    }
                }
            });
            if (!extInfoMap.isEmpty()) {
                headerMap.put(extInfo, JacksonUtil.getInstance().toJson(extInfoMap));
                // Keys are removed only after the loop completes, because removing them inside
                // forEach would modify the map while iterating it.
                headerMap.keySet().removeIf(key -> extInfoMap.containsKey(key));
            }
            // These keys are written after the scan, so they replace any caller-supplied entries
            // with the same names and are never moved into extInfo.
            headerMap.put(ACTION, action);
            headerMap.put(Authentication, authentication);
            headerMap.put(rpcType, "http");
        }
        return result;
    }

    public static void main(String[] args) throws Exception {

        HttpClientFactory httpClientFactory = getHttpClientFactory("http://localhost:9000", "<authentication>");

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("cc", "你好");
        String result = httpClientFactory.post("FA310003EF755D5437E206FE3C3D6B23", headerMap, "", "");

        log.warn(result);
    }
}
