/*
 * Lists the chains that the mapper reports as enabled and hands them to the shared DataTranslator
 * to become API DTOs, with no filtering or validation of its own.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import com.calnelor.monitoring.service.api.model.ChainDTO;
import com.calnelor.monitoring.service.application.serivce.ChainService;
import com.calnelor.monitoring.service.application.translator.DataTranslator;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainMapper;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 链定义
 *
 */
@Service
public class ChainServiceImpl implements ChainService {
    private static final Logger log = LoggerFactory.getLogger(ChainServiceImpl.class);

    private final ChainMapper chainMapper;
    private final DataTranslator dataTranslator;

    @Override
    public List<ChainDTO> listChains() {
        List<Chain> chains = chainMapper.findAllEnabled();
        return dataTranslator.convertChains(chains);
    }

    /**
     * Spring injects both collaborators through this sole constructor, and both are final, so the
     * service holds no mutable state between calls.
     */
    public ChainServiceImpl(final ChainMapper chainMapper, final DataTranslator dataTranslator) {this.chainMapper = chainMapper;
        this.dataTranslator = dataTranslator;
    }
}
