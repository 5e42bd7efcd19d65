package com.calnelor.monitoring.service.api.model;

import lombok.Data;

/**
 * 统计条件
 */
@Data
public class StatisticsCondition {
    /**
     * 产线代码
     */
    private String productLine;
    /**
     * 统计栏类型(StatisticsPanelEnum.value)
     */
    private String type;
    /**
     * 开始时间(毫秒)
     */
    private Long startDate;
    /**
     * 结束时间(毫秒)
     */
    private Long endDate;
    /**
     * 页码
     */
    private int current = 1;
}
