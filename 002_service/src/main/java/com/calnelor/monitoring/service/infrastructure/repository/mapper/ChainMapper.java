/*
 * Queries stored Chain records through the inherited data-store adapter, building each filter from
 * RequestBuilder conditions on the chain code, name, id, enabled flag and product line.
 * Single-record lookups ask for one row and return null when nothing matches, and they ignore the
 * enabled flag. Every list lookup keeps only enabled chains.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mapper;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class ChainMapper extends AbstractDataStoreAdapter<Chain> {

    public Chain findOneByChain(final String chain){
        // Matches on the chain code alone, through the inherited key lookup and with no enabled
        // filter.
        return findOneByKeys(Tuple.of(EntityMeta.Chain.CHAIN.code(), chain));
    }

    public Chain findOneByChainName(final String chainName) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.Chain.CHAIN_NAME.code(), ConditionOp.eq, chainName)
                .pageSize(1)
                .pageNo(1);
        // Only the first page of one row is fetched, so when names are duplicated the row returned
        // depends on the store's ordering.
        List<Chain> chains = findByCondition(builder.build());
        return CollectionUtils.isEmpty(chains) ? null : chains.get(0);
    }

    public Chain findOneExcludeId(final Long id, final String chain) {
        RequestBuilder builder = new RequestBuilder();
        // Finds a different chain with the same code by skipping the given id; for example, id 7
        // and code A returns another chain coded A, or null if there is none.
        builder.field(EntityMeta.Chain.ID.code(), ConditionOp.ne, id)
                .field(EntityMeta.Chain.CHAIN.code(), ConditionOp.eq, chain)
                .pageSize(1)
                .pageNo(1);
        List<Chain> chains = findByCondition(builder.build());
        return CollectionUtils.isEmpty(chains) ? null : chains.get(0);
    }

    public List<Chain> findByChainCodes(final Collection<String> chainCodes){
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.Chain.ENABLED.code(), ConditionOp.eq, true)
                .field(EntityMeta.Chain.CHAIN.code(), ConditionOp.in, chainCodes.toArray());
        return findByCondition(builder.build());
    }

    public List<Chain> findAllEnabled(){
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.Chain.ENABLED.code(), ConditionOp.eq, true);
        return findByCondition(builder.build());
    }

    public List<Chain> findByIds(final Collection<Long> chainIds) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.Chain.ID.code(), ConditionOp.in, chainIds.toArray())
                .field(EntityMeta.Chain.ENABLED.code(), ConditionOp.eq, true);
        return findByCondition(builder.build());
    }

    public List<Chain> findByProductLine(final String productLine) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.Chain.ENABLED.code(), ConditionOp.eq, true);
        // A null or blank product line drops this condition, so every enabled chain is returned.
        if(StringUtils.isNotBlank(productLine)) {
            builder.field(EntityMeta.Chain.PRODUCT_LINE.code(), ConditionOp.eq, productLine);
        }
        // Uses the inherited unpaged, unsorted query instead of findByCondition, which the other
        // list lookups use.
        return findAllWithoutPageAndSort(builder.build());
    }
}
