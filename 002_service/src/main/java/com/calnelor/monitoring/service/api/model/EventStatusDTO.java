package com.calnelor.monitoring.service.api.model;

import lombok.Data;

/**
 * 事件节点状态dto
 */
@Data
public class EventStatusDTO extends EventDTO {
    /**
     * 和下一个环节之间的耗时
     */
    private String interval;
    /**
     * 业务状态
     */
    private String businessStatus;
    /**
     * 耗时,下一个event_time  - event_time
     */
    private long businessTime;
    /**
     * 事件状态常量
     */
    private String statusMessage;
    /**
     * 事件索引
     */
    private String indexData;

    /**
     * 回执用户
     */
    private String receiptUser;

    /**
     * 未回执用户
     */
    private String notReceiptUser;
}
