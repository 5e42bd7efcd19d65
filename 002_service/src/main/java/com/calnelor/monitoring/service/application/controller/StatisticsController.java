/*
 * Serves the statistics endpoints of the monitoring API. It builds the tab list from the
 * StatisticsPanelEnum constants and hands metric queries to StatisticsService. Both results are
 * wrapped in a CommonResponse with an empty message.
 */
package com.calnelor.monitoring.service.application.controller;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.StatisticsApi;
import com.calnelor.monitoring.service.api.model.StatisticsCondition;
import com.calnelor.monitoring.service.api.model.StatisticsInfo;
import com.calnelor.monitoring.service.api.model.StatisticsTab;
import com.calnelor.monitoring.service.application.serivce.StatisticsService;
import com.calnelor.monitoring.service.infrastructure.annotation.MonitoringApiV1;
import com.calnelor.monitoring.service.infrastructure.enums.StatisticsPanelEnum;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import lombok.AllArgsConstructor;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@MonitoringApiV1
@AllArgsConstructor
public class StatisticsController implements StatisticsApi {

  private final StatisticsService statisticsService;

  @Override
  public CommonResponse<List<StatisticsTab>> tabs() {
    // one tab per product line
    return CommonResponse.ok("",
        Stream.of(StatisticsPanelEnum.values()).filter(CommonUtils.distinctByKey(StatisticsPanelEnum::getProductLine))
            .map(panel -> new StatisticsTab(panel.getProductLine().getCode(), panel.getProductLine().getDesc()))
            .collect(Collectors.toList())
    );
  }

  @Override
  public CommonResponse<List<StatisticsInfo>> metrics(StatisticsCondition request) {
    // There is no check or mapping here: the condition goes to the service unchanged, and the
    // service's list becomes the payload.
    return CommonResponse.ok("", statisticsService.getStatistic(request));
  }
}
