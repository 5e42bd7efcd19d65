/*
 * Lombok @Data bean for an event definition, Serializable so that whole instances, including their
 * LocalDateTime fields, can be written out.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.entity;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 埋点事件, OQS entity event (Serializable: EventMapper caches it by event type).
 */
@Data
public class Event implements Serializable {

    /**
     * Fixed version id; changing it makes previously serialized copies fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String eventType;
    private String eventName;
    private String description;
    private String productLine;
    private String applyUserName;
    private LocalDateTime applyTime;
    private Long createUserId;
    private String createUserName;
    private LocalDateTime createTime;
    private String deleteFlag;
}
