/*
 * Reads JanusMapping records through the inherited data-store adapter. One lookup finds the single
 * mapping for an SQS id and message id pair. The other sweeps for mappings that still have no
 * territory receipt once five minutes have passed since creation.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mapper;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.monitoring.service.infrastructure.utils.DateUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.JanusMapping;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class JanusMappingMapper extends AbstractDataStoreAdapter<JanusMapping> {

    public JanusMapping findOneBySqsIdAndMsgId(String sqsId, String msgId) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.JanusMapping.SQS_ID.code(), ConditionOp.eq, sqsId)
                .field(EntityMeta.JanusMapping.MSG_ID.code(), ConditionOp.eq, msgId)
                .pageSize(1)
                .pageNo(1);
        List<JanusMapping> janusMappings = findByCondition(builder.build());
        // Only one row is requested, and null is returned when no mapping matches the pair.
        return CollectionUtils.isEmpty(janusMappings) ? null : janusMappings.get(0);
    }

    /**
     * Mappings without a territory receipt that were created more than five minutes ago.
     */
    public List<JanusMapping> findWhenTerritoryUnReceipt() {
        // The cutoff is now minus five minutes; for example, at 10:05 only mappings created before
        // 10:00 qualify.
        Date date = DateUtils.addMinutes(new Date(), -5);
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.JanusMapping.HAS_TERRITORY_RECEIPT.code(), ConditionOp.eq, false)
                .field(EntityMeta.JanusMapping.CREATE_TIME.code(), ConditionOp.lt, date.getTime());
        return findByCondition(builder.build());
    }
}
