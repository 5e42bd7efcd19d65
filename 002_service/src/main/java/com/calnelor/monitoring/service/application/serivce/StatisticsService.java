package com.calnelor.monitoring.service.application.serivce;

import com.calnelor.monitoring.service.api.model.StatisticsCondition;
import com.calnelor.monitoring.service.api.model.StatisticsInfo;

import java.util.List;

/**
 * 总体链路统计service
 */
public interface StatisticsService {

    /**
     * 获取统计数据
     * @return
     */
    List<StatisticsInfo> getStatistic(StatisticsCondition condition);

}
