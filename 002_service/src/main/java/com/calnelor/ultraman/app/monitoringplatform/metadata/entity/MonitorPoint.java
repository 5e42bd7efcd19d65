/*
 * Lombok @Data bean for one recorded point: trace id, event type, business status and time, and
 * pid, named as in EntityMeta.MonitorPoint.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 埋点记录, OQS entity monitorPoint.
 */
@Data
public class MonitorPoint {

    private Long id;
    private String traceId;
    private String eventType;
    private String businessStatus;
    private LocalDateTime businessTime;
    private String pid;
}
