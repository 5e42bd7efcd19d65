/*
 * Handles create, update and delete commands for segment entities, each one routed here by a query
 * condition on the metadata code 'segment'. Each command checks its body through ValidatorUtils
 * and HandlerSupport first, then does its writes inside handlerSupport.callTx, and
 * handlerSupport.wrapTry turns the whole run into an Either with a fixed failure message. A
 * segment owns node relations stored as segment attribute rows keyed by its id, and it can own a
 * generated event whose type is "auto_" plus its group code. The private generateDefaultEvent
 * overloads create that event, then point the flow definition JSON and every relation at its new
 * id.
 */
package com.calnelor.monitoring.service.application.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.SettingProperties;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.NodeRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentAttributeMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentMapper;
import com.calnelor.monitoring.service.infrastructure.utils.HandlerSupport;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.NodeRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Segment;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.SegmentAttribute;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

@Service
public class SegmentHandler extends DefaultEntityServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(SegmentHandler.class);

    /**
     * Supplies the chain relation map that compareAndCheck checks event-chain relations against.
     */
    private final SettingProperties settingProperties;
    private final SegmentMapper segmentMapper;
    private final SegmentAttributeMapper segmentAttributeMapper;
    private final NodeRelationMapper nodeRelationMapper;
    private final EventMapper eventMapper;
    private final HandlerSupport handlerSupport;

    /**
     * Only commands whose metadata code equals 'segment' reach this handler; the result is the new
     * segment id.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('segment')")
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        return handlerSupport.wrapTry(() -> {
            String groupCode = MapUtils.getString(cmd.getBody(), EntityMeta.Segment.GROUP_CODE.code());
            ValidatorUtils.isBlank(groupCode, "环节代码不能为空!");
            String productLine  = MapUtils.getString(cmd.getBody(), EntityMeta.Segment.PRODUCT_LINE.code());
            ValidatorUtils.isBlank(productLine,"环节所属产线不能为空!");
            // The cast needs a Boolean in the body; when the key is absent it falls back to false.
            boolean isGenDefaultEvent = (boolean) cmd.getBody().getOrDefault(EntityMeta.Segment.IS_GEN_DEFAULT_EVENT.code(), false);
            // The relations travel inside the body under "nodeRelation" but are stored as separate
            // attribute rows, not as a segment column.
            List<Map<String, Object>> relations = (List<Map<String,Object>>)cmd.getBody().get("nodeRelation");
            ValidatorUtils.validate(CollectionUtils.isEmpty(relations), "环节必须包含一个事件!");
            // Removed before segmentMapper.insert(cmd.getBody()), so the relation list is not
            // handed to the segment insert.
            cmd.getBody().remove("nodeRelation");
            Segment segment = segmentMapper.findOneByGroupCode(groupCode);
            ValidatorUtils.isNotNull(segment, "环节[{}]已存在!", groupCode);
            // Duplicates are checked on the nodeIds as sent; in the generated-event path those ids
            // are overwritten later anyway.
            boolean duplicate = handlerSupport.duplicateEvents(relations);
            ValidatorUtils.validate(duplicate, "环节里的事件节点不允许重复");
            // With a generated event the caller's chain is not checked, and EVENT_TYPES is not
            // filled in here.
            if(!isGenDefaultEvent){
                Set<String> eventTypes = handlerSupport.compareAndCheck(ChainType.EVENT_CHAIN, settingProperties.getChainRelationMap(), relations);
                // The set from compareAndCheck is stored as one comma-joined string, for example
                // types {a, b} become "a,b" in any set order.
                cmd.getBody().put(EntityMeta.Segment.EVENT_TYPES.code(),String.join(",",eventTypes));
            }
            // All checks above run before this block, so if one throws, no event, segment or
            // attribute row is written.
            return handlerSupport.callTx(() -> {
                if(isGenDefaultEvent){
                    // Must run before the insert because it writes the rewritten flow definition
                    // into the body and sets each relation's nodeId.
                    generateDefaultEvent(cmd, relations);
                }
                long groupId = segmentMapper.insert(cmd.getBody());
                // The relations are tied to the id just returned by the insert, so they can only
                // be converted after it.
                int relationRows = segmentAttributeMapper.insertBatch(handlerSupport.convert(groupId, relations));
                log.info("环节创建成功 groupCode[{}] groupId[{}] relationRows[{}]",groupCode, groupId, relationRows);
                return groupId;
            });
        }, "环节创建失败!");
    }

    /**
     * For group code "order" the event type is "auto_order", and the event name is copied from the
     * group name.
     */
    private void generateDefaultEvent(SingleCreateCmd cmd, List<Map<String, Object>> relations) {
        String eventType = "auto_"+MapUtils.getString(cmd.getBody(), EntityMeta.Segment.GROUP_CODE.code());
        Event event = eventMapper.findOneByEventType(eventType);
        if(null!=event){
            // Reports an event with the same generated type as already existing.
            ValidatorUtils.alert("默认生成的事件类型[{}]已存在!", eventType);
        }
        event = new Event();
        event.setEventType(eventType);
        String eventName = MapUtils.getString(cmd.getBody(), EntityMeta.Segment.GROUP_NAME.code());
        event.setEventName(eventName);
        event.setDescription("系统自动根据环节生成");
        long eventId = eventMapper.insert(event);
        //变更流程图定义，替换新生成的id
        JSONObject fdObj = updateFlowDefinition(cmd.getBody(), eventId).getT2();
        cmd.getBody().put(EntityMeta.Segment.FLOW_DEFINITION.code(), fdObj.toJSONString());
        //添加事件节点关系时关联此事件
        for(Map<String,Object> relation : relations){
            // Every relation gets the same new event id, so all node relations of the segment
            // point at the one generated event.
            relation.put("nodeId", eventId);
        }
    }

    /**
     * Parses the flow definition, stamps every cell with the generated event type and the group
     * name, and sets the cell id to eventId when one is given. The returned Long is the id read
     * back from the last cell, or null when "cells" is empty.
     */
    private Tuple2<Long, JSONObject> updateFlowDefinition(Map<String, Object> map, Long eventId) {
        String eventType = "auto_"+MapUtils.getString(map, EntityMeta.Segment.GROUP_CODE.code());
        String eventName = MapUtils.getString(map, EntityMeta.Segment.GROUP_NAME.code());
        String flowDefinition = MapUtils.getString(map, EntityMeta.Segment.FLOW_DEFINITION.code());
        JSONObject fdObj = JSON.parseObject(flowDefinition);
        Long evtId = null;
        // Each cell must carry attrs.text.textWrap, since the chain of getJSONObject calls
        // dereferences each step.
        for(Object cell : fdObj.getJSONArray("cells")){
            JSONObject cellObj = (JSONObject) cell;
            //set新值
            JSONObject textWrap = cellObj.getJSONObject("attrs")
                    .getJSONObject("text")
                    .getJSONObject("textWrap");
            textWrap.put("eventType",eventType);
            textWrap.put("text",eventName);
            // The group name is written twice per cell: as the textWrap text and as the cell's
            // "data" value.
            cellObj.put("data",eventName);
            if(null!=eventId){
                textWrap.put("id", GeneralUtil.asString(eventId));
            }
            // Overwritten on every pass, so only the last cell's id ends up in the tuple.
            evtId = textWrap.getLong("id");
        }
        return Tuples.of(evtId,fdObj);
    }

    /**
     * Update variant: removes the event generated for the stored group code and then creates one
     * for the group code in the body, so a renamed segment does not keep its old auto event.
     */
    private void generateDefaultEvent(SingleUpdateCmd cmd, List<Map<String, Object>> relations){
        String eventType = "auto_"+MapUtils.getString(cmd.getBody(), EntityMeta.Segment.GROUP_CODE.code());
        Long segId = MapUtils.getLong(cmd.getBody(), EntityMeta.Segment.ID.code());
        Segment segment = segmentMapper.findOneById(segId); //因为eventType合并在groupCode
        ValidatorUtils.isNull(segment, "环节[{}]不存在!", segId);
        // Built from the stored segment, not the body, so it names the event created under the
        // previous group code.
        String oldEventType = "auto_"+segment.getGroupCode();
        //因为自动生成的code前缀定死故可以直接删除
        eventMapper.deleteByEventType(oldEventType);
        //校验新生成的code不存在
        Event event = eventMapper.findOneByEventType(eventType);
        if(null!=event){
            ValidatorUtils.alert("默认生成的事件类型[{}]已存在!", eventType);
        }
        event = new Event();
        event.setEventType(eventType);
        String eventName = MapUtils.getString(cmd.getBody(), EntityMeta.Segment.GROUP_NAME.code());
        event.setEventName(eventName);
        event.setDescription("系统自动根据环节生成");
        long eventId = eventMapper.insert(event);
        //变更流程图定义，替换新生成的id
        JSONObject fdObj = updateFlowDefinition(cmd.getBody(), eventId).getT2();
        cmd.getBody().put(EntityMeta.Segment.FLOW_DEFINITION.code(), fdObj.toJSONString());
        //添加事件节点关系时关联此事件
        for(Map<String,Object> relation : ListUtils.emptyIfNull(relations)){
            relation.put("nodeId", eventId);
        }
    }

    /**
     * The result is the row count from segmentMapper.updateById.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('segment')")
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        return handlerSupport.wrapTry(() -> {
            boolean isGenDefaultEvent = (boolean) cmd.getBody().getOrDefault(EntityMeta.Segment.IS_GEN_DEFAULT_EVENT.code(), false);
            Long id = MapUtils.getLong(cmd.getBody(), EntityMeta.Segment.ID.code());
            ValidatorUtils.isNull(id,"环节Id不能为空!");
            String groupCode = MapUtils.getString(cmd.getBody(), EntityMeta.Segment.GROUP_CODE.code());
            // Uniqueness is checked only when a group code is sent, against every segment except
            // this id, so keeping the same code passes.
            if(StringUtils.isNotBlank(groupCode)){
                Segment segment = segmentMapper.findOneExcludeId(id, groupCode);
                ValidatorUtils.isNotNull(segment, "环节[{}]已存在!", groupCode);
            }
            List<Map<String, Object>> relations = (List<Map<String,Object>>)cmd.getBody().get("nodeRelation");
            // Removed so the relation list is not part of the body passed to updateById.
            cmd.getBody().remove("nodeRelation");
            //若传了关系则校验
            if(CollectionUtils.isNotEmpty(relations)){
                boolean duplicate = handlerSupport.duplicateEvents(relations);
                ValidatorUtils.validate(duplicate, "环节里的事件节点不允许重复");
                if(!isGenDefaultEvent){
                    handlerSupport.compareAndCheck(ChainType.EVENT_CHAIN, settingProperties.getChainRelationMap(), relations);
                }
            }
            return handlerSupport.callTx(() -> {
                if(isGenDefaultEvent){
                    generateDefaultEvent(cmd, relations);
                }
                int delRows = 0;
                int batchInsertRows = 0;
                // A non-empty list replaces the segment's relations entirely: all existing
                // attribute rows for this id are deleted, then the new list is inserted.
                if(CollectionUtils.isNotEmpty(relations)){
                    List<SegmentAttribute> segmentRelations = segmentAttributeMapper.findByGroupId(id);
                    if(CollectionUtils.isNotEmpty(segmentRelations)){
                        delRows = segmentAttributeMapper.deleteBatch(segmentRelations.stream().map(SegmentAttribute::getId).collect(Collectors.toList()));
                    }
                    batchInsertRows = segmentAttributeMapper.insertBatch(handlerSupport.convert(id, relations));
                }
                // Runs last, after the flow definition may have been rewritten into the body by
                // generateDefaultEvent.
                int ret = segmentMapper.updateById(cmd.getBody(), id);
                log.info("事件链路修改成功 groupCode[{}] chainId[{}] delRows[{}] batchInsertRows[{}]", groupCode, id, delRows, batchInsertRows);
                return ret;
            });
        }, "环节修改失败!");
    }

    @QueryHandler(condition = "msg.getMetaData().get('code').equals('segment')")
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        return handlerSupport.wrapTry(() -> {
            /**
             * 1.通过id找到group code
             * 2.尝试删除事件
             */
            Long id = GeneralUtil.asLong(cmd.getId());
            // The command id goes through GeneralUtil.asLong, and a null result is reported as a
            // missing segment id.
            ValidatorUtils.isNull(id,"环节Id不能为空!");
            Segment segment = segmentMapper.findOneById(id);
            ValidatorUtils.isNull(segment,"环节[{}]不存在", id);
            // The segment's own id is looked up as a node id in the relation table; any hit blocks
            // the delete.
            NodeRelation nodeRelation = nodeRelationMapper.findOneByNodeId(id);
            // The chain type is used only in the error message; Optional keeps this line from
            // dereferencing a null relation.
            String chainType = Optional.ofNullable(nodeRelation).map(NodeRelation::getChainType).orElse(null);
            ValidatorUtils.isNotNull(nodeRelation, "该环节:{}已在链路关系[{}]上使用无法删除!", id, chainType);
            // Every segment is treated as possibly owning an auto event, so the delete is tried
            // even if none was generated.
            String eventType = "auto_"+segment.getGroupCode();
            return handlerSupport.callTx(() -> {
                // Returns zero rows when the segment never had a generated event; that does not
                // stop the delete.
                int rows = eventMapper.deleteByEventType(eventType);
                log.info("删除环节:{} 影像行数[{}]", eventType,rows);
                List<SegmentAttribute> segmentRelations = segmentAttributeMapper.findByGroupId(id);
                if(CollectionUtils.isNotEmpty(segmentRelations)){
                    segmentAttributeMapper.deleteBatch(segmentRelations.stream().map(SegmentAttribute::getId).collect(Collectors.toList()));
                }
                // Deletes the segment row last, after its event and attribute rows, and returns
                // its row count as the result.
                return segmentMapper.deleteById(id);
            });
        }, "环节删除失败!");
    }

    /**
     * Takes all collaborators through the constructor, and each field is final.
     */
    public SegmentHandler(final SettingProperties settingProperties,
                          final SegmentMapper segmentMapper,
                          final SegmentAttributeMapper segmentAttributeMapper,
                          final NodeRelationMapper nodeRelationMapper,
                          final EventMapper eventMapper,
                          final HandlerSupport handlerSupport) {
        this.settingProperties = settingProperties;
        this.segmentMapper = segmentMapper;
        this.segmentAttributeMapper = segmentAttributeMapper;
        this.nodeRelationMapper = nodeRelationMapper;
        this.eventMapper = eventMapper;
        this.handlerSupport = handlerSupport;
    }
}
