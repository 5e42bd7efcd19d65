/*
 * Builds the progress view of one trace along a chain of nodes. calculation loads the trace's
 * monitor points and asks the subclass for the chain's node relations. It then walks them
 * depth-first from the root nodes to give each a level. Receive status is filled in by the
 * subclass hook, or, for the chain code global_chain_xforce, by matching segments to product lines
 * of the events. Subclasses also supply the chain type, lookup by id and conversion.
 */
package com.calnelor.monitoring.service.application.serivce;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;
import com.calnelor.monitoring.service.api.model.NodeRelationDTO;
import com.calnelor.monitoring.service.infrastructure.enums.ReceiveStatusEnum;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.monitoring.service.infrastructure.utils.HandlerSupport;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.BusinessStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.NodeRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Segment;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 链路运算
 *
 */
public abstract class AbstractProgressCalculationService<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractProgressCalculationService.class);

    /**
     * 链路类型
     * @return
     */
    protected abstract ChainType chainType();

    /**
     * 获取当前链路节点关系
     * @param chain
     * @param progressDTO
     * @return
     */
    public abstract List<NodeRelation> relations(String chain, MonitorPointProgressDTO progressDTO);

    /**
     * 填充节点收数状态
     * @param targetRelations
     * @param nodeIds
     */
    public abstract void fillNodeReceiveStatus(List<NodeRelationDTO> targetRelations, List<Long> nodeIds, List<MonitorPointEntity> monitorPoints);

    /**
     * 获取模板
     * @param id
     * @return
     */
    public abstract T getChainById(Long id);


    /**
     * 计算当前节点
     *
     * @param chain
     * @param traceId
     * @return
     */
    public MonitorPointProgressDTO calculation(String chain, String traceId) {
        // chain must be non-null because it is compared with equals further down to detect the
        // global chain.
        ValidatorUtils.isNull(chain, "链路代码不能为空");
        MonitorPointProgressDTO progressDTO = new MonitorPointProgressDTO();
        progressDTO.setTraceId(traceId);

        // Fetched from the Spring context on each call; the same list feeds the event-type lookup
        // and every later status step.
        List<MonitorPointEntity> monitorPoints = SpringCtxUtil.getBean(HandlerSupport.class).listMonitorPoints(traceId);
        ValidatorUtils.isEmpty(monitorPoints, "未找到有效数据");

        //获取主节点实现
        List<NodeRelation> nodeRelations = relations(chain, progressDTO);

        // relations may also write into progressDTO, which is why the DTO is passed in before it
        // is returned.
        ValidatorUtils.isEmpty(nodeRelations, "未找到{}有效链路关系", chain);

        // 全局链路
        Map<String, List<Event>> productLineMap = Maps.newHashMap();
        // Only this exact chain code takes the product-line path; every other code uses the
        // subclass's fillNodeReceiveStatus.
        boolean globalChainFlag = chain.equals("global_chain_xforce");
        if (globalChainFlag) {
            // Distinct event types seen in this trace, used to load their Event definitions.
            Set<String> evtTypes = monitorPoints.stream().map(MonitorPointEntity::getEventType).collect(Collectors.toSet());
            List<Event> events = SpringCtxUtil.getBean(EventMapper.class).findByEventTypes(evtTypes);
            if (CollectionUtils.isNotEmpty(events)) {
                // Events without a product line are dropped; if none are found the map stays empty
                // and every global segment keeps status NOT.
                productLineMap = events.stream().filter(c -> null != c.getProductLine()).collect(Collectors.groupingBy(c -> c.getProductLine()));
            }
        }

        // Root nodes get level 0 and each edge followed adds one.
        int level = 0;

        List<NodeRelationDTO> targetRelations = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(nodeRelations)) {
            // Roots are relations with blank prevNodeIds; if every relation has a predecessor,
            // nothing is placed and the result has no relations.
            List<NodeRelation> roots = nodeRelations.stream().filter(n -> StringUtils.isBlank(n.getPrevNodeIds())).collect(Collectors.toList());
            calculationLevel(nodeRelations, roots, level, targetRelations);
        }

        if (CollectionUtils.isNotEmpty(targetRelations)) {
            // Relations with a null node id are left out of the status lookup but stay in the
            // returned list.
            List<Long> nodeIds = targetRelations.stream().filter(r -> r.getNodeId() != null).map(NodeRelationDTO::getNodeId).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(nodeIds)) {
                // 全局链路填充
                if (globalChainFlag) {
                    fillGlobalNodeReceiveStatus(productLineMap, targetRelations, nodeIds, monitorPoints);
                } else {
                    //填充节点状态
                    fillNodeReceiveStatus(targetRelations, nodeIds, monitorPoints);
                }
            }
        }
        // Set even when empty, so callers always receive a list.
        progressDTO.setRelations(targetRelations);
        return progressDTO;
    }

    /**
     * 填充全局链路节点状态
     * @param productLineMap
     * @param targetRelations
     * @param nodeIds
     * @param monitorPoints
     */
    private void fillGlobalNodeReceiveStatus(Map<String, List<Event>> productLineMap, List<NodeRelationDTO> targetRelations, List<Long> nodeIds,
                                             List<MonitorPointEntity> monitorPoints) {
        // Node ids of the global chain are looked up as segments.
        List<Segment> segments = SpringCtxUtil.getBean(SegmentMapper.class).findByIds(nodeIds);
        if (CollectionUtils.isEmpty(segments)) {
            // Returning here leaves every relation's receive status untouched, since the NOT
            // default below is not reached.
            log.warn("eventGroups isEmpty nodeIds[{}]", nodeIds);
            return;
        }

        // With duplicate segment ids the first one is kept.
        Map<Long, Segment> segmentMap = CollectionUtils.isEmpty(segments) ? Maps.newHashMap() :
                segments.stream().collect(Collectors.toMap(Segment::getId, v -> v, (o, n) -> o));

        for (NodeRelationDTO r : targetRelations) {
            // Every relation starts as NOT; only nodes whose segment code matches one of the five
            // cases below are re-evaluated.
            r.setReceiveStatus(ReceiveStatusEnum.NOT.getValue());

            Segment segment = segmentMap.get(r.getNodeId());
            if (null != segment) {
                // Node code and name are replaced with the segment's group code and name, which
                // the code checks below depend on.
                r.setNodeId(segment.getId());
                r.setNode(segment.getGroupCode());
                r.setNodeName(segment.getGroupName());
            }
            // Each segment code maps to one product line, e.g. a node whose segment group code is
            // global_seg_middleground reads events under "bill", and global_seg_tax reads "tax".
            if ("global_seg_tax".equals(r.getNode())) {
                setGlobalSegmentStatus(r, productLineMap.get("tax"), monitorPoints);
            }
            if ("global_seg_seller".equals(r.getNode())) {
                setGlobalSegmentStatus(r, productLineMap.get("seller"), monitorPoints);
            }
            if ("global_seg_purchaser".equals(r.getNode())) {
                setGlobalSegmentStatus(r, productLineMap.get("purchaser"), monitorPoints);
            }
            if ("global_seg_middleground".equals(r.getNode())) {
                setGlobalSegmentStatus(r, productLineMap.get("bill"), monitorPoints);
            }
            if ("global_seg_image".equals(r.getNode())) {
                setGlobalSegmentStatus(r, productLineMap.get("image"), monitorPoints);
            }
        }
    }

    /**
     * 设置全局段状态
     * @param nodeRl
     * @param events
     * @param monitorPoints
     */
    private void setGlobalSegmentStatus(NodeRelationDTO nodeRl, List<Event> events, List<MonitorPointEntity> monitorPoints) {
        // No events for this product line leaves the status at NOT.
        if (CollectionUtils.isEmpty(events)) {
            return;
        }

        Set<String> eventTypes = events.stream().map(Event::getEventType).collect(Collectors.toSet());

        // Counts points of this product line whose business status is not the SUCCESS code; a null
        // status counts as failed. Example: three matching points, one not SUCCESS, gives 1 and
        // ERROR.
        long countFailed = monitorPoints.stream().filter(m -> eventTypes.contains(m.getEventType()))
                .filter(m -> !BusinessStatus.SUCCESS.getCode().equals(m.getBusinessStatus())).count();
        // With zero failures the status is RECEIVED, even when no monitor point matched the
        // product line at all.
        nodeRl.setReceiveStatus(countFailed > 0 ? ReceiveStatusEnum.ERROR.getValue() : ReceiveStatusEnum.RECEIVED.getValue());
    }

    /**
     * 数据转换
     * @param entity
     * @return
     */
    public abstract MonitorPointProgressDTO convert(T entity);

    /**
     * 递归计算层级
     * @param nodeRelations
     * @param roots
     * @param level
     * @param targetRelations
     */
    public void calculationLevel(List<NodeRelation> nodeRelations, List<NodeRelation> roots, int level, List<NodeRelationDTO> targetRelations) {
        // Depth-first walk: each root is placed, then its successors are placed before the next
        // sibling root.
        for (NodeRelation root : roots) {
            // A node already placed is skipped, so it keeps the level of the first path that
            // reached it and cycles end. Example: A next "B,C", C next "B": A 0, B 1, C 1, and B
            // is not placed again from C.
            long count = targetRelations.stream().filter(r -> r.getNodeId().equals(root.getNodeId())).count();
            if (count > 0) {
                continue;
            }
            NodeRelationDTO relationDTO = new NodeRelationDTO();
            relationDTO.setId(root.getId());
            relationDTO.setLevel(level);
            relationDTO.setNodeId(root.getNodeId());
            relationDTO.setNode(root.getNode());
            // Comma-separated id strings become Long lists for the DTO.
            relationDTO.setPrevNodeIds(CommonUtils.split(root.getPrevNodeIds(), ",", GeneralUtil::asLong));
            relationDTO.setNextNodeIds(CommonUtils.split(root.getNextNodeIds(), ",", GeneralUtil::asLong));
            relationDTO.setFlowId(root.getFlowId());
            targetRelations.add(relationDTO);
            // The raw next-id string drives the recursion.
            String[] nextNodeIds = StringUtils.split(root.getNextNodeIds(), ",");
            if (ArrayUtils.isNotEmpty(nextNodeIds)) {
                for (String nextNodeId : nextNodeIds) {
                    // Next ids are matched as strings against each relation's node id; if several
                    // relations share that node id, only the first is placed, because the rest are
                    // skipped as duplicates.
                    List<NodeRelation> nextRoots = nodeRelations.stream().filter(n -> nextNodeId.equals(GeneralUtil.asString(n.getNodeId()))).collect(Collectors.toList());
                    // One level deeper per edge followed.
                    int nextLevel = level + 1;
                    calculationLevel(nodeRelations, nextRoots, nextLevel, targetRelations);
                }
            }
        }
    }
}
