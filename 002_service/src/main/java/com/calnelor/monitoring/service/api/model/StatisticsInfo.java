package com.calnelor.monitoring.service.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统计指标
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatisticsInfo {
    /**
     * 统计栏类型
     */
    private String type;
    /**
     * 统计栏名称
     */
    private String name;
    /**
     * 数量
     */
    private Long count;
    /**
     * 是否可跳转明细
     */
    private boolean link;
    /**
     * 状态
     */
    private String status;
    /**
     * 开始时间(毫秒)
     */
    private String startDate;
    /**
     * 结束时间(毫秒)
     */
    private String endDate;
}
