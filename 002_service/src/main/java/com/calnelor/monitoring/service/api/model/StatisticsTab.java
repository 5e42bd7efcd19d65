package com.calnelor.monitoring.service.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统计栏(每个产线一个)
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StatisticsTab {
    /**
     * 产线代码
     */
    private String productLine;
    /**
     * 产线名称
     */
    private String productLineName;
}
