/*
 * Looks up and deletes NodeRelation records through the inherited data store adapter, keyed either
 * by node id or by chain type and chain id together. findByChainId builds an equality query on
 * both chain fields, and deleteBatchByChainId reuses that query to collect record ids before
 * removing them in one batch call.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mapper;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.NodeRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class NodeRelationMapper extends AbstractDataStoreAdapter<NodeRelation> {
    public NodeRelation findOneByNodeId(final Long nodeId) {
        return findOneByKeys(Tuple.of(EntityMeta.NodeRelation.NODE_ID.code(), nodeId));
    }

    /**
     * Adds equality conditions on the chain id and on the chain type's code to one request;
     * chainType must not be null, since its code() is read.
     */
    public List<NodeRelation> findByChainId(final ChainType chainType, final Long chainId) {
        final RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.NodeRelation.CHAIN_ID.code(), ConditionOp.eq, chainId)
                .field(EntityMeta.NodeRelation.CHAIN_TYPE.code(), ConditionOp.eq, chainType.code());
        return findByCondition(builder.build());
    }

    /**
     * Returns 0 without calling deleteBatch when no relation matches; otherwise it returns the
     * count from the adapter, narrowed to int.
     */
    public int deleteBatchByChainId(final ChainType chainType, final Long chainId) {
        final List<NodeRelation> relations = findByChainId(chainType, chainId);
        return CollectionUtils.isNotEmpty(relations) ?
                deleteBatch(relations.stream().map(NodeRelation::getId).collect(Collectors.toList())).intValue() : 0;
    }
}
