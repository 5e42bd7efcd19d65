/*
 * Serves paged monitor point searches. When the query carries a myTraceId condition, it looks up
 * that trace's status and related trace records, then adds a trace-id filter and, for PID-indexed
 * traces, a PID filter to the request before running the paged query. The returned rows have their
 * keys renamed to meta field names. doAfter then reorders them by the chain's event order and
 * rewrites clientInterval in place.
 */
package com.calnelor.monitoring.service.application.handler;

import com.google.common.collect.Lists;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainEventRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceStatusDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.monitoring.service.infrastructure.utils.DateUtils;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.ChainEventRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MonitorPointHandler extends DefaultEntityServiceHandler {

    private final MonitorPointDao monitorPointDao;
    private final TraceStatusDao traceStatusDao;
    private final TraceRelationDao traceRelationDao;
    private final ChainEventRelationMapper chainEventRelationMapper;

    /**
     * Only commands whose metadata code equals 'monitorPoint' are routed here.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('monitorPoint')")
    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {

        // This is the request's own condition list, so filters appended to it below are applied by
        // the later findPageMapByCondition call on the same request.
        List<FieldCondition> fields = cmd.getConditionQueryRequest().getConditions().getFields();

        String myTraceId = CommonUtils.getCondFieldValue("myTraceId", cmd.getConditionQueryRequest());

        // Stays empty when myTraceId is blank or no trace status exists, and an empty list makes
        // doAfter skip sorting.
        List<ChainEventRelation> chainEventRelations = Lists.newArrayList();
        if (StringUtils.isNotBlank(myTraceId)) {
            // May return null; both the chain lookup and the PID check guard against that.
            TraceStatusEntity traceStatus = traceStatusDao.findOneByTraceId(myTraceId);

            // 事件顺序
            chainEventRelations = null == traceStatus ? chainEventRelations : chainEventRelationMapper.findByChainId(traceStatus.getChainId());

            // 模拟器 和OTEL中调用链条
            List<TraceRelationEntity> traceRelations = traceRelationDao.findByMyTraceId(myTraceId);
            // Without any relation the list falls back to "0", so the query is still narrowed by
            // trace id rather than left unfiltered.
            List<String> traceIdList = CollectionUtils.isNotEmpty(traceRelations) ?
                    traceRelations.stream().map(TraceRelationEntity::getOtlpTraceId).collect(Collectors.toList()) : Lists.newArrayList("0");
            if (CollectionUtils.isNotEmpty(traceIdList)) {
                fields.add(CommonUtils.buildCondition(EntityMeta.MonitorPoint.TRACE_ID.code(), ConditionOp.in, traceIdList));

                // Keywords of the relations whose index data type is PID.
                List<String> pidList = CollectionUtils.isNotEmpty(traceRelations) ?
                        traceRelations.stream()
                                .filter(traceRelation -> IndexDataType.PID.getCode().equals(traceRelation.getIndexDataType()))
                                .map(TraceRelationEntity::getKeywords).collect(Collectors.toList()) : Collections.emptyList();
                // The PID filter is added only when the trace status itself is PID-indexed and at
                // least one relation supplied a PID.
                if (null != traceStatus && IndexDataType.PID.getCode().equals(traceStatus.getIndexDataType())
                        && CollectionUtils.isNotEmpty(pidList)) {

                    fields.add(CommonUtils.buildCondition(EntityMeta.MonitorPoint.PID.code(), ConditionOp.in, pidList));
                }
            }
        }

        // 拼条件查询
        Page<Map<String, Object>> pageResult = monitorPointDao.findPageMapByCondition(cmd.getConditionQueryRequest());
        // 解析并替换 业务字段名为Meta字段名
        List<Map<String, Object>> records = pageResult.getRows().stream().map(CommonUtils::replaceKey).collect(Collectors.toList());

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> result = Either.right(Tuple.of(GeneralUtil.asInteger(pageResult.getSummary().getTotal()), records));

        // doAfter mutates the records list held inside result, so the returned value carries the
        // new order and the converted intervals.
        doAfter(result, chainEventRelations);
        return result;
    }


    private void doAfter(Either<String, Tuple2<Integer, List<Map<String, Object>>>> result, List<ChainEventRelation> eventRelations) {
        // A Left result or an empty page is left unchanged.
        if (result.isRight() && CollectionUtils.isNotEmpty(result.get()._2)) {

            List<Map<String, Object>> dataList = result.get()._2;

            if (CollectionUtils.isNotEmpty(eventRelations)) {
                // Event ids in chain order; a row's position in this list is its sort rank.
                List<Long> sortEvtIds = eventRelations.stream().map(ChainEventRelation::getEventId).collect(Collectors.toList());
                dataList.sort((o1, o2) -> {
                    int evtIdIndex1 = sortEvtIds.indexOf(MapUtils.getLong(o1, "eventRelationId"));
                    int evtIdIndex2 = sortEvtIds.indexOf(MapUtils.getLong(o2, "eventRelationId"));

                    // Rows whose eventRelationId is missing or not in the chain sort after ranked
                    // rows, and ranked rows go in ascending rank. For order [7,5] and rows with
                    // events 5, 9 and 7, the result is 7, 5, 9.
                    return (evtIdIndex1 == -1 || evtIdIndex2 == -1) ? (evtIdIndex2 - evtIdIndex1) : (evtIdIndex1 - evtIdIndex2);
                });
            }

            String key = "clientInterval";
            for (Map<String, Object> data : dataList) {
                // A value that parseLong turns into null is left as it is.
                Long interval = CommonUtils.parseLong(MapUtils.getString(data, key));
                if (null != interval) {
                    LocalDateTime now = LocalDateTime.now();
                    // The interval is taken as milliseconds and integer-divided to whole seconds,
                    // so 90500 becomes 90 seconds and the sub-second remainder is dropped.
                    LocalDateTime end = now.plusSeconds(interval / 1000); //毫秒
                    // Replaces the raw number with whatever DateUtils.diff returns for the span
                    // from now to now plus those seconds.
                    data.put(key, DateUtils.diff(now, end));
                }
            }
        }
    }

}
