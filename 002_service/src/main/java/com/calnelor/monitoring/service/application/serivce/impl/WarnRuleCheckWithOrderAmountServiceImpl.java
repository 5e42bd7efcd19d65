/*
 * Checks one warn rule for one company by totalling a monetary value from monitor points through
 * the DAO and raising an alarm when that total reaches the rule's configured value. The rule
 * supplies the day window and threshold, and the company supplies the tax number used in the query
 * and the name used in the subject.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import com.google.common.collect.Maps;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.application.domain.WarnRuleCheckResult;
import com.calnelor.monitoring.service.application.serivce.AbstractWarnRuleCheckService;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleCompanyEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleEntity;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.BusinessStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ConfigType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class WarnRuleCheckWithOrderAmountServiceImpl extends AbstractWarnRuleCheckService {

    private final MonitorPointDao monitorPointDao;

    @Override
    protected ConfigType configType() {
        return ConfigType._1;
    }

    @Override
    public WarnRuleCheckResult check(WarnRuleEntity ruleEntity, List<String> events,
                                                       WarnRuleCompanyEntity companyEntity, List<String> statusCodes) {
        // 累计周期内开票失败金额总值
        BigDecimal failedValue = monitorPointDao.sumByNeBusinessStatus(events, companyEntity.getTaxNo(),
                ruleEntity.getRecentDays(), BusinessStatus.SUCCESS, statusCodes);
        // The rule's config value becomes the threshold, and compareTo treats scale differences
        // such as 100 and 100.00 as equal.
        BigDecimal confValue = GeneralUtil.asBigDecimal(ruleEntity.getConfigValue());

        // The alarm also fires on equality: with threshold 500, a total of 500 alarms but 499.99
        // does not.
        WarnRuleCheckResult checkResult = WarnRuleCheckResult.builder()
                .alarmFlag(failedValue.compareTo(confValue) >= 0)
                .subject(String.format("【%s】订单累计开票失败金额大于%s", companyEntity.getTaxName(), confValue))
                .build();
        // Holder values are attached only to alarming results, so a non-alarm result gets no
        // holder here.
        if (checkResult.isAlarmFlag()) {
            Map<String, Object> holder = Maps.newHashMap();
            holder.put("failedNum", failedValue);
            holder.put("maxConf", confValue);
            checkResult.setHolder(holder);
        }
        return checkResult;
    }
}
