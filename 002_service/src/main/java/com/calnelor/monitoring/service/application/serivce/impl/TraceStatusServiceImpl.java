/*
 * Keeps one status row per trace in a business chain: it creates the row the first time the
 * chain's index keyword appears and recomputes its fields, time span and progress on later events.
 * createTraceStatusIfAbsent looks the row up by the chain's index value and chain name, and
 * inserts it in state ING under the given myTraceId when it is missing. updateTraceStatusProgress
 * refreshes that entity in place in several steps. It copies event and index data, rebuilds the
 * multi-valued pid and invoice fields from the trace's relation rows, and applies filters. It then
 * derives start, end and duration from monitor points, asks HandlerSupport for the progress while
 * the row is still ING, and writes by id.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import com.google.common.collect.Sets;
import com.calnelor.general.utils.EnumUtil;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.ReflectUtil;
import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.MonitorEvent;
import com.calnelor.monitoring.service.application.serivce.TraceStatusService;
import com.calnelor.monitoring.service.application.translator.DataTranslator;
import com.calnelor.monitoring.service.application.translator.RepositoryTranslator;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.CommonProperties;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.TraceFilterProperties;
import com.calnelor.monitoring.service.infrastructure.exception.UpdateTraceStatusRelationFailException;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceStatusDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.monitoring.service.infrastructure.utils.DateUtils;
import com.calnelor.monitoring.service.infrastructure.utils.HandlerSupport;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.YesOrNo;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple2;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TraceStatusServiceImpl implements TraceStatusService {

    private static final Logger log = LoggerFactory.getLogger(TraceStatusServiceImpl.class);

    private final HandlerSupport handlerSupport;

    /**
     * Decides from one extend key and value whether a trace is disabled.
     */
    private final TraceFilterProperties traceFilterProperties;

    private final DataTranslator dataTranslator;

    private final RepositoryTranslator repositoryTranslator;

    private final TraceStatusDao traceStatusDao;

    private final TraceRelationDao traceRelationDao;

    private final CommonProperties commonProperties;


    /**
     * 创建 TraceStatus
     *
     * @param chain    业务链
     */
    @Override
    public TraceStatusEntity createTraceStatusIfAbsent(final Chain chain,
                                                       final MonitorEvent monitorEvent,
                                                       final Event eventType,
                                                       final IndexDataExpand indexDataExpand,
                                                       final String myTraceId) {
        // An index type that the enum does not know ends creation with a warning and null, as does
        // a blank value below; callers must handle null.
        IndexDataType dataType = EnumUtil.fromCode(IndexDataType.class, chain.getIndexDataType());
        if (null == dataType) {
            log.warn("createTraceStatusIfAbsent dataType is null chain[{}] myTraceId[{}]", chain.getChain(), myTraceId);
            return null;
        }
        // Read by reflection from the property named by the type's code, with no INVOICE special
        // case here.
        String value = GeneralUtil.asString(ReflectUtil.getProperty(indexDataExpand, dataType.code()));
        if (StringUtils.isBlank(value)) {
            log.warn("createTraceStatusIfAbsent value is null chain[{}] myTraceId[{}] indexDataType[{}]", chain.getChain(), myTraceId, dataType);
            return null;
        }
        // An existing row is returned unchanged; only a missing one is built and inserted.
        TraceStatusEntity traceStatus = getTraceStatus(value, chain.getChain(), dataType);
        if (null == traceStatus) {
            traceStatus = new TraceStatusEntity();
            this.dataTranslator.convert(indexDataExpand, monitorEvent, traceStatus);
            traceStatus.setStatusMessage(CommonUtils.substring(traceStatus.getStatusMessage(), 1000, "..."));
            traceStatus.setMyTraceid(myTraceId);
            traceStatus.setChainId(chain.getId());
            traceStatus.setChain(chain.getChain());
            // New rows start in ING so that updateTraceStatusProgress computes their progress.
            traceStatus.setChainStatus(ChainStatus.ING.getCode());

            // 直接插入expand新字段
            Map<String, Object> traceStatusMap = handlerSupport.mergeMap(traceStatus, indexDataExpand);
            long id = traceStatusDao.insert(traceStatusMap);
            log.info("================> 插入TraceStatus[{}]myTraceId[{}]chain[{}]bizOrder[{}]pid[{}]invoiceNo[{}]",
                    id, myTraceId, chain.getChain(), traceStatus.getBizOrder(), traceStatus.getPid(), traceStatus.getInvoiceNo());
            traceStatus.setId(id);
        }
        return traceStatus;
    }

    /**
     * Only mutates the entity; the disabled flag reaches the database through the later
     * updateById.
     */
    private void handleFilterTrace(final TraceStatusEntity traceStatus, final IndexDataExpand indexDataExpand) {
        // 已禁用则无需再判断
        if (StringUtils.equals(YesOrNo.YES.code(), traceStatus.getDisabled())) {
            return;
        }

        boolean isFilter = false;
        // Stops at the first extend entry the filter properties match; one match is enough to
        // disable the trace.
        for (Map.Entry<String, String> entry : indexDataExpand.getExtend().entrySet()) {
            boolean filterTrace = traceFilterProperties.isFilterTrace(entry.getKey(), entry.getValue());
            if (filterTrace) {
                log.info("trace was filtered ,indexDataKey:{},indexDataValue:{}", entry.getKey(), entry.getValue());
                isFilter = true;
                break;
            }
        }

        if (isFilter) {
            log.info("trace was filtered ,myTraceId:{}", traceStatus.getMyTraceid());
            traceStatus.setDisabled(YesOrNo.YES.code());
        }
    }

    /**
     * 重新计算链路状态进度
     */
    @Override
    public void updateTraceStatusProgress(final Chain chain,
                                          final MonitorEvent monitorEvent,
                                          final Event eventType,
                                          final IndexDataExpand indexDataExpand,
                                          final TraceStatusEntity traceStatus) {
        // Read before convert, whose result comes from HandlerSupport.merge; the id is set again
        // on that result so updateById targets the original row.
        long id = traceStatus.getId();
        String myTraceId = traceStatus.getMyTraceid();
        TraceStatusEntity updateStatus = convert(chain, monitorEvent, indexDataExpand, traceStatus);
        handleFilterTrace(updateStatus, indexDataExpand);
        // note 查询当前的monitorPoint的所有记录，评估完成进度
        List<MonitorPointEntity> monitorPoints = handlerSupport.listMonitorPoints(myTraceId, false);
        // Points without a business time are dropped, so countMp counts only timed points.
        monitorPoints = monitorPoints.stream().filter(a->null!= a.getBusinessTime()).collect(Collectors.toList());
        final int countMp = CollectionUtils.size(monitorPoints);
        // Needs at least two timed points; with zero or one, start, end, interval and duration
        // keep their previous values.
        if (countMp > 1) {
            monitorPoints.sort(Comparator.comparing(a -> a.getBusinessTime().getTime()));
            updateStatus.setStartTime(monitorPoints.get(0).getBusinessTime());
            updateStatus.setEndTime(monitorPoints.get(monitorPoints.size() - 1).getBusinessTime());
            // Example: earliest 10:00:00.000 and latest 10:00:05.250 give traceInterval 5250 ms;
            // max with 0 keeps it non-negative.
            long interval = Math.max(updateStatus.getEndTime().getTime() - updateStatus.getStartTime().getTime(), 0);
            updateStatus.setTraceInterval(interval);
            updateStatus.setDuration(DateUtils.diff(updateStatus.getStartTime(), updateStatus.getEndTime()));
        }

        // Progress is recomputed only while the status is ING; any other status keeps its status
        // and message.
        if (ChainStatus.ING.getCode().equals(updateStatus.getChainStatus())) {
            // 得到计算的链路完成进度
            Tuple2<ChainStatus, String> tuple2 = handlerSupport.calcDoneProgress(monitorEvent, chain, monitorPoints);
            updateStatus.setChainStatus(tuple2._1.getCode());
            updateStatus.setStatusMessage(tuple2._2);
        }
        updateStatus.setId(id);
        // A failed update is logged with its stack trace and rethrown as
        // UpdateTraceStatusRelationFailException.
        try {
            int traceStatusRows = traceStatusDao.updateById(updateStatus);
            log.info("重新计算耗时 traceStatusMyTraceId[{}][{}][{}]", updateStatus.getMyTraceid(), traceStatusRows, countMp);
        } catch (Exception e) {
            log.error("重新计算耗时 失败 traceStatusMyTraceId[{}]", updateStatus.getMyTraceid(), e);
            throw new UpdateTraceStatusRelationFailException(e.getMessage());
        }
    }

    private TraceStatusEntity convert(final Chain chain,
                                      final MonitorEvent event,
                                      final IndexDataExpand dataExpand,
                                      final TraceStatusEntity traceStatus) {
        // No copy is made, so the caller's entity is mutated by everything below.
        TraceStatusEntity updateStatus = traceStatus;
        this.repositoryTranslator.convertModify(dataExpand, event, updateStatus);
        // Falls back to the index data only when the translated entity has no value; the
        // relation-based rebuild below overwrites both fields when invoice relations exist.
        if (StringUtils.isBlank(updateStatus.getInvoiceCode())) {
            updateStatus.setInvoiceCode(dataExpand.getInvoiceCode());
        }
        if (StringUtils.isBlank(updateStatus.getInvoiceNo())) {
            updateStatus.setInvoiceNo(dataExpand.getInvoiceNo());
        }

        // 反拼接pid，受限长度
        if (IndexDataType.BIZ_ORDER.getCode().equals(chain.getIndexDataType())) {
            // 允许多值
            List<TraceRelationEntity> pids = traceRelationDao.findByMyTraceIdAndType(updateStatus.getMyTraceid(), IndexDataType.PID);
            // For BIZ_ORDER chains, pid is rebuilt from every PID relation under this trace:
            // keywords are deduplicated and passed to CommonUtils.subCollection with the
            // configured max and omit.
            if (CollectionUtils.isNotEmpty(pids)) {
                Set<String> pidSet = pids.stream().filter(Objects::nonNull).map(TraceRelationEntity::getKeywords).collect(Collectors.toSet());
                updateStatus.setPid(CommonUtils.subCollection(pidSet,commonProperties.getMax(),commonProperties.getOmit()));
            }
        }

        // 反拼接发票号，受限长度
        if (!IndexDataType.PID.getCode().equals(chain.getIndexDataType())) {
            // 允许多值
            List<TraceRelationEntity> invoices = traceRelationDao.findByMyTraceIdAndType(updateStatus.getMyTraceid(), IndexDataType.INVOICE);
            // Every chain type except PID rebuilds its invoice fields from INVOICE relations,
            // splitting each keyword with asTuple2 into number (first) and code (second).
            if (CollectionUtils.isNotEmpty(invoices)) {
                Set<String> invoiceNo = Sets.newHashSet();
                Set<String> invoiceCode = Sets.newHashSet();
                for(TraceRelationEntity invoice : invoices){
                    Tuple2<String, String> tuple2 = CommonUtils.asTuple2(invoice.getKeywords());
                    // Checked before adding, so at most max distinct numbers are kept; with max 3,
                    // later relations are not read even if they carry new codes.
                    if (CollectionUtils.size(invoiceNo) >= commonProperties.getMax()) {
                        break;
                    }
                    if (StringUtils.isNotBlank(tuple2._1())) {
                        invoiceNo.add(tuple2._1());
                    }
                    if (StringUtils.isNotBlank(tuple2._2())) {
                        invoiceCode.add(tuple2._2());
                    }
                }
                updateStatus.setInvoiceCode(CommonUtils.subCollection(invoiceCode, commonProperties.getMax(),commonProperties.getOmit()));
                updateStatus.setInvoiceNo(CommonUtils.subCollection(invoiceNo, commonProperties.getMax(),commonProperties.getOmit()));
            }
        }

        // The merged entity returned here is what updateTraceStatusProgress persists.
        return handlerSupport.merge(updateStatus, dataExpand);
    }

    /**
     * For INVOICE, only the number part of the value from asTuple2 is matched against INVOICE_NO;
     * other types match the field named by the type code.
     */
    private TraceStatusEntity getTraceStatus(final String value,
                                             final String chain,
                                             final IndexDataType dataType) {
        // 必须限定业务链
        RequestBuilder builder = IndexDataType.INVOICE.equals(dataType)
                ? new RequestBuilder().field(EntityMeta.TraceStatus.INVOICE_NO.code(), ConditionOp.eq, CommonUtils.asTuple2(value)._1)
                : new RequestBuilder().field(dataType.code(), ConditionOp.eq, value);
        // 最多只能为1个
        return traceStatusDao.findOneByCondition(traceStatusDao.appendChain(builder, chain));
    }

    public TraceStatusServiceImpl(final HandlerSupport handlerSupport,
                                  final TraceFilterProperties traceFilterProperties,
                                  final DataTranslator dataTranslator,
                                  final RepositoryTranslator repositoryTranslator,
                                  final TraceStatusDao traceStatusDao,
                                  final TraceRelationDao traceRelationDao,
                                  final CommonProperties commonProperties) {
        this.handlerSupport = handlerSupport;
        this.traceFilterProperties = traceFilterProperties;
        this.dataTranslator = dataTranslator;
        this.repositoryTranslator = repositoryTranslator;
        this.traceStatusDao = traceStatusDao;
        this.traceRelationDao = traceRelationDao;
        this.commonProperties = commonProperties;
    }
}
