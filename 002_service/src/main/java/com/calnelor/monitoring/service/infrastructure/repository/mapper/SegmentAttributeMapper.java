/*
 * Reads SegmentAttribute records through the inherited adapter, filtering on one group id, several
 * group ids, or a node id. The group queries build requests with RequestBuilder and pass them to
 * findByCondition, while the node lookup goes through findOneByKeys.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mapper;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.SegmentAttribute;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class SegmentAttributeMapper extends AbstractDataStoreAdapter<SegmentAttribute> {
    /**
     * The ids are copied to an array for an "in" condition; groupIds must not be null, because
     * toArray is called on it.
     */
    public List<SegmentAttribute> findByGroupIds(final Collection<Long> groupIds) {
        final RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.SegmentAttribute.GROUP_ID.code(), ConditionOp.in, groupIds.toArray());
        return findByCondition(builder.build());
    }

    public List<SegmentAttribute> findByGroupId(final Long groupId) {
        final RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.SegmentAttribute.GROUP_ID.code(), ConditionOp.eq, groupId);
        return findByCondition(builder.build());
    }

    /**
     * Passes a key tuple of the node id field code and its value, and yields one record rather
     * than a list.
     */
    public SegmentAttribute findOneByNodeId(final Long nodeId) {
        return findOneByKeys(Tuple.of(EntityMeta.SegmentAttribute.NODE_ID.code(), nodeId));
    }
}
