package com.calnelor.monitoring.service.api.model;

import lombok.Data;

/**
 * 事件列表查询条件
 */
@Data
public class EventRequest {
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
    /**
     * 申请人
     */
    private String applyUserName;
    /**
     * 产线
     */
    private String productLine;
    /**
     * 页码
     */
    private int current = 1;
    /**
     * 每页条数
     */
    private int size = 10;
}
