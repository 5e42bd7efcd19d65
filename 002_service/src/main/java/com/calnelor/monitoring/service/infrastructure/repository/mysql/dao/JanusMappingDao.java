/*
 * Looks up JanusMapping rows by building field conditions with RequestBuilder and passing them to
 * the inherited findByCondition, which runs them against the mapper given at construction.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.dao;

import com.calnelor.monitoring.service.infrastructure.repository.mysql.AbstractMySqlStoreAdapter;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.JanusMappingEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.mapper.JanusMappingMapper;
import com.calnelor.monitoring.service.infrastructure.utils.DateUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

/**
 * @className: JanusMappingDao
 * @description: 发票和领域关系mapping
 */
@Repository
public class JanusMappingDao extends AbstractMySqlStoreAdapter<JanusMappingEntity> {

    public JanusMappingDao(JanusMappingMapper mapper) {
        super(mapper);
    }

    /**
     * Matches both ids with equality and asks for page one with size one, so at most one row comes
     * back.
     */
    public JanusMappingEntity findOneBySqsIdAndMsgId(String sqsId, String msgId) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.JanusMapping.SQS_ID.code(), ConditionOp.eq, sqsId)
                .field(EntityMeta.JanusMapping.MSG_ID.code(), ConditionOp.eq, msgId)
                .pageSize(1)
                .pageNo(1);
        List<JanusMappingEntity> janusMappings = findByCondition(builder.build());
        // An empty or null result gives null instead of an exception, so callers must null-check.
        return (CollectionUtils.isEmpty(janusMappings) ? null : janusMappings.get(0));
    }

    public List<JanusMappingEntity> findWhenTerritoryUnReceipt() {
        // The cutoff is five minutes before now; with now at 10:20 the cutoff is 10:15.
        Date date = DateUtils.addMinutes(new Date(), -5);
        // Keeps rows without a territory receipt created strictly before the cutoff, compared on
        // the formatted time string.
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.JanusMapping.HAS_TERRITORY_RECEIPT.code(), ConditionOp.eq, false)
                .field(EntityMeta.JanusMapping.CREATE_TIME.code(), ConditionOp.lt, DateUtils.formatYmdHfm(date))
                .pageSize(1)
                .pageNo(1);
        // Page size one limits each call to at most one matching row.
        return findByCondition(builder.build());
    }
}
