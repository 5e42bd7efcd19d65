/*
 * Computes progress for event-group chains by loading a chain's node relations and marking each
 * relation node with a receive status and a time interval taken from monitor points. relations()
 * resolves the chain by its code, copies the chain's identity into the progress DTO and returns
 * the relations stored for that chain id. fillNodeReceiveStatus() enriches relation DTOs from
 * segments, then from segment attributes whose node has been replaced by the linked event's type,
 * so monitor points can be matched by event type. The configured ignore prefix filters event types
 * only for the interval step.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import com.google.common.collect.Maps;
import com.calnelor.general.utils.DateUtil;
import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;
import com.calnelor.monitoring.service.api.model.NodeRelationDTO;
import com.calnelor.monitoring.service.application.serivce.AbstractProgressCalculationService;
import com.calnelor.monitoring.service.application.translator.DataTranslator;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.CommonProperties;
import com.calnelor.monitoring.service.infrastructure.enums.ReceiveStatusEnum;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.NodeRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentAttributeMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.monitoring.service.infrastructure.utils.DateUtils;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.BusinessStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.NodeRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Segment;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.SegmentAttribute;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring bean for ChainType.EVENT_GROUP_CHAIN; all collaborators arrive through the constructor at
 * the end of the class.
 */
@Service
public class SegmentProgressCalculationServiceImpl
    extends AbstractProgressCalculationService<Chain> {

    private static final Logger log = LoggerFactory.getLogger(SegmentProgressCalculationServiceImpl.class);

    private final SegmentMapper segmentMapper;

    private final ChainMapper chainMapper;

    private final SegmentAttributeMapper segmentAttributeMapper;

    private final EventMapper eventMapper;

    private final NodeRelationMapper nodeRelationMapper;

    private final DataTranslator dataTranslator;

    /**
     * Supplies the event-type prefix that is left out when intervals between nodes are measured.
     */
    private final CommonProperties commonProperties;


    /**
     * Also used as the chain-type filter when node relations are loaded in relations().
     */
    @Override
    public ChainType chainType() {
        return ChainType.EVENT_GROUP_CHAIN;
    }

    /**
     * The progress DTO is optional; when it is null only the relation list is returned and no
     * chain fields are copied.
     */
    @Override
    public List<NodeRelation> relations(String chain,
        MonitorPointProgressDTO progressDTO) {
        Chain eventGroupChain = chainMapper.findOneByChain(chain);
        ValidatorUtils.isNull(eventGroupChain, "未找到{}有效环节链路定义", chain);

        if (null != progressDTO) {
            progressDTO.setChainId(eventGroupChain.getId());
            progressDTO.setChain(eventGroupChain.getChain());
            progressDTO.setChainName(eventGroupChain.getChainName());
            progressDTO.setFlowDefinition(eventGroupChain.getFlowDefinition());
        }

        return nodeRelationMapper.findByChainId(chainType(), eventGroupChain.getId());
    }

    /**
     * Every relation starts as NOT and keeps that status when no segments are found, no monitor
     * points are given, the node has no attributes, or none of its event types appear among the
     * monitor points.
     */
    @Override
    public void fillNodeReceiveStatus(List<NodeRelationDTO> targetRelations,
        List<Long> nodeIds, List<MonitorPointEntity> monitorPoints) {
        targetRelations.forEach(r -> r.setReceiveStatus(ReceiveStatusEnum.NOT.getValue()));
        var segments = segmentMapper.findByIds(nodeIds);
        if (CollectionUtils.isEmpty(segments)) {
            log.warn("eventGroups isEmpty nodeIds[{}]", nodeIds);
            return;
        }
        // On duplicate segment ids the merge function keeps the first segment.
        var segmentMap = CollectionUtils.isEmpty(segments) ? Maps.<Long, Segment>newHashMap() : segments.stream().collect(
            Collectors.toMap(Segment::getId, v -> v, (o, n) -> o));
        var relationMap = getEventGroupRelationMap(nodeIds);
        for (var r : targetRelations) {
            // Relations whose node id matches no segment keep their existing node code and name.
            var segment = segmentMap.get(r.getNodeId());
            if (null != segment) {
                r.setNodeId(segment.getId());
                r.setNode(segment.getGroupCode());
                r.setNodeName(segment.getGroupName());
            }

            if (CollectionUtils.isEmpty(monitorPoints)) {
                continue;
            }
            // Attributes are looked up by the relation's node id, which the previous block leaves
            // unchanged because it copies the segment's own id.
            var segmentAttributes = relationMap.get(r.getNodeId());
            if (CollectionUtils.isEmpty(segmentAttributes)) {
                continue;
            }

            // These are event types, since getEventGroupRelationMap overwrote each attribute's
            // node with its event's type; attributes whose event was not found keep their original
            // node value.
            var eventTypes = segmentAttributes.stream().map(SegmentAttribute::getNode).collect(Collectors.toList());

            // Each count passes the points through CommonUtils.distinctByKey on event type before
            // any status filter is applied.
            var countAll = monitorPoints.stream().filter(ef -> eventTypes.contains(ef.getEventType()))
                .filter(CommonUtils.distinctByKey(MonitorPointEntity::getEventType))
                .count();
            var countSuc = monitorPoints.stream().filter(ef -> eventTypes.contains(ef.getEventType()))
                .filter(CommonUtils.distinctByKey(MonitorPointEntity::getEventType))
                .filter(ef -> BusinessStatus.SUCCESS.getCode().equals(ef.getBusinessStatus()))
                .count();
            var countErr = monitorPoints.stream().filter(ef -> eventTypes.contains(ef.getEventType()))
                .filter(CommonUtils.distinctByKey(MonitorPointEntity::getEventType))
                .filter(ef -> !BusinessStatus.SUCCESS.getCode().equals(ef.getBusinessStatus()))
                .count();
            // Status rule, for example with attribute types A, B and C: successful points for all
            // three give RECEIVED; A successful and B failed give ERROR (countSuc 1 is not 3,
            // countErr 1); A successful alone gives WARN.
            if (countAll > 0) {
                if (countSuc == eventTypes.size()) {
                    r.setReceiveStatus(ReceiveStatusEnum.RECEIVED.getValue());
                } else if (countErr > 0) {
                    r.setReceiveStatus(ReceiveStatusEnum.ERROR.getValue());
                } else {
                    r.setReceiveStatus(ReceiveStatusEnum.WARN.getValue());
                }
            }

            // Only the first previous node is used to measure the interval; relations without a
            // previous node get no interval set here.
            if (CollectionUtils.isEmpty(r.getPrevNodeIds())) {
                continue;
            }

            // A previous node with no attributes yields an empty list, which leaves the interval
            // at "0".
            var firstSegmentAttrs = relationMap.getOrDefault(r.getPrevNodeIds().get(0), Collections.emptyList());
            Stream<SegmentAttribute> firstStream;
            Stream<SegmentAttribute> secondStream;
            // The prefix filter affects only the interval calculation, not the status counts
            // above, so prefixed event types still count toward the receive status.
            if (StringUtils.isNotBlank(commonProperties.getIgnoreEvtPrefix())) {
                firstStream = firstSegmentAttrs.stream()
                    .filter(s -> !s.getNode().startsWith(commonProperties.getIgnoreEvtPrefix()));
                secondStream = segmentAttributes.stream()
                    .filter(s -> !s.getNode().startsWith(commonProperties.getIgnoreEvtPrefix()));
            } else {
                firstStream = firstSegmentAttrs.stream();
                secondStream = segmentAttributes.stream();
            }

            var firstEvtTypes = firstStream
                .map(SegmentAttribute::getNode).collect(Collectors.toList());
            // findFirst takes the first matching point in list order, not the earliest by business
            // time.
            var firstMonitorOptional = monitorPoints.stream()
                .filter(ef -> firstEvtTypes.contains(ef.getEventType())).findFirst();

            var secondEvtTypes = secondStream
                .map(SegmentAttribute::getNode).collect(Collectors.toList());
            var secondMonitorOptional = monitorPoints.stream()
                .filter(ef -> secondEvtTypes.contains(ef.getEventType())).findFirst();

            // The interval is the second node's business time minus the first node's, in
            // milliseconds; for example 10:00:00 and 10:05:00 give 300000, which is passed to
            // DateUtils.diff as two LocalDateTime values.
            if (firstMonitorOptional.isPresent() && secondMonitorOptional.isPresent()) {
                var first = firstMonitorOptional.get();
                var second = secondMonitorOptional.get();
                var d1 = first.getBusinessTime().getTime();
                var d2 = second.getBusinessTime().getTime();
                var interval = d2 - d1;
                // A zero or negative difference, meaning the current node was not later than its
                // predecessor, is reported as "0" rather than formatted.
                r.setInterval(interval > 0 ? DateUtils.diff(
                    DateUtil.toLocalDateTime(d1), DateUtil.toLocalDateTime(d2)) : "0");

            } else {
                // Either side lacking a matching monitor point also yields "0".
                r.setInterval("0");
            }
        }
    }

    @Override
    public Chain getChainById(Long id) {
        return chainMapper.findOneById(id);
    }

    @Override
    public MonitorPointProgressDTO convert(Chain eventGroupChain) {
        return dataTranslator.convert(eventGroupChain);
    }

    /**
     * Builds a map from group id to that group's attributes, first rewriting each attribute's node
     * to the event type of the event its nodeId points to; the attribute entities returned by the
     * mapper are modified in place.
     */
    private Map<Long, List<SegmentAttribute>> getEventGroupRelationMap(List<Long> groupIds) {
        var eventGroupRelations = segmentAttributeMapper.findByGroupIds(groupIds);
        if (CollectionUtils.isEmpty(eventGroupRelations)) {
            // No attributes for the given groups gives an empty mutable map, so callers see null
            // for every node id.
            return Maps.newHashMap();
        }

        var eventIds = eventGroupRelations.stream().map(SegmentAttribute::getNodeId).collect(Collectors.toList());
        List<Event> eventCollections = eventMapper.findByIds(eventIds);
        // On duplicate event ids the first event is kept; an empty lookup leaves every attribute's
        // node untouched.
        var eventMap = CollectionUtils.isEmpty(eventCollections) ? Maps.<Long, Event>newHashMap() : eventCollections.stream().collect(
            Collectors.toMap(Event::getId, v -> v, (o, n) -> o));
        for (var eventGroupRelation : eventGroupRelations) {
            Optional.ofNullable(eventMap.get(eventGroupRelation.getNodeId()))
                .ifPresent(c -> eventGroupRelation.setNode(c.getEventType()));
        }
        // Groups attributes under their groupId, which fillNodeReceiveStatus looks up with
        // relation node ids and previous node ids.
        return eventGroupRelations.stream().collect(Collectors.groupingBy(SegmentAttribute::getGroupId));
    }


    public SegmentProgressCalculationServiceImpl(
        final SegmentMapper segmentMapper,
        final ChainMapper chainMapper,
        final SegmentAttributeMapper segmentAttributeMapper,
        final EventMapper eventMapper,
        final NodeRelationMapper nodeRelationMapper,
        final DataTranslator dataTranslator,
        final CommonProperties commonProperties) {
        this.segmentMapper = segmentMapper;
        this.chainMapper = chainMapper;
        this.segmentAttributeMapper = segmentAttributeMapper;
        this.eventMapper = eventMapper;
        this.nodeRelationMapper = nodeRelationMapper;
        this.dataTranslator = dataTranslator;
        this.commonProperties = commonProperties;
    }
}
