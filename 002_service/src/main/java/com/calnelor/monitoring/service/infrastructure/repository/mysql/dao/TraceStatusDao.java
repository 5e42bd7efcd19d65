/*
 * Reads and writes trace status records through the inherited MySQL store adapter, building
 * condition requests with RequestBuilder on the chain, keyword and trace id fields. The lookup
 * methods ask for page 1 with page size 1 and pass the request to findOneByCondition, which keeps
 * the first row or returns null. Deletion and selective update first query for matching rows and
 * then act on each row's id, so writes go through deleteById and updateBatch rather than through a
 * condition.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.dao;

import com.calnelor.monitoring.service.application.translator.RepositoryTranslator;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.AbstractMySqlStoreAdapter;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.mapper.TraceStatusMapper;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class TraceStatusDao extends AbstractMySqlStoreAdapter<TraceStatusEntity> {

    /**
     * Used only by updateSelectiveByMyTraceIds, to copy the fields of the caller's update template
     * onto each new entity.
     */
    @Resource
    private RepositoryTranslator repositoryTranslator;

    public TraceStatusDao(TraceStatusMapper mapper) {
        super(mapper);
    }

    /**
     * Adds a chain equality filter and page 1, size 1 to the caller's own builder, so that builder
     * is changed as well as the request being returned. Filters already set on it are kept
     * alongside the chain filter.
     */
    public ConditionQueryRequest appendChain(RequestBuilder requestBuilder, String chain) {
        requestBuilder.field(EntityMeta.TraceStatus.CHAIN.code(), ConditionOp.eq, chain)
               .pageSize(1)
               .pageNo(1);
        return requestBuilder.build();
    }

    public TraceStatusEntity findOneByCondition(ConditionQueryRequest request) {
        List<TraceStatusEntity> traceStatuses = findByCondition(request);
        // A null or empty result gives null. Otherwise only the first element is returned and any
        // further rows are ignored.
        return CollectionUtils.isEmpty(traceStatuses) ? null : traceStatuses.get(0);
    }

    public TraceStatusEntity findOneByKeyWord(String keyword, String chain) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.TraceStatus.KEYWORDS.code(), ConditionOp.eq, keyword)
                .pageSize(1)
                .pageNo(1);
        // A null or blank chain leaves the chain filter off, so the match is by keyword alone:
        // keyword "a" with chain " " matches a row on any chain.
        if (StringUtils.isNotBlank(chain)) {
            requestBuilder.field(EntityMeta.TraceStatus.CHAIN.code(), ConditionOp.eq, chain);
        }
        return findOneByCondition(requestBuilder.build());

    }

    public TraceStatusEntity findOneByTraceId(String myTraceId) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.TraceStatus.MY_TRACEID.code(), ConditionOp.eq, myTraceId)
                .pageSize(1)
                .pageNo(1);
        return findOneByCondition(requestBuilder.build());
    }

    /**
     * Builds an in filter from the ids, so myTraceIds must not be null because toArray is called
     * on it. The result is the first row matching any of the ids, or null.
     */
    public TraceStatusEntity findOneByTraceIds(Collection<String> myTraceIds) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.TraceStatus.MY_TRACEID.code(), ConditionOp.in, myTraceIds.toArray())
                .pageSize(1)
                .pageNo(1);
        return findOneByCondition(requestBuilder.build());
    }

    /**
     * Rows are found first and then deleted one by one by id. The count is the sum of deleteById
     * results, and it is 0 when nothing matches.
     */
    public int deleteByMyTraceId(String myTraceId) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.TraceStatus.MY_TRACEID.code(), ConditionOp.eq, myTraceId)
                .pageSize(1)
                .pageNo(1);

        List<TraceStatusEntity> traceStatuses = findByCondition(requestBuilder.build());
        int rows = 0;
        if (CollectionUtils.isNotEmpty(traceStatuses)) {
            for (TraceStatusEntity traceStatus : traceStatuses) {
                rows += deleteById(traceStatus.getId());
            }
        }

        return rows;
    }

    /**
     * This query sets no page size, so every row whose trace id is in myTraceIds is turned into an
     * update. The return value is whatever updateBatch reports, or 0 when nothing matches.
     */
    public int updateSelectiveByMyTraceIds(TraceStatusEntity updateTraceStatus, Collection<String> myTraceIds) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.TraceStatus.MY_TRACEID.code(), ConditionOp.in, myTraceIds.toArray());

        List<TraceStatusEntity> traceStatuses = findByCondition(requestBuilder.build());
        int rows = 0;
        if (CollectionUtils.isNotEmpty(traceStatuses)) {
            // Each update starts as an empty entity and takes the template's fields through the
            // translator. It then takes the found row's id, so updateBatch writes to that row.
            List<TraceStatusEntity> targetList = traceStatuses.stream().map(t -> {
                TraceStatusEntity update = new TraceStatusEntity();
                repositoryTranslator.convert(updateTraceStatus, update);
                update.setId(t.getId());
                // Every matched row is given the template's trace id, not its own, so a template
                // without one writes that same value to all of them.
                update.setMyTraceid(updateTraceStatus.getMyTraceid());
                return update;
            }).collect(Collectors.toList());
            rows += updateBatch(targetList);
        }
        return rows;
    }
}
