package com.calnelor.monitoring.service.api.model;

import lombok.Data;

/**
 * 绑定chain和trace关系
 */
@Data
public class MonitorPointChainBindRequest {
    /**
     * 链路代码
     */
    private String chain;
    /**
     * 跟踪标识
     */
    private String traceId;
}
