/*
 * Lombok-generated data holder for one monitoring-point event: tenant and audit columns, chain and
 * trace identity, index keywords grouped by type, timing, outcome, client details and raw trace
 * fields. Because success is a primitive boolean, its accessor is isSuccess, and an event that
 * never sets it reads as false.
 */
package com.calnelor.monitoring.service.api.model;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 监控点事件: 客户端上报的埋点消息(Kafka span 解析结果或 SQS 的 JSON 消息)
 */
@Data
public class MonitorEvent {

    private String tenantName;

    private String tenantId;

    private String tenantCode;

    /**
     * Audit times are LocalDateTime values, while interval and businessTime further down are plain
     * millisecond numbers.
     */
    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    private Long createUserId;

    private Long updateUserId;

    private String createUserName;

    private String updateUserName;

    private String deleteFlag;

    /**
     * 当前事件所属的调用链
     */
    private String chain;

    /**
     * 跟踪id
     */
    private String traceId;

    /**
     * 事件类型
     */
    private String eventType;

    /**
     * 索引数据 key: 索引类型(pid/invoice/...) value: 关键字
     */
    private Map<String, List<String>> indexData;

    /**
     * 客户端耗时(毫秒)
     */
    private Long interval;

    /**
     * 业务是否成功
     */
    private boolean success;

    /**
     * 客户端返回的错误代码
     */
    private String statusCode;

    /**
     * 返回的具体信息
     */
    private String statusMessage;

    /**
     * 客户端IP
     */
    private String ip;

    /**
     * 客户端ID
     */
    private String clientId;

    /**
     * 环境
     */
    private String env;

    /**
     * 埋点版本
     */
    private String version;

    /**
     * 业务发生时间(毫秒)
     */
    private Long businessTime;

    /**
     * 埋点事件的详细数据
     */
    private Map<String, String> traceData;
}
