/*
 * Looks up and rewrites trace-relation index rows through SDK condition requests run by the
 * inherited findByCondition. Each finder starts from one anchor field: keyword, OTLP trace id,
 * my-trace id or monitor-point id. Most add the chain id and index data type only when they are
 * supplied, so a null narrows nothing. The findOne variants ask for page 1 of size 1 and turn an
 * empty result into null. updateMyTraceIds is the only write: it loads the rows to change, applies
 * a template entity to each through RepositoryTranslator, and saves them with updateBatch.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.dao;

import com.calnelor.monitoring.service.application.translator.RepositoryTranslator;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.AbstractMySqlStoreAdapter;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.mapper.TraceRelationMapper;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * @className: TraceRelationDao
 * @description: 追踪索引 数据存储
 */
@Repository
public class TraceRelationDao extends AbstractMySqlStoreAdapter<TraceRelationEntity>  {

    /**
     * Used only by updateMyTraceIdByConditions, to apply the template entity to each loaded row.
     */
    @Resource
    private RepositoryTranslator repositoryTranslator;

    public TraceRelationDao(TraceRelationMapper mapper) {
        super(mapper);
    }

    /**
     * Delegates with no data-type filter, so a row of any index data type with this keyword and
     * chain may be returned.
     */
    public TraceRelationEntity findOneByKeyWord(final String keyword, final Long chainId) {
        return findOneByKeyWord(keyword, chainId, null);
    }

    /**
     * Delegates with no chain filter, searching the keyword across all chains.
     */
    public TraceRelationEntity findOneByKeyWord(String keyword, IndexDataType dataType) {
        return findOneByKeyWord(keyword, null, dataType);
    }

    /**
     * Only the first row of page 1 is returned, and no sort is set here, so when several rows
     * match, the caller gets one of them. It returns null when nothing matches.
     */
    public TraceRelationEntity findOneByKeyWord(final String keyword, final Long chainId, final IndexDataType dataType) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.TraceRelation.KEYWORDS.code(), ConditionOp.eq, keyword)
                .pageSize(1)
                .pageNo(1);

        Optional.ofNullable(dataType)
                .ifPresent(tp -> builder.field(EntityMeta.TraceRelation.INDEX_DATA_TYPE.code(), ConditionOp.eq, dataType.code()));

        Optional.ofNullable(chainId)
                .ifPresent(cId -> builder.field(EntityMeta.TraceRelation.CHAIN_ID.code(), ConditionOp.eq, cId));

        List<TraceRelationEntity> traceRelations = this.findByCondition(builder.build());
        return (CollectionUtils.isEmpty(traceRelations) ? null : traceRelations.get(0));
    }

    public TraceRelationEntity findOneByOtlpTraceId(final String otlpTraceId, final Long chainId) {
        return findOneByOtlpTraceId(otlpTraceId, chainId, null, null);
    }

    /**
     * Same single-row lookup, keyed on the OTLP trace id. A non-blank pid excludes rows whose
     * keyword equals pid: for pid "P1", a row with keyword "P1" is skipped and the next match is
     * returned.
     */
    public TraceRelationEntity findOneByOtlpTraceId(final String otlpTraceId, final Long chainId, final IndexDataType type, final String pid) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.TraceRelation.OTLP_TRACE_ID.code(), ConditionOp.eq, otlpTraceId)
                .pageSize(1)
                .pageNo(1);

        Optional.ofNullable(chainId)
                .ifPresent(cId -> builder.field(EntityMeta.TraceRelation.CHAIN_ID.code(), ConditionOp.eq, cId));

        Optional.ofNullable(type)
                .ifPresent(tp -> builder.field(EntityMeta.TraceRelation.INDEX_DATA_TYPE.code(), ConditionOp.eq, tp.code()));

        if (StringUtils.isNotBlank(pid)) {
            builder.field(EntityMeta.TraceRelation.KEYWORDS.code(), ConditionOp.ne, pid);
        }

        List<TraceRelationEntity> traceRelations = this.findByCondition(builder.build());
        return (CollectionUtils.isEmpty(traceRelations) ? null : traceRelations.get(0));
    }

    /**
     * Unlike the other finders, this one adds chainId unconditionally. When invoices is non-blank,
     * it must equal the keyword exactly. otlpTraceIds is turned into an array, so it must not be
     * null.
     */
    public List<TraceRelationEntity> findByOtlpTraceAndChainId(final Collection<String> otlpTraceIds, final Long chainId, final IndexDataType type, final String invoices) {

        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.TraceRelation.CHAIN_ID.code(), ConditionOp.eq, chainId)
                .field(EntityMeta.TraceRelation.OTLP_TRACE_ID.code(), ConditionOp.in, otlpTraceIds.toArray());

        if (null != type) {
            builder.field(EntityMeta.TraceRelation.INDEX_DATA_TYPE.code(), ConditionOp.eq, type.code());
        }

        if (StringUtils.isNotBlank(invoices)) {
            builder.field(EntityMeta.TraceRelation.KEYWORDS.code(), ConditionOp.eq, invoices);
        }

        return this.findByCondition(builder.build());
    }

    /**
     * isLike switches the keyword comparison from eq to like. Any wildcards must already be inside
     * keyword, since none are added here.
     */
    public List<TraceRelationEntity> findByKeyword(final String keyword, final Long chainId, final IndexDataType dataType, final boolean isLike) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.TraceRelation.KEYWORDS.code(), isLike ? ConditionOp.like : ConditionOp.eq, keyword);

        Optional.ofNullable(dataType)
                .ifPresent(tp -> builder.field(EntityMeta.TraceRelation.INDEX_DATA_TYPE.code(), ConditionOp.eq, dataType.code()));

        Optional.ofNullable(chainId)
                .ifPresent(cId -> builder.field(EntityMeta.TraceRelation.CHAIN_ID.code(), ConditionOp.eq, cId));

        return this.findByCondition(builder.build());
    }

    /**
     * All three conditions are always applied, so the result is limited to the listed index data
     * types within the chain.
     */
    public List<TraceRelationEntity> findByChainAndMyTraceId(final Long chainId, final String myTraceId, final List<String> types) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.TraceRelation.MY_TRACE_ID.code(), ConditionOp.eq, myTraceId)
                .field(EntityMeta.TraceRelation.CHAIN_ID.code(), ConditionOp.eq, chainId)
                .field(EntityMeta.TraceRelation.INDEX_DATA_TYPE.code(), ConditionOp.in, types);
        return this.findByCondition(builder.build());
    }

    /**
     * Returns rows linked to any of the monitor point ids, optionally narrowed to one data type.
     */
    public List<TraceRelationEntity> findByMonitorPointId(final Collection<Long> mpIds, final IndexDataType dataType) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.TraceRelation.MONITOR_POINT_ID.code(), ConditionOp.in, mpIds.toArray());

        Optional.ofNullable(dataType)
                .ifPresent(tp -> builder.field(EntityMeta.TraceRelation.INDEX_DATA_TYPE.code(), ConditionOp.eq, dataType.code()));
        return this.findByCondition(builder.build());
    }

    /**
     * Returns every row sharing this my-trace id, across all chains and data types.
     */
    public List<TraceRelationEntity> findByMyTraceId(final String myTraceId) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.TraceRelation.MY_TRACE_ID.code(), ConditionOp.eq, myTraceId);

        return this.findByCondition(builder.build());
    }

    public List<TraceRelationEntity> findByMyTraceIdAndType(final String myTraceId, final IndexDataType dataType) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.TraceRelation.MY_TRACE_ID.code(), ConditionOp.eq, myTraceId);

        Optional.ofNullable(dataType)
                .ifPresent(tp -> builder.field(EntityMeta.TraceRelation.INDEX_DATA_TYPE.code(), ConditionOp.eq, dataType.code()));

        return this.findByCondition(builder.build());
    }

    /**
     * Re-points each row in the chain whose my-trace id is one of the sources to the target. With
     * sources {A, B}, target C and chain 5, rows of chain 5 holding A or B end up holding C, and
     * rows of other chains are left as they are.
     */
    public int updateMyTraceIds(final String targetMyTraceId, final Collection<String> sourceMyTraceIds, final Long chainId) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.TraceRelation.MY_TRACE_ID.code(), ConditionOp.in, sourceMyTraceIds.toArray())
                .field(EntityMeta.TraceRelation.CHAIN_ID.code(), ConditionOp.eq, chainId);

        // The template carries only the target my-trace id and is what the translator applies to
        // each loaded row.
        TraceRelationEntity traceRelation = new TraceRelationEntity();
        traceRelation.setMyTraceId(targetMyTraceId);

        return updateMyTraceIdByConditions(builder.build(), traceRelation);
    }

    /**
     * Loads the rows first and writes them back with updateBatch, instead of issuing one
     * conditional update. It returns the updateBatch result, or 0 without a write when nothing
     * matched.
     */
    private int updateMyTraceIdByConditions(final ConditionQueryRequest request, final TraceRelationEntity traceRelation) {
        List<TraceRelationEntity> relations = this.findByCondition(request);
        int count = 0;
        if (CollectionUtils.isNotEmpty(relations)) {
            for (TraceRelationEntity relation : relations) {
                repositoryTranslator.convert(traceRelation, relation);
            }
            count += this.updateBatch(relations);
        }
        return count;
    }

}
