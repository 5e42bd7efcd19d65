/*
 * Declares two statistics endpoints: one lists the available statistics tabs, and the other
 * returns key metrics as StatisticsInfo entries for a given StatisticsCondition.
 */
package com.calnelor.monitoring.service.api;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.model.StatisticsCondition;
import com.calnelor.monitoring.service.api.model.StatisticsInfo;
import com.calnelor.monitoring.service.api.model.StatisticsTab;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;

public interface StatisticsApi {

    /**
     * Takes no parameters, so the tab list does not depend on request input.
     */
    @ApiOperation(value = "获取所有统计栏", notes = "获取所有统计栏")
    @GetMapping("statistics/tabs")
    CommonResponse<List<StatisticsTab>> tabs();

    @ApiOperation(value = "统计关键指标", notes = "统计关键指标")
    @GetMapping("statistics/metrics")
    CommonResponse<List<StatisticsInfo>> metrics(StatisticsCondition condition);
}
