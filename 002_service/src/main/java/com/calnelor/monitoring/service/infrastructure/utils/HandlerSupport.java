/*
 * A Spring component holding shared helpers for chain-monitoring handlers. It decides a chain's
 * progress from the monitor points reported for a trace, and loads those points in batches through
 * trace relations. It merges trace status with index extension data, and wraps suppliers so
 * failures become error strings or run inside a transaction. It also turns raw relation maps (keys
 * nodeId, prevNodeIds, nextNodeIds, flowId) into NodeRelation and SegmentAttribute records,
 * checking them first. All collaborators are injected through the constructor into final fields,
 * and no other state is kept between calls.
 */
package com.calnelor.monitoring.service.infrastructure.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.general.utils.exception.BusinessException;
import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.MonitorEvent;
import com.calnelor.monitoring.service.application.serivce.ProgressCalculationContext;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainEventRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentAttributeMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.BusinessStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.ChainEventRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.NodeRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Segment;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.SegmentAttribute;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HandlerSupport {
    private static final Logger log = LoggerFactory.getLogger(HandlerSupport.class);
    private final SegmentAttributeMapper segmentAttributeMapper;
    private final EventMapper eventMapper;
    private final SegmentMapper segmentMapper;
    private final TraceRelationDao traceRelationDao;
    private final MonitorPointDao monitorPointDao;
    private final ChainEventRelationMapper chainEventRelationMapper;
    /**
     * Picks a relation strategy by chain type; only calcDoneProgress uses it, to read the segment
     * relations of event-group chains.
     */
    private final ProgressCalculationContext progressCalculationContext;

    /**
     * 返回完成进度
     */
    public Tuple2<ChainStatus, String> calcDoneProgress(MonitorEvent monitorEvent, Chain chain,
                                                        List<MonitorPointEntity> monitorPoints) {
        // Any point whose business status differs from the SUCCESS code fails the whole chain at
        // once, including a point with a null status. The message comes from whichever failing
        // point findAny returns, so with several failures it is not fixed.
        Optional<MonitorPointEntity> failMpOptional = monitorPoints.stream().filter(p ->
                !BusinessStatus.SUCCESS.getCode().equals(p.getBusinessStatus())).findAny();
        if (failMpOptional.isPresent()) {
            return Tuple.of(ChainStatus.FAIL, failMpOptional.get().getStatusMessage());
        }
        // Chains with direct event relations are judged by terminal flags; chains without them are
        // treated as built from event groups.
        List<ChainEventRelation> eventRelations = chainEventRelationMapper.findByChainId(chain.getId());
        if (CollectionUtils.isEmpty(eventRelations)) {
            // 说明：采用事件组形式创建的chain
            Set<String> evtTypes = monitorPoints.stream().map(MonitorPointEntity::getEventType).collect(Collectors.toSet());
            // Reads the segment-level relations of the chain definition through the event-group
            // strategy.
            List<NodeRelation> segmentRelations = progressCalculationContext.choose(ChainType.EVENT_GROUP_CHAIN).relations(chain.getChain(), null);
            if (CollectionUtils.isEmpty(segmentRelations)) {
                // With no relations there is no last segment to test, so the chain stays in
                // progress.
                return Tuple.of(ChainStatus.ING, "");
            }

            // The last segment is a relation with blank nextNodeIds; if several qualify, any one
            // is used.
            Optional<NodeRelation> lastSegmentRelationOptional = segmentRelations.stream().filter(s -> StringUtils.isBlank(s.getNextNodeIds())).findAny();
            if (lastSegmentRelationOptional.isPresent()) {
                List<SegmentAttribute> segmentAttributes = segmentAttributeMapper.findByGroupId(lastSegmentRelationOptional.get().getNodeId());
                if (org.apache.commons.collections.CollectionUtils.isNotEmpty(segmentAttributes)) {
                    // Inside that segment, the last event is the attribute with blank nextNodeIds.
                    // When none exists, an empty Event stands in so the type check below still
                    // runs.
                    Optional<SegmentAttribute> attributeOptional = segmentAttributes.stream().filter(s -> StringUtils.isBlank(s.getNextNodeIds())).findAny();
                    Event lastEvent = attributeOptional.map(a -> eventMapper.findOneById(a.getNodeId())).orElseGet(Event::new);
                    // DONE only when some monitor point reported the final event's type. For
                    // example, segments A→B, with B holding events e1→e2: the chain is done once a
                    // point carries e2's type.
                    if (evtTypes.contains(lastEvent.getEventType())) {
                        return Tuple.of(ChainStatus.DONE, "");
                    }
                }
            }
            // Every path that does not prove the last event was reached ends here as in progress.
            return Tuple.of(ChainStatus.ING, "");
        } else {
            //  通过最后的事件节点来判断
            Set<Long> eventIds = monitorPoints.stream().map(MonitorPointEntity::getEventRelationId).collect(Collectors.toSet());
            Optional<ChainEventRelation> terminalOptional = eventRelations.stream().filter(ChainEventRelation::getTerminal)
                    .filter(p -> eventIds.contains(p.getEventId())).findAny();
            if (terminalOptional.isPresent()) {
                return Tuple.of(ChainStatus.DONE, "");
            }
            // The incoming event's failure is checked only after the terminal test. An event that
            // fails after a terminal point was reached still yields DONE.
            if (!monitorEvent.isSuccess()) {
                return Tuple.of(ChainStatus.FAIL, monitorEvent.getStatusMessage());
            }
            return Tuple.of(ChainStatus.ING, "");
        }
    }

    /**
     * 合并trace状态和自定义的索引扩展数据
     */
    public Map mergeMap(TraceStatusEntity traceStatus, IndexDataExpand indexDataExpand) {
        // A null trace status starts from an empty map, and extension entries overwrite bean
        // entries with the same key. indexDataExpand itself must not be null.
        Map statusMap = null != traceStatus ? CommonUtils.bean2Map(traceStatus) : Maps.newHashMap();
        if (MapUtils.isNotEmpty(indexDataExpand.getExtend())) {
            statusMap.putAll(indexDataExpand.getExtend());
        }
        return statusMap;
    }


    /**
     * 合并trace状态和自定义的索引扩展数据
     */
    public TraceStatusEntity merge(TraceStatusEntity traceStatus, IndexDataExpand indexDataExpand) {
        // The round trip through a map lets extension keys that match TraceStatusEntity properties
        // override the stored status.
        return CommonUtils.map2Bean(mergeMap(traceStatus, indexDataExpand), TraceStatusEntity.class);
    }

    /**
     * 包装方法，执行失败返回错误信息
     */
    public <R> Either<String, R> wrapTry(Supplier<R> supplier, String error) {
        // A BusinessException's message is returned unchanged and not logged. Any other exception
        // is logged with its stack trace, and its message is appended to error with no separator:
        // "load failed: " plus "timeout" gives "load failed: timeout".
        try {
            return Either.right(supplier.get());
        } catch (BusinessException be) {
            return Either.left(be.getMessage());
        } catch (Exception e) {
            log.error("", e);
            return Either.left(error + e.getMessage());
        }
    }

    @OqsTransactional
    public <T> T callTx(Supplier<T> supplier) {
        return supplier.get();
    }

    /**
     * The supplier's work is rolled back when it throws a runtime exception. Like the other
     * wrappers, this holds only when called through the Spring proxy, not from within this class.
     */
    @Transactional(rollbackFor = RuntimeException.class)
    public <T> T callWithTx(Supplier<T> supplier) {
        return supplier.get();
    }

    @Transactional(rollbackFor = RuntimeException.class)
    public void callWithTx(Runnable runnable) {
        runnable.run();
    }

    /**
     * The trace is mapped to its OTLP trace ids first, then their monitor points are fetched. When
     * validate is set, the relation list is handed to ValidatorUtils.isEmpty with the error
     * message; either way, no relations gives an empty list.
     */
    public List<MonitorPointEntity> listMonitorPoints(String myTraceId, boolean validate) {
        List<TraceRelationEntity> traceRelations = traceRelationDao.findByMyTraceId(myTraceId);
        if (validate) {
            ValidatorUtils.isEmpty(traceRelations, "my-traceId[{}]未能找到关联的otlp-traceId", myTraceId);
        }
        if (CollectionUtils.isEmpty(traceRelations)) {
            return Collections.emptyList();
        }
        List<MonitorPointEntity> monitors = Lists.newArrayList();
        List<String> traceIds = traceRelations.stream().map(TraceRelationEntity::getOtlpTraceId).collect(Collectors.toList());
        // Trace ids are queried at most 50 per call. For example, 120 ids become partitions of 50,
        // 50 and 20, giving three queries whose results are appended in that order.
        final int limit = 50;
        int traceSize = CollectionUtils.size(traceIds);
        if (traceSize > limit) {
            log.info("发现超大myTraceId[{}]traceSize[{}]", myTraceId, traceSize);
            List<List<String>> partitions = Lists.partition(traceIds, limit);
            if (partitions.size() > 0) {
                for (List<String> tIds : partitions) {
                    monitors.addAll(monitorPointDao.findByTraceIds(tIds));
                }
            }
            return monitors;
        }
        // Up to 50 ids go out in a single query.
        return monitorPointDao.findByTraceIds(traceIds);
    }

    /**
     * Same as the two-argument form with validation switched on.
     */
    public List<MonitorPointEntity> listMonitorPoints(String myTraceId) {
        return listMonitorPoints(myTraceId, true);
    }

    /**
     * Distinct nodeIds are loaded in one query and keyed by segment id, with a later duplicate
     * replacing an earlier one. Ids with no stored segment are simply absent from the map, and an
     * empty result gives a new empty map.
     */
    public Map<Long, Segment> relationToGroupMap(List<Map<String, Object>> relations) {
        Set<Long> nodeIds = relations.stream().map(item -> MapUtils.getLong(item, "nodeId")).collect(Collectors.toSet());
        List<Segment> eventGroups = segmentMapper.findByIds(nodeIds);
        return CollectionUtils.isEmpty(eventGroups) ? Maps.newHashMap() : eventGroups.stream().collect(Collectors.toMap(Segment::getId, v -> v, (o, n) -> n));
    }

    /**
     * Same lookup as relationToGroupMap, but for events keyed by event id.
     */
    public Map<Long, Event> relationToMap(List<Map<String, Object>> relations) {
        Set<Long> nodeIds = relations.stream().map(item -> MapUtils.getLong(item, "nodeId")).collect(Collectors.toSet());
        List<Event> eventCollections = eventMapper.findByIds(nodeIds);
        return CollectionUtils.isEmpty(eventCollections) ? Maps.newHashMap() : eventCollections.stream().collect(Collectors.toMap(Event::getId, v -> v, (o, n) -> n));
    }

    /**
     * For EVENT_CHAIN, relations with blank nodeId are skipped and the remaining ids are loaded in
     * one query. The found count must equal the id count: ids {1,2,3} with only two events found
     * triggers the "missing node" validation. For EVENT_GROUP_CHAIN, each relation's group
     * attributes are loaded and then their events, two queries per relation, so an event shared by
     * groups appears more than once. Any other chain type returns an empty list.
     */
    public List<Event> compareAndCheckEvents(ChainType chainType, Map<String, Object> source, List<Map<String, Object>> target) {
        List<Event> eventCollections = Lists.newArrayList();
        if (ChainType.EVENT_CHAIN.equals(chainType)) {
            Set<Long> nodeIds = target.stream().filter(r -> StringUtils.isNotBlank(MapUtils.getString(r, "nodeId"))).map(r -> MapUtils.getLong(r, "nodeId")).collect(Collectors.toSet());
            eventCollections.addAll(eventMapper.findByIds(nodeIds));
            ValidatorUtils.validate(nodeIds.size() != eventCollections.size(), "关系节点上有不存在的节点!");
        }
        if (ChainType.EVENT_GROUP_CHAIN.equals(chainType)) {
            for (Map<String, Object> map : target) {
                List<SegmentAttribute> eventGroupRelations = segmentAttributeMapper.findByGroupId(MapUtils.getLong(map, "nodeId"));
                if (CollectionUtils.isEmpty(eventGroupRelations)) continue;
                Set<Long> eventIds = eventGroupRelations.stream().map(SegmentAttribute::getNodeId).collect(Collectors.toSet());
                eventCollections.addAll(eventMapper.findByIds(eventIds));
            }
        }
        return eventCollections;
    }

    /**
     * Reduces the checked events to their distinct event types.
     */
    public Set<String> compareAndCheck(ChainType chainType, Map<String, Object> source, List<Map<String, Object>> target) {
        List<Event> events = compareAndCheckEvents(chainType, source, target);
        return events.stream().map(Event::getEventType).collect(Collectors.toSet());
    }

    /**
     * Builds one NodeRelation per relation map, joining the prevNodeIds and nextNodeIds lists with
     * commas. The node label is the segment's group code, and stays unset when the id is not in
     * eventGroupMap.
     */
    public List<NodeRelation> convertByGroup(Long chainId, List<Map<String, Object>> relations, ChainType chainType, Map<Long, Segment> eventGroupMap) {
        List<NodeRelation> nodes = Lists.newArrayList();
        for (Map<String, Object> item : relations) {
            NodeRelation node = new NodeRelation();
            node.setChainId(chainId);
            node.setChainType(chainType.code());
            node.setNodeId(MapUtils.getLong(item, "nodeId"));
            node.setPrevNodeIds(CommonUtils.join((List) item.get("prevNodeIds"), ","));
            node.setNextNodeIds(CommonUtils.join((List) item.get("nextNodeIds"), ","));
            node.setFlowId(MapUtils.getString(item, "flowId"));
            Optional.ofNullable(eventGroupMap.get(node.getNodeId())).ifPresent(e -> node.setNode(e.getGroupCode()));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Same as convertByGroup, except the node label is the event type from eventCollectionMap.
     */
    public List<NodeRelation> convert(Long chainId, List<Map<String, Object>> relations, ChainType chainType, Map<Long, Event> eventCollectionMap) {
        List<NodeRelation> nodes = Lists.newArrayList();
        for (Map<String, Object> item : relations) {
            NodeRelation node = new NodeRelation();
            node.setChainId(chainId);
            node.setChainType(chainType.code());
            node.setNodeId(MapUtils.getLong(item, "nodeId"));
            node.setPrevNodeIds(CommonUtils.join((List) item.get("prevNodeIds"), ","));
            node.setNextNodeIds(CommonUtils.join((List) item.get("nextNodeIds"), ","));
            node.setFlowId(MapUtils.getString(item, "flowId"));
            Optional.ofNullable(eventCollectionMap.get(node.getNodeId())).ifPresent(e -> node.setNode(e.getEventType()));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Builds the event links inside one segment; these records carry the group id and no node
     * label.
     */
    public List<SegmentAttribute> convert(Long groupId, List<Map<String, Object>> relations) {
        List<SegmentAttribute> nodes = Lists.newArrayList();
        SegmentAttribute node;
        for (Map<String, Object> item : relations) {
            node = new SegmentAttribute();
            node.setGroupId(groupId);
            node.setNodeId(MapUtils.getLong(item, "nodeId"));
            node.setPrevNodeIds(CommonUtils.join((List) item.get("prevNodeIds"), ","));
            node.setNextNodeIds(CommonUtils.join((List) item.get("nextNodeIds"), ","));
            node.setFlowId(MapUtils.getString(item, "flowId"));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Compares distinct nodeId strings with the relation count. nodeIds "5","5","7" give 2
     * distinct out of 3, so the result is true. Relations lacking nodeId all count as the same
     * null value.
     */
    public boolean duplicateEvents(List<Map<String, Object>> relations) {
        long distinctCount = relations.stream().map(r -> MapUtils.getString(r, "nodeId")).distinct().count();
        return distinctCount < relations.size();
    }

    /**
     * Mutates the caller's body: the relation list is taken out and validated as non-empty. The
     * flow definition is then written back as a string via MapUtils.getString, which turns a
     * non-string value into its toString and an absent key into a null entry.
     */
    public List<Map<String, Object>> getNodeRelations(Map<String, Object> body) {
        List<Map<String, Object>> relations = (List<Map<String, Object>>) body.get("nodeRelation");
        ValidatorUtils.validate(CollectionUtils.isEmpty(relations), "节点信息不能为空!");
        body.remove("nodeRelation");
        String flowDefinition = MapUtils.getString(body, EntityMeta.EventChain.FLOW_DEFINITION.code());
        body.put(EntityMeta.EventChain.FLOW_DEFINITION.code(), flowDefinition);
        return relations;
    }

    /**
     * Loads every attribute of the listed groups and keys them by event node id. The merge
     * function runs only when one event belongs to two groups, and it alerts with both group
     * names. The collected map is discarded; only that check matters, and eventGroupMap must hold
     * every group being compared.
     */
    public void checkConflict(Map<Long, Segment> eventGroupMap, List<Map<String, Object>> relations) {
        List<Long> groupIds = relations.stream().map(r -> MapUtils.getLong(r, "nodeId")).collect(Collectors.toList());
        List<SegmentAttribute> eventGroupRelations = segmentAttributeMapper.findByGroupIds(groupIds);
        if (CollectionUtils.isNotEmpty(eventGroupRelations)) {
            eventGroupRelations.stream().collect(Collectors.toMap(SegmentAttribute::getNodeId, v -> v, (o1, n) -> {
                Segment group1 = eventGroupMap.get(o1.getGroupId());
                Segment group2 = eventGroupMap.get(n.getGroupId());
                ValidatorUtils.alert("环节[{}]和环节[{}]存在冲突!", group1.getGroupName(), group2.getGroupName());
                return n;
            }));
        }
    }

    /**
     * Constructor injection keeps every collaborator final and set once, before any helper is
     * called.
     */
    public HandlerSupport(SegmentAttributeMapper segmentAttributeMapper, EventMapper eventMapper, SegmentMapper segmentMapper, TraceRelationDao traceRelationDao, MonitorPointDao monitorPointDao, ChainEventRelationMapper chainEventRelationMapper, ProgressCalculationContext progressCalculationContext) {
        this.segmentAttributeMapper = segmentAttributeMapper;
        this.eventMapper = eventMapper;
        this.segmentMapper = segmentMapper;
        this.traceRelationDao = traceRelationDao;
        this.monitorPointDao = monitorPointDao;
        this.chainEventRelationMapper = chainEventRelationMapper;
        this.progressCalculationContext = progressCalculationContext;
    }
}
