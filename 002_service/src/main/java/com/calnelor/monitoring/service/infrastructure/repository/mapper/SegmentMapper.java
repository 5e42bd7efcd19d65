/*
 * Looks up Segment records by group code, by a set of ids, or as a filtered page. Each method
 * builds its query with RequestBuilder and hands it to a finder inherited from
 * AbstractDataStoreAdapter. Every method returns that finder's result as is, except
 * findOneExcludeId, which reduces the list to one element or null.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mapper;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Segment;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class SegmentMapper extends AbstractDataStoreAdapter<Segment> {

    public Segment findOneByGroupCode(final String groupCode) {
        return findOneByKeys(Tuple.of(EntityMeta.Segment.GROUP_CODE.code(), groupCode));
    }

    /**
     * Matches segments whose id differs from id and whose group code equals groupCode. It asks
     * only for page 1 of size 1, so at most the first match is used, and an empty or null result
     * list gives null.
     */
    public Segment findOneExcludeId(final Long id, final String groupCode) {
        final RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.Segment.ID.code(), ConditionOp.ne, id)
                .field(EntityMeta.Segment.GROUP_CODE.code(), ConditionOp.eq, groupCode)
                .pageSize(1).pageNo(1);

        final List<Segment> eventGroups = findByCondition(builder.build());
        return CollectionUtils.isEmpty(eventGroups) ? null : eventGroups.get(0);
    }

    public List<Segment> findByIds(final Collection<Long> ids) {
        // ids must be non-null, because toArray is called on it directly.
        final RequestBuilder builder = new RequestBuilder().field(EntityMeta.Segment.ID.code(), ConditionOp.in, ids.toArray());
        return findByCondition(builder.build());
    }

    public Page<Segment> findPageByEventGroup(final Segment eventGroup, long tenantId, int current, int size) {
        final RequestBuilder builder = new RequestBuilder().pageNo(current).pageSize(size);
        // eventGroup must be non-null. Each filter is added only when its value is not blank, so
        // with both blank the request carries just the page number and size.
        if (StringUtils.isNotBlank(eventGroup.getGroupCode())) {
            builder.field(EntityMeta.Segment.GROUP_CODE.code(), ConditionOp.eq, eventGroup.getGroupCode());
        }
        if (StringUtils.isNotBlank(eventGroup.getGroupName())) {
            builder.field(EntityMeta.Segment.GROUP_NAME.code(), ConditionOp.eq, eventGroup.getGroupName());
        }
        return findPageByCondition(builder.build());
    }

}
