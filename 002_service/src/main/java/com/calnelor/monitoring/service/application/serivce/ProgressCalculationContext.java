/*
 * Selects a progress calculation strategy by chain type: Spring passes every
 * AbstractProgressCalculationService bean to the constructor, each is keyed by its chainType(),
 * and choose returns the match or throws.
 */
package com.calnelor.monitoring.service.application.serivce;

import com.google.common.collect.Maps;
import com.calnelor.general.utils.exception.BusinessException;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ProgressCalculationContext {
    private static final Logger log = LoggerFactory.getLogger(ProgressCalculationContext.class);
    private final Map<ChainType, AbstractProgressCalculationService> strategyMap = Maps.newHashMap();

    public ProgressCalculationContext(List<AbstractProgressCalculationService> abstractProgressCalculationServices) {
        // If two services report the same chain type, the one later in the list replaces the
        // earlier, because put overwrites.
        abstractProgressCalculationServices.forEach(service -> this.strategyMap.put(service.chainType(), service));
    }

    public AbstractProgressCalculationService choose(ChainType chainType) {
        // A chain type with no registered service logs a warning and throws BusinessException, so
        // callers never receive null.
        return Optional.ofNullable(this.strategyMap.get(chainType)).orElseThrow(() -> {
            log.warn("not found chainType [{}] ProgressCalculationService", chainType);
            return new BusinessException("not found chainType [{}] ProgressCalculationService", chainType);
        });
    }
}
