/*
 * Builds dashboard statistics from the panels in StatisticsPanelEnum, optionally narrowed by
 * product line code and panel type. The date range defaults to today. Each selected panel computes
 * one StatisticsInfo from the condition. Results are grouped per product line in a hash map and
 * then flattened, so their order across product lines follows the map's iteration order, not the
 * enum order.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import cn.hutool.core.date.DateUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.monitoring.service.api.model.StatisticsCondition;
import com.calnelor.monitoring.service.api.model.StatisticsInfo;
import com.calnelor.monitoring.service.application.serivce.StatisticsService;
import com.calnelor.monitoring.service.infrastructure.enums.StatisticsPanelEnum;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ProductLine;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class StatisticsServiceImpl implements StatisticsService {

    private static final Logger log = LoggerFactory.getLogger(StatisticsServiceImpl.class);

    @Override
    public List<StatisticsInfo> getStatistic(StatisticsCondition condition) {

        // Defaults are written into the caller's condition object, so the caller sees the filled
        // dates afterwards.
        initDefault(condition);
        var statisticsInfos = Lists.<StatisticsInfo>newArrayList();
        var statisticsMap = Maps.<ProductLine, List<StatisticsInfo>>newHashMap();

        var stream = Stream.of(StatisticsPanelEnum.values());

        if (StringUtils.isNotBlank(condition.getProductLine())) {
            stream = stream.filter(p -> p.getProductLine().getCode().equals(condition.getProductLine()));
        }

        // A blank type selects every panel left after the product line filter; a given type
        // selects at most one panel whose value equals it.
        if (StringUtils.isBlank(condition.getType())) {
            stream.forEach(s -> statistics(condition, statisticsMap, s));
        } else {
            stream.filter(s -> condition.getType().equals(s.getValue()))
                .findAny()
                .ifPresent(s -> statistics(condition, statisticsMap, s));
        }

        // Each product line's list is appended whole, so panels of one product line stay together
        // in the result.
        statisticsMap.forEach((k, v) -> statisticsInfos.addAll(v));
        return statisticsInfos;
    }

    private void statistics(StatisticsCondition condition, Map<ProductLine, List<StatisticsInfo>> statisticsMap,
                            StatisticsPanelEnum s) {
        // Lists are created on first use per product line; the panel result is added to the shared
        // list stored in the map.
        var statistics = statisticsMap.get(s.getProductLine());
        if (CollectionUtils.isEmpty(statistics)) {
            statistics = Lists.newArrayList();
            statisticsMap.put(s.getProductLine(), statistics);
        }

        statistics.add(s.get(condition));
    }

    /**
     * Each bound is defaulted on its own, using epoch milliseconds. If only startDate is given,
     * endDate becomes the end of the current day and startDate is kept as given.
     */
    private void initDefault(StatisticsCondition request) {
        if (null == request.getStartDate()) {
            request.setStartDate(DateUtil.beginOfDay(new Date()).getTime());
        }

        if (null == request.getEndDate()) {
            request.setEndDate(DateUtil.endOfDay(new Date()).getTime());
        }
    }
}
