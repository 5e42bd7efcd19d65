/*
 * Progress-calculation strategy for event chains. It reports ChainType.EVENT_CHAIN, loads
 * EventChain records through EventChainMapper, converts them with DataTranslator, and reads their
 * node relations. fillNodeReceiveStatus batch-loads the events named by the node ids and fills
 * each relation's type and name. When monitor points are supplied, it then derives a receive
 * status for each node by matching those points on event type. Names must be filled before status,
 * because the status match reads the node type set in that step.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import com.google.common.collect.Maps;
import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;
import com.calnelor.monitoring.service.api.model.NodeRelationDTO;
import com.calnelor.monitoring.service.application.serivce.AbstractProgressCalculationService;
import com.calnelor.monitoring.service.application.translator.DataTranslator;
import com.calnelor.monitoring.service.infrastructure.enums.ReceiveStatusEnum;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventChainMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.NodeRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.BusinessStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.EventChain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.NodeRelation;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * 事件任务进度计算
 *
 */
@Service
public class EventProgressCalculationServiceImpl extends AbstractProgressCalculationService<EventChain> {


    private final EventChainMapper eventChainMapper;
    private final EventMapper eventMapper;
    private final NodeRelationMapper nodeRelationMapper;
    private final DataTranslator dataTranslator;

    @Override
    public ChainType chainType() {
        return ChainType.EVENT_CHAIN;
    }

    @Override
    public List<NodeRelation> relations(String chain, MonitorPointProgressDTO progressDTO) {
        /*1.校验*/
        EventChain eventChain = eventChainMapper.findOneByChain(chain);
        // The chain is looked up by its code and checked, with the code in the message, before any
        // of its fields are copied.
        ValidatorUtils.isNull(eventChain, "未找到{}有效事件链路定义", chain);
        // Besides returning relations, this method writes the chain's id, code, name and flow
        // definition into the caller's progressDTO.
        progressDTO.setChainId(eventChain.getId());
        progressDTO.setChain(eventChain.getChain());
        progressDTO.setChainName(eventChain.getChainName());
        progressDTO.setFlowDefinition(eventChain.getFlowDefinition());
        /*2.获取关系*/
        return nodeRelationMapper.findByChainId(chainType(), eventChain.getId());
    }

    @Override
    public void fillNodeReceiveStatus(List<NodeRelationDTO> targetRelations, List<Long> nodeIds, List<MonitorPointEntity> monitorPoints) {
        /*1.获取节点名称*/
        List<Event> eventCollections = eventMapper.findByIds(nodeIds);
        // All events come from a single query. An empty result gives an empty map, and when ids
        // repeat the first event is kept.
        Map<Long, Event> eventMap = CollectionUtils.isEmpty(eventCollections) ? Maps.newHashMap() :
                eventCollections.stream().collect(Collectors.toMap(Event::getId, v -> v, (o, n) -> o));
        targetRelations.forEach(r -> {
            /*2.填充节点名称*/
            Event eventCollection = eventMap.get(r.getNodeId());
            // A relation whose node id has no matching event keeps its existing node fields, and
            // those fields then drive the status match below.
            if (null != eventCollection) {
                r.setNodeId(eventCollection.getId());
                r.setNode(eventCollection.getEventType());
                r.setNodeName(eventCollection.getEventName());
            }
            /*3.填充接收状态*/
            if (CollectionUtils.isNotEmpty(monitorPoints)) {
                // Status defaults to NOT only when monitor points are given. With a null or empty
                // list, as EventChainServiceImpl passes, the receive status is left as it was.
                r.setReceiveStatus(ReceiveStatusEnum.NOT.getValue());
                // Points are matched on event type against r.getNode(), the event type filled in
                // step 2, not on node id.
                Optional<MonitorPointEntity> received = monitorPoints.stream().filter(ef -> ef.getEventType().equals(r.getNode())).findAny();
                // A point counts as an error when its event type matches the node and its business
                // status is anything other than the SUCCESS code.
                Optional<MonitorPointEntity> hasError = monitorPoints.stream().filter(ef -> ef.getEventType().equals(r.getNode()))
                        .filter(ef -> ! BusinessStatus.SUCCESS.getCode().equals(ef.getBusinessStatus())).findAny();
                // Error outranks received. A node with one SUCCESS point and one failed point
                // becomes ERROR, a node with only SUCCESS points becomes RECEIVED, and a node with
                // no matching point stays NOT.
                if (hasError.isPresent()) {
                    r.setReceiveStatus(ReceiveStatusEnum.ERROR.getValue());
                } else if (received.isPresent()) {
                    r.setReceiveStatus(ReceiveStatusEnum.RECEIVED.getValue());
                }
            }
        });
    }

    @Override
    public EventChain getChainById(Long id) {
        // Looks up by primary id, unlike relations, which looks up by chain code.
        return eventChainMapper.findOneById(id);
    }

    @Override
    public MonitorPointProgressDTO convert(EventChain eventChain) {
        return dataTranslator.convert(eventChain);
    }

    public EventProgressCalculationServiceImpl(final EventChainMapper eventChainMapper, final EventMapper eventMapper,
                                               final NodeRelationMapper nodeRelationMapper,
                                               final DataTranslator dataTranslator) {
        this.eventChainMapper = eventChainMapper;
        this.eventMapper = eventMapper;
        this.nodeRelationMapper = nodeRelationMapper;
        this.dataTranslator = dataTranslator;
    }

}
