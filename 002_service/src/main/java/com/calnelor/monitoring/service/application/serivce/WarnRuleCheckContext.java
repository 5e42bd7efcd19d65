/*
 * Selects the warning-rule check for a ConfigType. Spring passes every
 * AbstractWarnRuleCheckService bean to the constructor, and each is stored under the type it
 * reports. choose returns the matching service or throws BusinessException.
 */
package com.calnelor.monitoring.service.application.serivce;

import com.google.common.collect.Maps;
import com.calnelor.general.utils.exception.BusinessException;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ConfigType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 各类型的预警规则处理工厂
 *
 */
@Service
public class WarnRuleCheckContext {

    private static final Logger log = LoggerFactory.getLogger(WarnRuleCheckContext.class);

    private final Map<ConfigType, AbstractWarnRuleCheckService> strategyMap = Maps.newHashMap();

    public WarnRuleCheckContext(final List<AbstractWarnRuleCheckService> abstractWarnRuleCheckServices) {
        // If two services report the same ConfigType, the later one in the list replaces the
        // earlier.
        abstractWarnRuleCheckServices.forEach(service -> strategyMap.put(service.configType(), service));
    }

    public AbstractWarnRuleCheckService choose(ConfigType configType) {
        // A null or unregistered configType finds nothing in the map and raises the
        // BusinessException rather than returning null.
        return Optional.ofNullable(strategyMap.get(configType)).orElseThrow(
                () -> new BusinessException("not found configType [{}] AbstractWarnRuleCheckService", new Object[]{configType})
        );
    }

}
