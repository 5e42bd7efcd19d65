/*
 * Lombok @Data bean holding an sqsId, a msgId, a territory-receipt flag and a creation time for
 * one mapping record.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 集成平台消息映射, OQS entity janusMapping.
 */
@Data
public class JanusMapping {

    private Long id;
    private String sqsId;
    private String msgId;
    private Boolean hasTerritoryReceipt;
    private LocalDateTime createTime;
}
