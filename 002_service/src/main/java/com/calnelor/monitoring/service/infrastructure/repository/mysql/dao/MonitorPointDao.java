/*
 * Queries monitor-point rows along two paths. The event-type methods build an SDK condition
 * request in buildRequest and pass it to the inherited find and count helpers. That request
 * filters on event type, an optional business-time range and an optional status. The
 * NeBusinessStatus methods share a MyBatis-Plus QueryWrapper from buildQuery and then vary only
 * its grouping or select before running it through baseExtMapper. They return a row list grouped
 * by order, a distinct order count or an amount sum. Aggregates are read back from the first
 * returned map by their alias.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.dao;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.api.model.StatisticsCondition;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.AbstractMySqlStoreAdapter;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.mapper.MonitorPointMapper;
import com.calnelor.monitoring.service.infrastructure.utils.DateUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.BusinessStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

/**
 * @className: MonitorPointDao
 * @description: 监控点 数据存储
 */
@Repository
public class MonitorPointDao extends AbstractMySqlStoreAdapter<MonitorPointEntity> {

    public MonitorPointDao(MonitorPointMapper mapper) {
        super(mapper);
    }

    public List<MonitorPointEntity> findByTraceIds(final Collection<String> traceIds) {

        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.MonitorPoint.TRACE_ID.code(), ConditionOp.in, traceIds.toArray());

        return this.findByCondition(builder.build());
    }

    public List<MonitorPointEntity> findByEventType(final String eventType, final StatisticsCondition request, final BusinessStatus businessStatus) {
        return this.findAllWithoutPageAndSort(buildRequest(eventType, request, businessStatus));
    }

    /**
     * Grouping by biz_order makes the list hold one row per business order that passes the shared
     * filters, rather than every monitor point of that order.
     */
    public List<MonitorPointEntity> findByNeBusinessStatus(final Collection<String> eventTypes, final String sellerTaxNo, final int recentDays, final BusinessStatus businessStatus, final List<String> statusCodes) {
        QueryWrapper<MonitorPointEntity> queryWrapper = buildQuery(eventTypes, sellerTaxNo, recentDays, businessStatus, statusCodes);
        queryWrapper.groupBy("biz_order");
        return baseExtMapper.selectList(queryWrapper);
    }

    /**
     * Counts distinct biz_order values, so an order with several matching points is counted once.
     * An empty result gives 0.
     */
    public long countByNeBusinessStatus(final Collection<String> eventTypes, final String sellerTaxNo, final int recentDays, final BusinessStatus businessStatus, final List<String> statusCodes) {
        QueryWrapper<MonitorPointEntity> queryWrapper = buildQuery(eventTypes, sellerTaxNo, recentDays, businessStatus, statusCodes);
        queryWrapper.select("count(distinct(biz_order)) bizOrderCount");
        List<Map<String, Object>> resultMap = baseExtMapper.selectMaps(queryWrapper);
        return (CollectionUtils.isNotEmpty(resultMap)) ? GeneralUtil.asLong(resultMap.get(0).get("bizOrderCount")) : 0L;
    }

    /**
     * Joins these conditions with AND: event type is in eventTypes, the seller tax number is
     * equal, the business status differs from the given one, and create_time is at or after now
     * minus recentDays. For recentDays 7 called at 10:00, the bound is 10:00 seven days earlier,
     * so endDate is the lower edge of the window.
     */
    private QueryWrapper<MonitorPointEntity> buildQuery(final Collection<String> eventTypes, final String sellerTaxNo, final int recentDays, final BusinessStatus businessStatus, final List<String> statusCodes) {
        Date endDate = DateUtils.addDays(new Date(), -recentDays);

        QueryWrapper<MonitorPointEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.in("event_type", eventTypes.toArray());
        queryWrapper.eq("seller_tax_no", sellerTaxNo);
        queryWrapper.ne("business_status", businessStatus.getCode());
        queryWrapper.ge("create_time", DateUtils.formatYmdHfm(endDate));
        // A null or empty statusCodes list leaves status_code unfiltered.
        if (CollectionUtils.isNotEmpty(statusCodes)) {
            queryWrapper.in("status_code", statusCodes);
        }
        return queryWrapper;
    }

    public long countByEventType(final String eventType, final StatisticsCondition request, final BusinessStatus businessStatus) {
        return this.count(buildRequest(eventType, request, businessStatus));
    }

    public BigDecimal sumByNeBusinessStatus(final Collection<String> eventTypes, final String sellerTaxNo, final int recentDays, final BusinessStatus businessStatus, final List<String> statusCodes) {
        QueryWrapper<MonitorPointEntity> queryWrapper = buildQuery(eventTypes, sellerTaxNo, recentDays, businessStatus, statusCodes);
        queryWrapper.select("sum(order_amount) orderAmount");
        List<Map<String, Object>> resultMap = baseExtMapper.selectMaps(queryWrapper);
        // SUM over no matching rows is SQL NULL, so the first entry can be null. In that case the
        // method returns BigDecimal.ZERO, and otherwise it converts the value with
        // GeneralUtil.asBigDecimal.
        return (CollectionUtils.isNotEmpty(resultMap) && null != resultMap.get(0)) ? GeneralUtil.asBigDecimal(resultMap.get(0).get("orderAmount")) : BigDecimal.ZERO;
    }

    /**
     * Event type is always matched exactly, while the time bounds and status are added only when
     * present, so a null businessStatus counts every status. request itself must be non-null,
     * since its dates and current page are read unconditionally.
     */
    private ConditionQueryRequest buildRequest(final String eventType, final StatisticsCondition request, final BusinessStatus businessStatus) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.MonitorPoint.EVENT_TYPE.code(), ConditionOp.eq, eventType);
        if (null != request.getStartDate()) {
            builder.field(EntityMeta.MonitorPoint.BUSINESS_TIME.code(), ConditionOp.ge,
                    DateUtils.formatYmdHfm(DateUtils.asDate(request.getStartDate())));
        }
        if (null != request.getEndDate()) {
            builder.field(EntityMeta.MonitorPoint.BUSINESS_TIME.code(), ConditionOp.le,
                    DateUtils.formatYmdHfm(DateUtils.asDate(request.getEndDate())));
        }

        if (null != businessStatus) {
            builder.field(EntityMeta.MonitorPoint.BUSINESS_STATUS.code(), ConditionOp.eq, businessStatus.getCode());
        }

        // The page number comes from request.getCurrent() with a page size of 1. The same request
        // feeds both findAllWithoutPageAndSort and count.
        builder.pageNo(request.getCurrent()).pageSize(1);
        return builder.build();
    }

}
