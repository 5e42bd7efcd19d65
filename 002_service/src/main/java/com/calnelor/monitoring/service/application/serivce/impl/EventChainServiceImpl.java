/*
 * Builds the progress view of one chain. The chain type picks a calculation strategy from
 * ProgressCalculationContext, and that strategy loads the chain by id and converts it to a
 * MonitorPointProgressDTO. The chain's node relations are then read, ordered into levels from
 * their root nodes, given node details, and attached to the DTO. The detail step receives a null
 * monitor-point list.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import com.google.common.collect.Lists;
import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;
import com.calnelor.monitoring.service.api.model.NodeRelationDTO;
import com.calnelor.monitoring.service.application.serivce.AbstractProgressCalculationService;
import com.calnelor.monitoring.service.application.serivce.EventChainService;
import com.calnelor.monitoring.service.application.serivce.ProgressCalculationContext;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.NodeRelationMapper;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.NodeRelation;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 业务链服务
 *
 */
@Service
public class EventChainServiceImpl implements EventChainService {
    private static final Logger log = LoggerFactory.getLogger(EventChainServiceImpl.class);


    private final ProgressCalculationContext progressCalculationContext;
    private final NodeRelationMapper nodeRelationMapper;

    @Override
    public MonitorPointProgressDTO getEventChain(ChainType chainType, Long chainId) {
        /*1.校验*/
        ValidatorUtils.isNull(chainId, "链路Id不能为空!");
        /*2.获取链*/
        AbstractProgressCalculationService calculationService = progressCalculationContext.choose(chainType);
        // The chain comes back as an untyped Object, so this method works for whatever strategy
        // the context returns.
        Object chainObj = calculationService.getChainById(chainId);
        // Checks that the chain exists before convert is called on it.
        ValidatorUtils.isNull(chainObj, "链路不存在!");
        MonitorPointProgressDTO progressDTO = calculationService.convert(chainObj);
        List<NodeRelationDTO> targetRelations = Lists.newArrayList();
        // Starting depth handed to calculationLevel along with the root relations.
        int level = 0;
        /*3.计算节点层级*/
        List<NodeRelation> nodeRelations = nodeRelationMapper.findByChainId(chainType, chainId);
        if (CollectionUtils.isNotEmpty(nodeRelations)) {
            // Roots are relations with a blank prevNodeIds, meaning no node precedes them. If
            // every relation lists a predecessor, the root list is empty.
            List<NodeRelation> roots = nodeRelations.stream().filter(n -> StringUtils.isBlank(n.getPrevNodeIds())).collect(Collectors.toList());
            progressCalculationContext.choose(chainType).calculationLevel(nodeRelations, roots, level, targetRelations);
        }
        // targetRelations now holds what calculationLevel collected. Entries without a node id are
        // dropped so the detail lookup only receives real ids, and an empty id list skips that
        // step entirely.
        List<Long> nodeIds = targetRelations.stream().filter(r -> r.getNodeId() != null).map(NodeRelationDTO::getNodeId).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            /*4.填充节点名称状态*/
            progressCalculationContext.choose(chainType).fillNodeReceiveStatus(targetRelations, nodeIds, null);
        }

        // The list is set even when it is empty, so a chain without relations still returns a DTO
        // carrying an empty list rather than null.
        progressDTO.setRelations(targetRelations);
        return progressDTO;
    }

    public EventChainServiceImpl(final ProgressCalculationContext progressCalculationContext, final NodeRelationMapper nodeRelationMapper) {
        this.progressCalculationContext = progressCalculationContext;
        this.nodeRelationMapper = nodeRelationMapper;
    }


}
