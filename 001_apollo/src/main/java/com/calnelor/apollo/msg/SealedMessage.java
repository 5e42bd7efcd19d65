/*
 * Plain message bean with a header and a payload, each with a no-argument constructor and setters
 * so a JSON mapper can build it. The three-argument Header constructor is for new outgoing
 * messages: it makes the msgId and copies others, leaving payLoadId unset.
 */
package com.calnelor.apollo.msg;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Janus message: a header (sender, type, business id, extra fields) and a payload (the body text).
 * On the wire it travels as its JSON form (see NettyTCPClient).
 */
public class SealedMessage {

    private Header header;
    private Payload payload;

    /**
     * Empty message for deserialization; header and payload stay null until set.
     */
    public SealedMessage() {
    }

    public SealedMessage(Header header, Payload payload) {
        this.header = header;
        this.payload = payload;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public static class Header {
        private String msgId;
        private String userId;
        private String requestName;
        private String payLoadId;
        private Map<String, String> others = new HashMap<>();

        public Header() {
        }

        /**
         * A new header gets a fresh msgId; others is copied so builders may share a template map.
         */
        public Header(String userId, String requestName, Map<String, String> others) {
            // A random UUID without its hyphens: 32 lowercase hex characters, unique per message.
            this.msgId = UUID.randomUUID().toString().replace("-", "");
            this.userId = userId;
            this.requestName = requestName;
            // Copying means later changes to the caller's map don't reach this header; null
            // becomes an empty map.
            this.others = others == null ? new HashMap<>() : new HashMap<>(others);
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getRequestName() {
            return requestName;
        }

        public void setRequestName(String requestName) {
            this.requestName = requestName;
        }

        public String getPayLoadId() {
            return payLoadId;
        }

        public void setPayLoadId(String payLoadId) {
            this.payLoadId = payLoadId;
        }

        /**
         * Returns the live map, so changes to it alter the header.
         */
        public Map<String, String> getOthers() {
            return others;
        }

        public void setOthers(Map<String, String> others) {
            // Unlike the constructor, this stores a non-null map as given rather than copying it.
            // Null still becomes an empty map, so getOthers never returns null.
            this.others = others == null ? new HashMap<>() : others;
        }
    }

    public static class Payload {
        private String content;

        public Payload() {
        }

        public Payload(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
