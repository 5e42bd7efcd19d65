/*
 * Data store access for event chains. It looks up a chain by its chain value, finds another record
 * with the same value but a different id, and lists all chains of a tenant.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mapper;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.EventChain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class EventChainMapper extends AbstractDataStoreAdapter<EventChain> {

    /**
     * findOneByKeys is given a single key tuple, so only the chain field is matched.
     */
    public EventChain findOneByChain(final String chain){
        return findOneByKeys(Tuple.of(EntityMeta.EventChain.CHAIN.code(), chain));
    }

    /**
     * Matches records with the same chain value but any id other than the given one. Page 1 with
     * page size 1 limits the query to at most one row. A null result means no other record uses
     * the value.
     */
    public EventChain findOneExcludeId(final Long id, final String chain) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.EventChain.ID.code(), ConditionOp.ne, id)
                .field(EntityMeta.EventChain.CHAIN.code(), ConditionOp.eq, chain)
                .pageSize(1)
                .pageNo(1);
        List<EventChain> eventChains = findByCondition(builder.build());
        return CollectionUtils.isEmpty(eventChains) ? null : eventChains.get(0);
    }

    /**
     * Unlike the other finders here, it goes through findAllWithoutPageAndSort, with tenant id
     * equality as the only condition.
     */
    public List<EventChain> findByTenantId(final Long tenantId) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.EventChain.TENANT_ID.code(), ConditionOp.eq, tenantId);
        return findAllWithoutPageAndSort(builder.build());
    }

}
