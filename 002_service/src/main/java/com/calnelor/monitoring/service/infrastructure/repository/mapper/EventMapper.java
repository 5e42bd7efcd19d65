/*
 * Data store access for events. It offers a cached lookup by event type, a same-type lookup that
 * excludes one id, a filtered paged search, and batch lookups by types or ids. The paged search
 * reads the showAutoEvents setting to decide whether events marked as generated automatically from
 * chain steps are hidden.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mapper;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.SettingProperties;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class EventMapper extends AbstractDataStoreAdapter<Event> {

    @Autowired
    private SettingProperties settingProperties;

    /**
     * Finds the event through findOneByEventType and deletes it by id. It returns 0 when no event
     * has the type.
     */
    public int deleteByEventType(final String eventType) {
        Event event = findOneByEventType(eventType);
        return Optional.ofNullable(event).map(evt -> deleteById(evt.getId())).orElse(0);
    }

    /**
     * Results are stored in cache_event_by_type. With Spring's default key generation, the single
     * eventType argument is the key.
     */
    @Cacheable(value = "cache_event_by_type")
    public Event findOneByEventType(final String eventType) {
        return findOneByKeys(Tuple.of(EntityMeta.Event.EVENT_TYPE.code(), eventType));
    }

    /**
     * Same pattern as in EventChainMapper: the event type must be equal and the id must differ. At
     * most one row is fetched, and null means no other event has the type.
     */
    public Event findOneExcludeId(final Long id, final String eventType) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.Event.ID.code(), ConditionOp.ne, id)
                .field(EntityMeta.Event.EVENT_TYPE.code(), ConditionOp.eq, eventType)
                .pageSize(1)
                .pageNo(1);
        List<Event> eventCollections = findByCondition(builder.build());
        return CollectionUtils.isEmpty(eventCollections) ? null : eventCollections.get(0);
    }

    /**
     * current and size set the page number and page size. The event type and event name filters
     * are each added only when non-blank, and each is an exact match. eventCollection must not be
     * null, because its getters are called unconditionally.
     */
    public Page<Event> findPageByEvent(final Event eventCollection, final long tenantId, final int current, final int size) {
        RequestBuilder builder = new RequestBuilder();
        builder.pageNo(current).pageSize(size);
        if (StringUtils.isNotBlank(eventCollection.getEventType())) {
            builder.field(EntityMeta.Event.EVENT_TYPE.code(), ConditionOp.eq, eventCollection.getEventType());
        }
        if (StringUtils.isNotBlank(eventCollection.getEventName())) {
            builder.field(EntityMeta.Event.EVENT_NAME.code(), ConditionOp.eq, eventCollection.getEventName());
        }
        if ("0".equals(settingProperties.getShowAutoEvents())) {
            builder.field(EntityMeta.Event.DESCRIPTION.code(), ConditionOp.ne, "系统自动根据环节生成");
        }
        return findPageByCondition(builder.build());
    }

    public List<Event> findByEventTypes(final Collection<String> eventTypes) {
        RequestBuilder builder = new RequestBuilder();
        // The collection is converted to an array before it becomes the in condition.
        builder.field(EntityMeta.Event.EVENT_TYPE.code(), ConditionOp.in, eventTypes.toArray());
        return findByCondition(builder.build());
    }

    public List<Event> findByIds(final Collection<Long> ids) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.Event.ID.code(), ConditionOp.in, ids.toArray());
        return findByCondition(builder.build());
    }

}
