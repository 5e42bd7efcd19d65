/*
 * Handles search, create, update and delete commands for chain entities; each is routed here when
 * the message metadata code equals "chain". Search delegates to the base handler, then adds the
 * end event to each row by taking the chain's last segment relation and that segment's last
 * attribute. Create and update check the body, its node relations, its events and group conflicts
 * through HandlerSupport before any write. Each write then runs inside one callTx call, touching
 * the chain row, its node relations and its chain-event relations; delete removes all three.
 * endEventId is read out of the body and removed before the chain row is written, and it marks
 * which chain-event relation is terminal.
 */
package com.calnelor.monitoring.service.application.handler;

import com.google.common.collect.Lists;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.application.serivce.ProgressCalculationContext;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.SettingProperties;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainEventRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.NodeRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentAttributeMapper;
import com.calnelor.monitoring.service.infrastructure.utils.HandlerSupport;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.ChainEventRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.NodeRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Segment;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.SegmentAttribute;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring bean; every collaborator arrives through the constructor at the end of the class.
 */
@Service
public class ChainHandler extends DefaultEntityServiceHandler {
    private final static Logger log = LoggerFactory.getLogger(ChainHandler.class);

    private final SettingProperties settingProperties;

    private final ChainMapper chainMapper;

    private final EventMapper eventMapper;

    private final SegmentAttributeMapper segmentAttributeMapper;

    private final NodeRelationMapper nodeRelationMapper;

    private final ChainEventRelationMapper chainEventRelationMapper;

    private final HandlerSupport handlerSupport;

    /**
     * Strategy holder looked up by chain type; only EVENT_GROUP_CHAIN is chosen here, to read a
     * chain's segment relations.
     */
    private final ProgressCalculationContext progressCalculationContext;


    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('chain')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        // A Left result or an empty data list is returned untouched; otherwise rows are enriched
        // in place.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> result = super.conditionSearch(cmd);
        if (result.isRight() && CollectionUtils.isNotEmpty(result.get()._2)) {
            List<Map<String, Object>> dataList = result.get()._2;
            for (Map<String, Object> map : dataList) {
                String chain = MapUtils.getString(map, EntityMeta.Chain.CHAIN.code());
                // Rows without a chain code get no end-event fields.
                if (StringUtils.isBlank(chain)) {
                    continue;
                }

                // The second argument is passed as null, so the lookup is keyed by the chain code
                // alone.
                List<NodeRelation> segmentRelations = progressCalculationContext
                        .choose(ChainType.EVENT_GROUP_CHAIN)
                        .relations(chain, null);

                // The last segment is the relation with blank next-node ids; findAny means that if
                // several qualify, any one of them may be used.
                Optional<NodeRelation> lastSegmentRelationOptional = segmentRelations.stream()
                        .filter(s -> StringUtils.isBlank(s.getNextNodeIds())).findAny();
                if (!lastSegmentRelationOptional.isPresent()) {
                    continue;
                }
                // Attributes are looked up by the last segment's node id, which serves as their
                // group id.
                List<SegmentAttribute> segmentAttributes = segmentAttributeMapper.findByGroupId(lastSegmentRelationOptional.get().getNodeId());
                if (CollectionUtils.isNotEmpty(segmentAttributes)) {
                    Optional<SegmentAttribute> attributeOptional = segmentAttributes.stream()
                            .filter(s -> StringUtils.isBlank(s.getNextNodeIds())).findAny();
                    attributeOptional.ifPresent(sg -> {
                        // The Optional is present here, so orElseGet only applies when findOneById
                        // yields null. The blank Event then has null fields, giving a null
                        // endEventId and the text "null null".
                        Event lastEvent = attributeOptional
                                .map(a -> eventMapper.findOneById(a.getNodeId()))
                                .orElseGet(Event::new);
                        // Writes into the row map held by result, so the returned Either carries
                        // the added fields.
                        map.put("endEventId", lastEvent.getId());
                        map.put(EntityMeta.Chain.END_EVENT.code(), lastEvent.getEventType() + " " + lastEvent.getEventName());
                    });
                }
            }
        }
        return result;
    }


    @QueryHandler(condition = "msg.getMetaData().get('code').equals('chain')")
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        // All checks before callTx run outside the transaction, so no insert starts until they
        // have been passed.
        return handlerSupport.wrapTry(() -> {
            String chainCode = MapUtils.getString(cmd.getBody(), EntityMeta.Chain.CHAIN.code());
            ValidatorUtils.isBlank(chainCode, "环节链路代码不能为空!");

            String productLine = MapUtils.getString(cmd.getBody(), EntityMeta.Chain.PRODUCT_LINE.code());
            ValidatorUtils.isBlank(productLine, "链路所属产线不能为空!");

            // The index data type is optional, but when given it must resolve through
            // IndexDataType.fromCode.
            String indexDataTypeCode = MapUtils.getString(cmd.getBody(), EntityMeta.Chain.INDEX_DATA_TYPE.code());
            if (StringUtils.isNotBlank(indexDataTypeCode)) {
                IndexDataType indexDataType = IndexDataType.fromCode(indexDataTypeCode);
                ValidatorUtils.isNull(indexDataType, "业务主属性不存在!");
            }

            ValidatorUtils.isBlank(chainCode, "环节链路代码不能为空!");
            List<Map<String, Object>> relations = handlerSupport.getNodeRelations(cmd.getBody());

            // The chain code must be unused: an existing chain with this code is rejected.
            Chain chain = chainMapper.findOneByChain(chainCode);
            ValidatorUtils.isNotNull(chain, "环节链路[{}]已存在!", chainCode);

            // 校验事件列表
            List<Event> events = handlerSupport
                    .compareAndCheckEvents(ChainType.EVENT_GROUP_CHAIN, settingProperties.getChainRelationMap(), relations);

            // This group map, keyed by id, is built once and reused both for the conflict check
            // and for converting relations inside the transaction.
            Map<Long, Segment> eventGroupMap = handlerSupport.relationToGroupMap(relations);

            // 校验事件分组
            handlerSupport.checkConflict(eventGroupMap, relations);


            // Read before removal so the value survives; when absent it is null and no chain-event
            // relation is marked terminal.
            Long endEventId = MapUtils.getLong(cmd.getBody(), "endEventId");
            cmd.getBody().remove("endEventId");
            return handlerSupport.callTx(() -> {
                // The generated chain id is the key that both batch inserts below attach their
                // rows to.
                long id = chainMapper.insert(cmd.getBody());

                int rows = nodeRelationMapper.insertBatch(handlerSupport.convertByGroup(id, relations, ChainType.EVENT_GROUP_CHAIN, eventGroupMap));

                List<ChainEventRelation> chainEventRelations = events.stream().map(e -> map(id, e, endEventId)).collect(Collectors.toList());
                int chainEventRows = chainEventRelationMapper.insertBatch(chainEventRelations);

                log.info("环节链路创建成功 chain[{}] chainId[{}] relationRows[{}] chainEventRows[{}]", chainCode, id, rows, chainEventRows);
                return id;
            });
        }, "环节链路创建失败!");
    }

    @QueryHandler(condition = "msg.getMetaData().get('code').equals('chain')")
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        return handlerSupport.wrapTry(() -> {
            // Unlike create, update is addressed by id, and the chain code is optional.
            Long id = MapUtils.getLong(cmd.getBody(), EntityMeta.Chain.ID.code());
            ValidatorUtils.isNull(id, "环节链路Id不能为空!");

            String indexDataTypeCode = MapUtils.getString(cmd.getBody(), EntityMeta.Chain.INDEX_DATA_TYPE.code());
            if (StringUtils.isNotBlank(indexDataTypeCode)) {
                IndexDataType indexDataType = IndexDataType.fromCode(indexDataTypeCode);
                ValidatorUtils.isNull(indexDataType, "业务主属性{}不存在!", indexDataTypeCode);
            }

            String chainCode = MapUtils.getString(cmd.getBody(), EntityMeta.Chain.CHAIN.code());
            // These lookups run only when a new code is sent: the chain must exist and no other
            // chain may hold the code.
            if (StringUtils.isNotBlank(chainCode)) {
                Chain chain = chainMapper.findOneById(id);
                ValidatorUtils.isNull(chain, "修改链路不存在!");

                chain = chainMapper.findOneExcludeId(id, chainCode);
                ValidatorUtils.isNotNull(chain, "事件链路[{}]已存在!", chainCode);
            }
            // Existing node relations are loaded only when new relations are sent, so they can be
            // replaced inside the transaction.
            List<NodeRelation> nodeRelations = Lists.newArrayList();
            List<Map<String, Object>> relations = handlerSupport.getNodeRelations(cmd.getBody());

            Map<Long, Segment> eventGroupMap = handlerSupport.relationToGroupMap(relations);

            // Stays null when no relations are sent, which leaves chain-event relations unchanged.
            List<Event> events = null;
            if (CollectionUtils.isNotEmpty(relations)) {
                events = handlerSupport.compareAndCheckEvents(ChainType.EVENT_GROUP_CHAIN, settingProperties.getChainRelationMap(), relations);

                handlerSupport.checkConflict(eventGroupMap, relations);
                nodeRelations.addAll(nodeRelationMapper.findByChainId(ChainType.EVENT_GROUP_CHAIN, id));
            }

            Long endEventId = MapUtils.getLong(cmd.getBody(), "endEventId");
            cmd.getBody().remove("endEventId");
            // A separate variable is needed because events is reassigned above, and the lambda may
            // only capture effectively final locals.
            List<Event> finalEvents = events;
            return handlerSupport.callTx(() -> {
                int delRows = 0;
                int batchInsertRows = 0;
                int chainEventRows = 0;
                // Chain-event relations are replaced wholesale: every row for the chain is
                // deleted, then one row per checked event is inserted.
                if (CollectionUtils.isNotEmpty(finalEvents)) {
                    chainEventRelationMapper.deleteBatchByChainId(id);
                    List<ChainEventRelation> chainEventRelations = finalEvents.stream().map(e -> map(id, e, endEventId)).collect(Collectors.toList());
                    chainEventRows = chainEventRelationMapper.insertBatch(chainEventRelations);
                }

                // Node relations are replaced by deleting the ids loaded before the transaction,
                // then inserting the converted new set.
                if (CollectionUtils.isNotEmpty(relations)) {
                    delRows = nodeRelations.isEmpty() ? 0 : nodeRelationMapper.deleteBatch(nodeRelations.stream()
                            .map(NodeRelation::getId)
                            .collect(Collectors.toList()));

                    batchInsertRows = nodeRelationMapper.insertBatch(handlerSupport.convertByGroup(id, relations, ChainType.EVENT_GROUP_CHAIN, eventGroupMap));
                }
                // The chain row is updated last, and its row count is the result. For example, a
                // body with only a changed name skips both branches, so the log shows 0 for all
                // three counts.
                int ret = chainMapper.updateById(cmd.getBody(), id);
                log.info("环节链路修改成功 chain[{}] chainId[{}] delRows[{}] batchInsertRows[{}] chainEventRows[{}]", chainCode, id, delRows, batchInsertRows, chainEventRows);
                return ret;
            });

        }, "环节链路修改失败!");
    }

    @QueryHandler(condition = "msg.getMetaData().get('code').equals('chain')")
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        return handlerSupport.wrapTry(() -> {
            // The id comes from the command itself rather than from the body.
            Long id = GeneralUtil.asLong(cmd.getId());
            ValidatorUtils.isNull(id, "环节链路Id不能为空!");

            Chain chain = chainMapper.findOneById(id);
            ValidatorUtils.isNull(chain, "链路[{}]不存在", id);
            // validate receives true only for the chain coded "global_chain_xforce", together with
            // the default-chain message.
            ValidatorUtils.validate("global_chain_xforce".equals(chain.getChain()), "默认链路不能直接删除!");

            // Relations are read before the transaction so that their ids are fixed when the
            // deletes run.
            List<NodeRelation> nodeRelations = nodeRelationMapper.findByChainId(ChainType.EVENT_GROUP_CHAIN, chain.getId());

            // A one-element array lets the lambda set the count, since a plain local it captures
            // must be effectively final.
            int[] delRows = {0};
            return handlerSupport.callTx(() -> {
                // Deletion order inside the transaction is the chain row, then its node relations
                // if any, then all its chain-event relations.
                int rows = chainMapper.deleteById(id);
                if (CollectionUtils.isNotEmpty(nodeRelations)) {
                    delRows[0] = nodeRelationMapper.deleteBatch(nodeRelations.stream()
                            .map(NodeRelation::getId)
                            .collect(Collectors.toList()));
                }
                int chainEventRows = chainEventRelationMapper.deleteBatchByChainId(id);

                log.info("环节链路删除成功 chain[{}] chainId[{}] delRows[{}] rows[{}] chainEventRows[{}]", chain.getChain(), id, delRows[0], rows, chainEventRows);
                // Only the chain row count is returned; the relation counts are only logged.
                return rows;
            });

        }, "环节链路删除失败!");
    }


    /**
     * Builds one chain-event row. Terminal is true only when endEventId is non-null and equals the
     * event's id: with endEventId 7 and events 5 and 7, only the row for 7 is terminal. A null
     * endEventId leaves every row non-terminal.
     */
    private ChainEventRelation map(Long chainId, Event event, Long endEventId){
        ChainEventRelation relation = new ChainEventRelation();
        relation.setChainId(chainId);
        relation.setEventId(event.getId());
        relation.setTerminal(null != endEventId && endEventId.equals(event.getId()));

        return relation;
    }


    /**
     * Constructor injection; all eight fields are final and set once here.
     */
    public ChainHandler(final SettingProperties settingProperties,
                        final ChainMapper chainMapper,
                        final EventMapper eventMapper,
                        final SegmentAttributeMapper segmentAttributeMapper,
                        final NodeRelationMapper nodeRelationMapper,
                        final ChainEventRelationMapper chainEventRelationMapper,
                        final HandlerSupport handlerSupport,
                        final ProgressCalculationContext progressCalculationContext) {
        this.settingProperties = settingProperties;
        this.chainMapper = chainMapper;
        this.eventMapper = eventMapper;
        this.segmentAttributeMapper = segmentAttributeMapper;
        this.nodeRelationMapper = nodeRelationMapper;
        this.chainEventRelationMapper = chainEventRelationMapper;
        this.handlerSupport = handlerSupport;
        this.progressCalculationContext = progressCalculationContext;
    }
}
