/*
 * Handles create, update and delete commands whose metadata code is eventChain, keeping one chain
 * row and its node-relation rows in step. Each method runs inside handlerSupport.wrapTry with a
 * failure message. It first checks the body and reads any existing rows, then does its writes
 * inside handlerSupport.callTx. The body carries the chain's node list under nodeRelation; the
 * handlers take it out so that the map given to eventChainMapper holds only chain fields. The list
 * is then written through nodeRelationMapper under ChainType.EVENT_CHAIN.
 */
package com.calnelor.monitoring.service.application.handler;

import com.google.common.collect.Lists;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.SettingProperties;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventChainMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.NodeRelationMapper;
import com.calnelor.monitoring.service.infrastructure.utils.HandlerSupport;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.EventChain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.NodeRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class EventChainHandler extends DefaultEntityServiceHandler {

    /**
     * Supplies the chain relation map that compareAndCheck uses to validate a submitted node list.
     */
    private final SettingProperties settingProperties;
    private final EventChainMapper eventChainMapper;
    private final NodeRelationMapper nodeRelationMapper;
    /**
     * Shared helper used for wrapping, callTx, duplicate and relation checks, event lookup and
     * relation-row conversion.
     */
    private final HandlerSupport handlerSupport;

    /**
     * Dispatched when the command metadata code equals eventChain; on success it yields the new
     * chain id.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('eventChain')")
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {

        return handlerSupport.wrapTry(() -> {
            //入参校验
            String chain = MapUtils.getString(cmd.getBody(), EntityMeta.EventChain.CHAIN.code());
            ValidatorUtils.isBlank(chain, "事件链路代码不能为空!");

            // Unchecked cast: the node list arrives as a list of maps, and a create requires it to
            // be non-empty.
            List<Map<String, Object>> relations = (List<Map<String, Object>>) cmd.getBody().get("nodeRelation");
            ValidatorUtils.validate(CollectionUtils.isEmpty(relations), "事件链路上节点信息不能为空!");
            //从body删除后传入DB
            cmd.getBody().remove("nodeRelation");
            // getString yields the value's string form, or null when missing, and the put writes
            // that back. The insert body therefore always holds this key, possibly with a null
            // value.
            String flowDefinition = MapUtils.getString(cmd.getBody(), EntityMeta.EventChain.FLOW_DEFINITION.code());
            cmd.getBody().put(EntityMeta.EventChain.FLOW_DEFINITION.code(), flowDefinition); //todo 暂不校验是否组装正确

            //业务验证
            EventChain eventChain = eventChainMapper.findOneByChain(chain);
            // Chain codes are unique, so an existing row with the same code stops the create.
            ValidatorUtils.isNotNull(eventChain, "事件链路[" + chain + "]已存在!");

            // The same event may not appear twice as a node in one chain.
            boolean duplicate = handlerSupport.duplicateEvents(relations);
            ValidatorUtils.validate(duplicate, "事件链路的事件节点不允许重复");

            handlerSupport.compareAndCheck(ChainType.EVENT_CHAIN, settingProperties.getChainRelationMap(), relations);

            // These lookups happen before callTx, so the callTx block only performs writes;
            // convert later reads this id-keyed event map.
            Map<Long, Event> eventCollectionMap = handlerSupport.relationToMap(relations);

            // Order inside callTx matters: convert needs the id returned by the chain insert to
            // link each relation row to the new chain.
            return handlerSupport.callTx(() -> {
                //录入链路
                final long id = eventChainMapper.insert(cmd.getBody());

                //录入事件关系
                int rows = nodeRelationMapper.insertBatch(handlerSupport.convert(id, relations, ChainType.EVENT_CHAIN, eventCollectionMap));

                log.info("事件链路创建成功 chain[{}] chainId[{}] relationRows[{}]", chain, id, rows);

                return id;
            });

        }, "事件链路创建失败!");
    }

    /**
     * Partial update: only id is required. Chain code and node list are processed only when they
     * are present, and the result is updateById's row count.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('eventChain')")
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {

        return handlerSupport.wrapTry(() -> {
            //入参校验
            final Long id = MapUtils.getLong(cmd.getBody(), EntityMeta.EventChain.ID.code());
            ValidatorUtils.isNull(id, "链路Id不能为空!");

            String chain = MapUtils.getString(cmd.getBody(), EntityMeta.EventChain.CHAIN.code());

             // 更改链路代码需要检查唯一性
            if (StringUtils.isNotBlank(chain)) {
                // The chain's existence is verified only when a new code is sent. Uniqueness is
                // checked against other ids only, so resending the chain's own code passes.
                EventChain eventChain = eventChainMapper.findOneById(id);
                ValidatorUtils.isNull(eventChain, "修改链路不存在!");

                eventChain = eventChainMapper.findOneExcludeId(id, chain);
                ValidatorUtils.isNotNull(eventChain, "事件链路[{}]已存在!", chain);
            }

            // Filled with the chain's current relation rows only when a new node list is supplied;
            // whether it is empty decides if relations are replaced.
            List<NodeRelation> nodeRelations = Lists.newArrayList();
            List<Map<String, Object>> relations = (List<Map<String, Object>>) cmd.getBody().get("nodeRelation");
            // Removed even when absent or empty, so updateById never receives it.
            cmd.getBody().remove("nodeRelation");

            if (CollectionUtils.isNotEmpty(relations)) {
                boolean duplicate = handlerSupport.duplicateEvents(relations);
                ValidatorUtils.validate(duplicate, "事件链路的事件节点不允许重复");

                handlerSupport.compareAndCheck(ChainType.EVENT_CHAIN, settingProperties.getChainRelationMap(), relations);

                nodeRelations.addAll(nodeRelationMapper.findByChainId(ChainType.EVENT_CHAIN, id));
            }

            // A null map is acceptable here because it is read only in the replacement branch, and
            // that branch requires a non-empty node list.
            Map<Long, Event> eventCollectionMap = CollectionUtils.isEmpty(relations) ? null : handlerSupport.relationToMap(relations);

            return handlerSupport.callTx(() -> {

                int delRows = 0;
                int batchInsertRows = 0;

                // 删除原来的，再插入新的
                if (CollectionUtils.isNotEmpty(nodeRelations)) {
                    // Old rows are removed by the ids read before callTx; the new list is then
                    // inserted under the same chain id.
                    delRows = nodeRelationMapper.deleteBatch(nodeRelations.stream().map(NodeRelation::getId).collect(Collectors.toList()));
                    batchInsertRows = nodeRelationMapper.insertBatch(handlerSupport.convert(id, relations, ChainType.EVENT_CHAIN, eventCollectionMap));
                }

                UserInfoHolder.put(UserInfoHolder.get());
                // 更新链路
                int ret = eventChainMapper.updateById(cmd.getBody(), id);
                log.info("事件链路修改成功 chain[{}] chainId[{}] delRows[{}] batchInsertRows[{}]", chain, id, delRows, batchInsertRows);

                return ret;
            });


        }, "事件链路修改失败!");
    }

    /**
     * Deletes the chain named by the command id; on success it yields the number of chain rows
     * deleted.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('eventChain')")
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {

        return handlerSupport.wrapTry(() -> {
            //入参校验
            Long id = GeneralUtil.asLong(cmd.getId());
            ValidatorUtils.isNull(id, "链路Id不能为空!");

            //校验已启用的链路不能删除
            EventChain eventChain = eventChainMapper.findOneById(id);
            ValidatorUtils.isNull(eventChain, "链路[" + id + "]不存在");
            // An enabled chain must be disabled before it can be deleted, so the row has to be
            // loaded before this check.
            ValidatorUtils.validate(eventChain.getEnabled(), "已启用的链路不能直接删除!");

            // 删除事件关系表
            List<NodeRelation> nodeRelations = nodeRelationMapper.findByChainId(ChainType.EVENT_CHAIN, eventChain.getId());

            // A one-element array lets the lambda record the relation delete count, since captured
            // locals must be effectively final.
            int[] delRows = {0};
            return handlerSupport.callTx(() -> {

                // 删除链路表
                int rows = eventChainMapper.deleteById(id);

                // When a chain has no relation rows, the batch delete is skipped and the count
                // stays at 0.
                if (CollectionUtils.isNotEmpty(nodeRelations)) {
                    delRows[0] = nodeRelationMapper.deleteBatch(nodeRelations.stream().map(NodeRelation::getId).collect(Collectors.toList()));
                }

                log.info("事件链路删除成功 chain[{}] chainId[{}] delRows[{}] rows[{}]", eventChain.getChain(), id, delRows[0], rows);

                return rows;
            });

        }, "事件链路删除失败!");
    }

}
