/*
 * Pairs an sqsId with a msgId; Lombok @Data generates accessors, equality and hashing over both
 * fields.
 */
package com.calnelor.monitoring.service.api.model;

import lombok.Data;

@Data
public class CallbackMapping {

    private String sqsId;
    private String msgId;


    public CallbackMapping(final String sqsId, final String msgId) {
        this.sqsId = sqsId;
        this.msgId = msgId;
    }

    public CallbackMapping() {
    }
}
