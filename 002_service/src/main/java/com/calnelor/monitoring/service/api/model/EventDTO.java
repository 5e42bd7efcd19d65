package com.calnelor.monitoring.service.api.model;

import lombok.Data;

/**
 * 事件dto
 */
@Data
public class EventDTO {
    /**
     * 事件id
     */
    private Long id;
    /**
     * 事件类型
     */
    private String eventType;
    /**
     * 事件名称
     */
    private String eventName;
}
