/*
 * Handles create, update and delete commands whose metadata code is event, each wrapped in
 * handlerSupport.wrapTry with a failure message. Create and update both require a non-blank event
 * type that does not start with auto_ and that no other event already uses. The clash message
 * names the applicant, or falls back to a generic "others" text when none is recorded. Delete
 * refuses an event that a node relation or segment attribute still references. Each method
 * performs a single mapper write, without callTx.
 */
package com.calnelor.monitoring.service.application.handler;

import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.NodeRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentAttributeMapper;
import com.calnelor.monitoring.service.infrastructure.utils.HandlerSupport;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.NodeRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.SegmentAttribute;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;

import io.vavr.control.Either;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class EventHandler extends DefaultEntityServiceHandler {

    private final HandlerSupport handlerSupport;
    private final NodeRelationMapper nodeRelationMapper;
    private final SegmentAttributeMapper segmentAttributeMapper;
    private final EventMapper eventMapper;

    /**
     * Inserts the body as given once validation passes; on success it yields the id returned by
     * eventMapper.insert.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('event')")
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {

        return handlerSupport.wrapTry(() -> {
            String eventType = MapUtils.getString(cmd.getBody(), EntityMeta.Event.EVENT_TYPE.code());
            ValidatorUtils.isBlank(eventType, "事件类型不能为空!");
            // Event types beginning with the auto_ prefix are refused on create, and the same rule
            // applies on update.
            ValidatorUtils.validate(StringUtils.startsWith(eventType, "auto_"), "事件类型不能以{}开头", "auto_");
            //事件代码唯一校验
            Event event = eventMapper.findOneByEventType(eventType);
            // A match means the type is already registered. The message names that event's
            // applyUserName, or uses the "others" text when the name is blank.
            if (null != event) {
                ValidatorUtils.alert("事件类型["+eventType+"]已被["+
                        StringUtils.defaultIfBlank(event.getApplyUserName(), "他人")+
                        "]注册!");
            }

            return eventMapper.insert(cmd.getBody());

        }, "事件创建失败!");
    }

    /**
     * Unlike the chain update, this update requires the event type, so every update must resend
     * it.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('event')")
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {

        return handlerSupport.wrapTry(() -> {
            final Long id = MapUtils.getLong(cmd.getBody(), EntityMeta.Event.ID.code());
            ValidatorUtils.isNull(id, "事件Id不能为空!");
            String eventType = MapUtils.getString(cmd.getBody(), EntityMeta.Event.EVENT_TYPE.code());
            ValidatorUtils.isBlank(eventType, "事件类型不能为空!");
            ValidatorUtils.validate(StringUtils.startsWith(eventType, "auto_"), "事件类型不能以{}开头", "auto_");
            //事件代码唯一校验
            Event event = eventMapper.findOneExcludeId(id, eventType);
            if (null != event) {
                ValidatorUtils.alert("事件类型["+eventType+"]已被["+
                        StringUtils.defaultIfBlank(event.getApplyUserName(), "他人")+
                        "]注册!");
            }
            return eventMapper.updateById(cmd.getBody(), id);
        }, "事件修改失败!");
    }

    @QueryHandler(condition = "msg.getMetaData().get('code').equals('event')")
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {

        return handlerSupport.wrapTry(() -> {
            Long id = GeneralUtil.asLong(cmd.getId());
            ValidatorUtils.isNull(id, "事件Id不能为空!");

            //已在环节上使用的事件不允许删除
            NodeRelation nodeRelation = nodeRelationMapper.findOneByNodeId(id);
            if (null != nodeRelation) {
                ValidatorUtils.alert("该事件已在链路关系{}上使用无法删除!", nodeRelation.getChainType() );
            }

            // An event attached to a segment attribute is also kept from deletion, and the message
            // reports that attribute's node.
            SegmentAttribute eventGroupRelation = segmentAttributeMapper.findOneByNodeId(id);
            if (null != eventGroupRelation) {
                ValidatorUtils.alert("该事件已在环节{}上使用无法删除!", eventGroupRelation.getNode() );
            }

            // Runs after both reference checks; on success it yields the deleted row count.
            return eventMapper.deleteById(id);
        }, "事件删除失败!");
    }

}
