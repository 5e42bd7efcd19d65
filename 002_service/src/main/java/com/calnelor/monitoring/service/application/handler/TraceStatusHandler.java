/*
 * Answers condition searches for the traceStatus entity in three steps that must run in this
 * order. doBefore rewrites the request's field conditions in place: a chain name becomes a chain
 * code, PID or invoice keywords become a myTraceId set through the trace relations, and
 * statistics-panel filters are added. The DAO then runs the paged query and each row's keys are
 * rewritten by CommonUtils.replaceKey. doAfter edits those same row maps to add chain display
 * values and stage durations.
 */
package com.calnelor.monitoring.service.application.handler;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.general.utils.EnumUtil;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.api.model.StatisticsCondition;
import com.calnelor.monitoring.service.infrastructure.enums.StatisticsPanelEnum;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceStatusDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.monitoring.service.infrastructure.utils.DateUtils;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.MonitorPoint;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.TraceStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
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
public class TraceStatusHandler extends DefaultEntityServiceHandler {

    /**
     * Used twice per search: a lookup by name before the query and a batch lookup by code after
     * it.
     */
    private final ChainMapper chainMapper;
    private final TraceRelationDao traceRelationDao;
    private final TraceStatusDao traceStatusDao;

    /**
     * The dispatcher routes a command here only when its metadata code equals 'traceStatus'.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('traceStatus')")
    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        doBefore(cmd);

        // The query sees every condition that doBefore appended to the request.
        Page<Map<String, Object>> pageResult = traceStatusDao.findPageMapByCondition(cmd.getConditionQueryRequest());
        List<Map<String, Object>> records = pageResult.getRows().stream().map(CommonUtils::replaceKey).collect(Collectors.toList());
        // This method only builds a Right, so doAfter's isLeft check never fires for calls from
        // here; the total is converted with GeneralUtil.asInteger.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> result = Either.right(Tuple.of(GeneralUtil.asInteger(pageResult.getSummary().getTotal()), records));

        // doAfter changes the row maps inside records, so the returned result already carries its
        // additions.
        doAfter(result);
        return result;
    }

    /**
     * 在查询前做些准备工作
     */
    private void doBefore(ConditionSearchCmd cmd) {
        // This is the request's own list, so each add below changes the query directly; the list
        // must therefore be mutable.
        List<FieldCondition> fields = cmd.getConditionQueryRequest().getConditions().getFields();
        // pre-process 处理法人企业名称为代码
        String chainName = CommonUtils.getCondFieldValue(EntityMeta.TraceStatus.CHAIN.code(), cmd.getConditionQueryRequest(),true);
        if (StringUtils.isNotBlank(chainName)) {
            // If no chain has this name, no code condition is added.
            Chain chain = chainMapper.findOneByChainName(chainName);
            Optional.ofNullable(chain).ifPresent(c -> fields.add(CommonUtils.buildCondition(EntityMeta.TraceStatus.CHAIN.code(), ConditionOp.eq, chain.getChain())));
        }
        //处理pid、发票号码、发票代码查询
        {
            String pid = CommonUtils.getCondFieldValue(EntityMeta.TraceStatus.PID.code(), cmd.getConditionQueryRequest(),true);
            String invoiceNo = CommonUtils.getCondFieldValue(EntityMeta.TraceStatus.INVOICE_NO.code(), cmd.getConditionQueryRequest(),true);
            String invoiceCode = CommonUtils.getCondFieldValue(EntityMeta.TraceStatus.INVOICE_CODE.code(), cmd.getConditionQueryRequest(),true);
            // When relations exist, the search filters on their myTraceId set; otherwise it falls
            // back to an exact PID match.
            if (StringUtils.isNotBlank(pid)) {
                List<TraceRelationEntity> relations = traceRelationDao.findByKeyword(pid, null, IndexDataType.PID,false);
                boolean flag = exchangeMyTraceId(fields, relations);
                if (!flag) {
                    fields.add(CommonUtils.buildCondition(EntityMeta.TraceStatus.PID.code(), ConditionOp.eq, pid));
                }
            }
            // With both values present, they are joined into one keyword, for example invoiceNo
            // "123" and invoiceCode "456" give "123,456", and the last argument is false. A lone
            // number or code is searched with true instead. Both the PID and invoice branches can
            // fire, which adds two myTraceId conditions.
            if (StringUtils.isNotBlank(invoiceNo) && StringUtils.isNotBlank(invoiceCode)) {
                List<TraceRelationEntity> relations = traceRelationDao.findByKeyword(Joiner.on(",").join(invoiceNo, invoiceCode), null, IndexDataType.INVOICE,false);
                boolean flag = exchangeMyTraceId(fields, relations);
                if (!flag) {
                    fields.add(CommonUtils.buildCondition(EntityMeta.TraceStatus.INVOICE_NO.code(), ConditionOp.eq, invoiceNo));
                    fields.add(CommonUtils.buildCondition(EntityMeta.TraceStatus.INVOICE_CODE.code(), ConditionOp.eq, invoiceCode));
                }
            } else if (StringUtils.isNotBlank(invoiceNo)) {
                List<TraceRelationEntity> relations = traceRelationDao.findByKeyword(invoiceNo, null, IndexDataType.INVOICE,true);
                boolean flag = exchangeMyTraceId(fields, relations);
                if (!flag) {
                    fields.add(CommonUtils.buildCondition(EntityMeta.TraceStatus.INVOICE_NO.code(), ConditionOp.eq, invoiceNo));
                }
            } else if (StringUtils.isNotBlank(invoiceCode)) {
                List<TraceRelationEntity> relations = traceRelationDao.findByKeyword(invoiceCode, null, IndexDataType.INVOICE,true);
                boolean flag = exchangeMyTraceId(fields, relations);
                if (!flag) {
                    fields.add(CommonUtils.buildCondition(EntityMeta.TraceStatus.INVOICE_CODE.code(), ConditionOp.eq, invoiceCode));
                }
            }
        }

        // 处理统计面板条件
        StatisticsPanelEnum statisticsPanelEnum = EnumUtil.fromValue(StatisticsPanelEnum.class, CommonUtils.getCondFieldValue("type", cmd.getConditionQueryRequest()));
        // The first value is read as the start and the second as the end; both are parsed as
        // longs.
        List<String> businessTimes = CommonUtils.getCondFieldValues(EntityMeta.MonitorPoint.BUSINESS_TIME.code(), cmd.getConditionQueryRequest(),true);
        // The panel filter is skipped when the type maps to no enum value or fewer than two
        // business times are given; values past the second are ignored.
        if (null == statisticsPanelEnum || CollectionUtils.size(businessTimes) < 2) {
            return;
        }
        // 生成统计条件
        StatisticsCondition condition = new StatisticsCondition();
        condition.setType(statisticsPanelEnum.getValue());
        condition.setStartDate(CommonUtils.parseLong(businessTimes.get(0)));
        condition.setEndDate(CommonUtils.parseLong(businessTimes.get(1)));
        // The enum appends its own conditions to the same fields list.
        statisticsPanelEnum.addStatistics(fields, condition);
    }

    /**
     * 在数据查询处理后做一些事情
     */
    private void doAfter(Either<String, Tuple2<Integer, List<Map<String, Object>>>> result) {
        // 数据库查询错误|无数据则直接返回
        if (result.isLeft() || CollectionUtils.isEmpty(result.get()._2)) {
            // Nothing is enriched for a Left or an empty page.
            return;
        }
        List<Map<String, Object>> traceStatusList = result.get()._2;
        // Distinct non-null chain codes allow one batch lookup instead of one per row.
        Set<String> chainCodes = traceStatusList.stream().map(item -> MapUtils.getString(item,EntityMeta.TraceStatus.CHAIN.code())).filter(Objects::nonNull).collect(Collectors.toSet());
        // 获取法人企业信息
        List<Chain> chains = chainMapper.findByChainCodes(chainCodes);
        // If two chains share a code, the later one wins because of the merge function.
        Map<String, Chain> chainMap = CollectionUtils.isEmpty(chains) ? Maps.newHashMap() : chains.stream().collect(Collectors.toMap(Chain::getChain, v -> v, (o, n) -> n));

        //结果处理，匹配法人企业，设置阶段耗时duration展示字段
        traceStatusList.forEach(ts -> {
            TraceStatus s = TraceStatus.fromOQSMap(ts);
            // Rows that fromOQSMap cannot convert are left unchanged.
            if (null == s) {
                return;
            }
            if (StringUtils.isNotBlank(s.getChain())) {
                Optional.ofNullable(chainMap.get(s.getChain())).ifPresent(chain -> {
                    // The CHAIN key is overwritten with the display name and the code moves to
                    // CHAIN_CODE. Rows whose code has no match keep their raw code.
                    ts.put(EntityMeta.TraceStatus.CHAIN.code(), chain.getChainName());
                    ts.put(EntityMeta.TraceStatus.CHAIN_CODE.code(), chain.getChain());
                });
            }
            //补充耗时
            if(null!=s.getStartTime() && s.getEndTime()!=null && StringUtils.isBlank(s.getDuration())){
                // Filled only when start and end exist and no duration is stored. For example,
                // timestamps 1000 and 4500 give an interval of 3500, in whatever unit
                // BocpGenUtils.toTimestamp returns.
                long interval = BocpGenUtils.toTimestamp(s.getEndTime()) - BocpGenUtils.toTimestamp(s.getStartTime());
                ts.put(EntityMeta.TraceStatus.INTERVAL.code(),interval);
                ts.put(EntityMeta.TraceStatus.DURATION.code(),DateUtils.diff(s.getStartTime(), s.getEndTime()));
            }
        });
    }

    /**
     * myTraceId替换
     */
    private boolean exchangeMyTraceId(List<FieldCondition> fields, List<TraceRelationEntity> relations) {
        // Returns true whenever relations is non-empty, so callers then skip their own equality
        // condition. If every myTraceId is blank, an IN condition with an empty set is still
        // added.
        if (CollectionUtils.isNotEmpty(relations)) {
            Set<String> myTraceIds = relations.stream().map(TraceRelationEntity::getMyTraceId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            fields.add(CommonUtils.buildCondition(EntityMeta.TraceStatus.MY_TRACEID.code(), ConditionOp.in, myTraceIds));
            return true;
        }
        return false;
    }

    /**
     * A null or empty list yields the single id "0"; otherwise the ids are stringified and null
     * ids are dropped.
     */
    private List<String> getIdDefaultZero(List<MonitorPoint> monitorPoints) {
        return CollectionUtils.isEmpty(monitorPoints) ? Lists.newArrayList("0") : monitorPoints.stream().map(MonitorPoint::getId).filter(Objects::nonNull).map(Objects::toString).collect(Collectors.toList());
    }

}
