/*
 * Data store access for the relations that link event chains to events, built on the shared
 * AbstractDataStoreAdapter. Each finder builds a one-field condition with RequestBuilder and
 * passes it to findByCondition. deleteBatchByChainId reuses findByChainId to collect a chain's
 * relations, then deletes them by their ids in one batch.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mapper;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.ChainEventRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class ChainEventRelationMapper extends AbstractDataStoreAdapter<ChainEventRelation> {

    private static final Logger log = LoggerFactory.getLogger(ChainEventRelationMapper.class);

    /**
     * Matches relations whose event id is in the list. The list is passed as the condition value
     * as it is, not converted to an array.
     */
    public List<ChainEventRelation> findByEventIds(final List<Long> eventIds) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.ChainEventRelation.EVENT_ID.code(), ConditionOp.in, eventIds);
        return findByCondition(builder.build());
    }

    /**
     * Equality match on one chain id. deleteBatchByChainId uses it to find what to delete.
     */
    public List<ChainEventRelation> findByChainId(final Long chainId) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.ChainEventRelation.CHAIN_ID.code(), ConditionOp.eq, chainId);
        return findByCondition(builder.build());
    }


    /**
     * Same as findByEventIds, but matches on the chain id field for any collection of ids.
     */
    public List<ChainEventRelation> findByChainIds(final Collection<Long> chainIds) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.ChainEventRelation.CHAIN_ID.code(), ConditionOp.in, chainIds);
        return findByCondition(builder.build());
    }

    /**
     * Returns the deleted count from deleteBatch, narrowed to int. When the chain has no
     * relations, no delete is issued and 0 is returned. For example, a chain with 3 relations
     * leads to one deleteBatch call carrying those 3 ids.
     */
    public int deleteBatchByChainId(final Long chainId) {
        List<ChainEventRelation> chainEventRelations = findByChainId(chainId);
        if(CollectionUtils.isNotEmpty(chainEventRelations)) {
            return deleteBatch(chainEventRelations.stream().map(ChainEventRelation::getId).collect(Collectors.toList())).intValue();
        }
        return 0;
    }
}
