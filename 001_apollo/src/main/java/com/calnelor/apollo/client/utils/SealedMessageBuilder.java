/*
 * Static factory methods that wrap a text payload and a header into a SealedMessage for the Netty
 * client to send. Most builders read the sender's user id from the NettyTCPClient singleton at
 * call time; the deprecated overloads take it as an argument. The receipt builders share the
 * lazily filled ip field, and every heartbeat header gets the same emptyOthers map. The header's
 * third argument carries extra string key/value pairs such as zt, payLoadId and routing data.
 */
package com.calnelor.apollo.client.utils;

import com.google.common.collect.Maps;
import com.calnelor.apollo.client.netty.NettyTCPClient;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.apollo.utils.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <B>说明：</B>消息构建类<br>
 */
public class SealedMessageBuilder {
    private static final Logger log = LoggerFactory.getLogger(SealedMessageBuilder.class);
    /**
     * Local IP address, looked up through SystemUtil on the first receipt build and reused by
     * later receipts.
     */
    private static String ip = null;

    private static SealedMessage.Header buildHeader(String userId, String requestName) {
        return new SealedMessage.Header(userId, requestName, Maps.newHashMap());
    }

    private static SealedMessage buildMessage(SealedMessage.Header header, SealedMessage.Payload payload) {
        return new SealedMessage(header, payload);
    }

    public static SealedMessage buildSealedMessage(String requestName, Map<String, String> parameterMap, String message) {
        // The caller's parameterMap becomes the header's extra map as given; the sender is
        // whatever user id the client holds now.
        SealedMessage.Header header = new SealedMessage.Header(NettyTCPClient.getInstance().getUserId(), requestName, parameterMap);
        SealedMessage.Payload payload = new SealedMessage.Payload(message);
        return buildMessage(header, payload);
    }

    @Deprecated
    public static SealedMessage buildHeartBeatMessage(String payloadInfo, String userId, String nid) {
        // A blank user id ends the JVM through System.exit(0) instead of returning a message.
        if (StringUtils.isBlank(userId)) {
            log.error("userId不能为空");
            System.exit(0);
        }
        // The request name joins the fixed prefix with nid, so nid "7" gives "keepAlived7".
        SealedMessage.Header header = new SealedMessage.Header(userId, "keepAlived" + nid, emptyOthers);
        SealedMessage.Payload payload = new SealedMessage.Payload(payloadInfo);
        return new SealedMessage(header, payload);
    }

    @Deprecated
    public static SealedMessage buildReceiptMessage(String userId, SealedMessage sealedMessage, boolean result, String message) {
        // Unlike the heartbeat builder, a blank user id here yields null, so callers must handle a
        // missing receipt.
        if (StringUtils.isBlank(userId)) {
            return null;
        }
        if (null == ip) {
            ip = SystemUtil.getIPAddress();
        }
        SealedMessage.Header sourceHeader = sealedMessage.getHeader();

        Map<String, String> others = new HashMap<>(6);
        others.put("ipAddress", ip);
        others.put("sourceMsgId", sourceHeader.getMsgId());
        others.put("zt", result + "");
        others.put("payLoadId", sourceHeader.getMsgId());
        others.put("sourceRequestName", sourceHeader.getRequestName());
        others.put("sourceUserId", sourceHeader.getUserId());

        // Builds a one-element JSON-style array from the source sender, so user "u1" becomes
        // ["u1"], routing the receipt back to the original sender.
        String strUsers = "[\"" + sourceHeader.getUserId() + "\"]";
        others.put("others_destinations", strUsers);
        SealedMessage.Header header = new SealedMessage.Header(userId, "request_receipt", others);
        SealedMessage.Payload payload = new SealedMessage.Payload(message);
        return buildMessage(header, payload);
    }

    public static SealedMessage buildLogUploadMessage(String message, String payLoadId, boolean zt) {
        // Returns null until the client has a user id, because the header needs a sender.
        if (StringUtils.isBlank(NettyTCPClient.getInstance().getUserId())) {
            return null;
        }
        Map<String, String> others = new HashMap<>(10);
        others.put("zt", zt + "");
        if (StringUtils.isBlank(payLoadId)) {
            // With no payLoadId given, the user id serves as the payload id.
            payLoadId = NettyTCPClient.getInstance().getUserId();
        }
        others.put("payLoadId", payLoadId);
        SealedMessage.Header header = new SealedMessage.Header(NettyTCPClient.getInstance().getUserId(), "clientLogUpload", others);
        SealedMessage.Payload payload = new SealedMessage.Payload(message);
        return buildMessage(header, payload);
    }

    /**
     * One map instance passed to every heartbeat header built here.
     */
    private static final HashMap<String, String> emptyOthers = new HashMap<>(4);

    public static SealedMessage buildHeartBeatMessage(String payloadInfo, String nid) {
        if (StringUtils.isBlank(NettyTCPClient.getInstance().getUserId())) {
            log.error("userId不能为空");
            // Exits the process when the client has no user id yet, so heartbeats must start only
            // after login sets it.
            System.exit(0);
        }
        SealedMessage.Header header = new SealedMessage.Header(NettyTCPClient.getInstance().getUserId(), "keepAlived" + nid, emptyOthers);
        SealedMessage.Payload payload = new SealedMessage.Payload(payloadInfo);
        return new SealedMessage(header, payload);
    }

    public static SealedMessage buildReceiptMessage(SealedMessage sealedMessage, boolean result, String message) {
        if (StringUtils.isBlank(NettyTCPClient.getInstance().getUserId())) {
            return null;
        }
        // A message whose request name contains "request_receipt" is itself a receipt, so
        // returning null keeps a receipt from being answered with another receipt.
        if (sealedMessage.getHeader().getRequestName().contains("request_receipt")) {
            return null;
        }
        if (null == ip) {
            ip = SystemUtil.getIPAddress();
        }
        SealedMessage.Header sourceHeader = sealedMessage.getHeader();
        Map<String, String> others = new HashMap<>(10);
        others.put("ipAddress", ip);
        others.put("sourceMsgId", sourceHeader.getMsgId());
        // The boolean becomes the string "true" or "false"; payLoadId on the next line repeats the
        // source message id.
        others.put("zt", result + "");
        others.put("payLoadId", sourceHeader.getMsgId());
        others.put("sourceRequestName", sourceHeader.getRequestName());
        others.put("sourceUserId", sourceHeader.getUserId());
        String strUsers = "[\"" + sourceHeader.getUserId() + "\"]";
        others.put("others_destinations", strUsers);
        SealedMessage.Header header = new SealedMessage.Header(NettyTCPClient.getInstance().getUserId(), "request_receipt", others);
        SealedMessage.Payload payload = new SealedMessage.Payload(message);
        return buildMessage(header, payload);
    }
}
