/*
 * Defines the statistics panel entries, each tied to an event-type value, a display description
 * and a product line, and each producing a StatisticsInfo for a StatisticsCondition. Most
 * constants count their own SUCCESS monitor points through getDefault, which feeds buildWith.
 * TAX_PDF_NOT_RECEIVE instead derives its count from two other constants. Its addStatistics
 * narrows a trace-status query to the trace ids of invoices that were issued but never got a
 * layout file. Each DAO is looked up from the Spring context on every call, so these methods only
 * work once the application context is running.
 */
package com.calnelor.monitoring.service.infrastructure.enums;

import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.general.utils.EnumValue;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.api.model.StatisticsCondition;
import com.calnelor.monitoring.service.api.model.StatisticsInfo;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.BusinessStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ProductLine;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName: StatisticsPanelEnum
 */
public enum StatisticsPanelEnum implements EnumValue<String> {
    /**
     * 开具成功且收到板式文件发票数
     */
    TAX_MAKE_GET_PDF("tax_voucher_send2top", "开具成功且收到板式文件发票数", ProductLine.TAX) {
        @Override
        public StatisticsInfo get(StatisticsCondition condition) {
            // Counts SUCCESS monitor points whose event type is this constant's value and reports
            // them as RECEIVED with link false.
            return getDefault(condition, ReceiveStatusEnum.RECEIVED, BusinessStatus.SUCCESS);
        }

        // This panel adds no filter, so the caller's field list is left unchanged.
        @Override
        public void addStatistics(List<FieldCondition> fields, StatisticsCondition condition) {
            //none
        }
    },

    /**
     * 客户端完成发票开具预制单数
     */
    TAX_CLIENT_ISSUE("client_issue_response", "客户端完成发票开具预制单数", ProductLine.TAX) {
        @Override
        public StatisticsInfo get(StatisticsCondition condition) {
            return getDefault(condition, ReceiveStatusEnum.RECEIVED, BusinessStatus.SUCCESS);
        }

        @Override
        public void addStatistics(List<FieldCondition> fields, StatisticsCondition condition) {
            //none
        }
    },

    /**
     * 板式文件未到发票数
     */
    TAX_PDF_NOT_RECEIVE("1", "板式文件未到发票数", ProductLine.TAX) {
        @Override
        public StatisticsInfo get(StatisticsCondition condition) {
            // The count comes from two full count queries through the other constants' get. For
            // example, 120 issued minus 100 with a layout file gives 20. Nothing clamps the
            // result, so it can go negative if the second count is larger.
            StatisticsInfo makeSuc = TAX_CLIENT_ISSUE.get(condition);
            StatisticsInfo receivedPdf = TAX_MAKE_GET_PDF.get(condition);
            long count = makeSuc.getCount() - receivedPdf.getCount();
            // WARN status with link true marks this as the one panel whose figure can be drilled
            // into via addStatistics.
            return buildWith(condition, ReceiveStatusEnum.WARN, count, true);
        }

        @Override
        public void addStatistics(List<FieldCondition> fields, StatisticsCondition condition) {
            // A null result means there are no issue monitor points or no invoice relations, and
            // then no condition is added.
            Set<Tuple2<String, String>> makeInvoice = getMakeInvoices(condition);
            if(null == makeInvoice) return;
            Set<Tuple2<String, String>> pdfInvoice = getPdfInvoices(condition);
            // Issued invoices are removed only when both number and code match a layout-file pair;
            // a match on the number alone keeps the invoice.
            if(null != pdfInvoice) {
                for(Tuple2<String, String> tuple2 : pdfInvoice) {
                    makeInvoice.removeIf(m -> StringUtils.equals(m._1, tuple2._1) && StringUtils.equals(m._2, tuple2._2));
                }
            }
            // An empty set means every issued invoice has its layout file, and then fields is left
            // untouched.
            if(CollectionUtils.isEmpty(makeInvoice)) return;

            // 发票号码与代码须成对匹配: 取这些"号码,代码"关联的myTraceId ("0" 使无关联时不匹配任何跟踪状态)
            List<String> invoices = makeInvoice.stream().map(m -> CommonUtils.getInvoices(m._1, m._2)).collect(Collectors.toList());
            List<String> myTraceIds = SpringCtxUtil.getBean(TraceRelationDao.class).findByCondition(new RequestBuilder()
                    .field(EntityMeta.TraceRelation.KEYWORDS.code(), ConditionOp.in, invoices)
                    .field(EntityMeta.TraceRelation.INDEX_DATA_TYPE.code(), ConditionOp.eq, IndexDataType.INVOICE.code()).build())
                    .stream().map(TraceRelationEntity::getMyTraceId).collect(Collectors.toList());
            myTraceIds.add("0");
            // The caller's list is modified in place; this IN condition on MY_TRACEID is the only
            // filter this panel contributes.
            fields.add(CommonUtils.buildCondition(EntityMeta.TraceStatus.MY_TRACEID.code(), ConditionOp.in, myTraceIds));
        }
    },

    /**
     * 客户端完成发票开具批次号数
     */
    SELLER_CLIENT_ISSUE_RESPONSE("invoice_issue_result_from_tax", "客户端完成发票开具批次号数", ProductLine.SELLER) {
        @Override
        public StatisticsInfo get(StatisticsCondition condition) {
            return getDefault(condition, ReceiveStatusEnum.RECEIVED, BusinessStatus.SUCCESS);
        }

        @Override
        public void addStatistics(List<FieldCondition> fields, StatisticsCondition condition) {
            //none
        }
    },

    /**
     * 成功下发集成平台发票数
     */
    PUR_PUBLISH_JANUS("pur_publish_completed_janus", "成功下发集成平台发票数", ProductLine.PURCHASER) {
        @Override
        public StatisticsInfo get(StatisticsCondition condition) {
            return getDefault(condition, ReceiveStatusEnum.RECEIVED, BusinessStatus.SUCCESS);
        }

        @Override
        public void addStatistics(List<FieldCondition> fields, StatisticsCondition condition) {
            //none
        }
    };

    /**
     * Event-type code matched against monitor points, and also reported as the StatisticsInfo
     * type; TAX_PDF_NOT_RECEIVE uses "1" because its count is derived rather than queried.
     */
    private final String value;

    /**
     * Human-readable panel name, copied into StatisticsInfo.name.
     */
    private final String desc;

    private final ProductLine productLine;

    StatisticsPanelEnum(String value, String desc, ProductLine productLine) {
        this.value = value;
        this.desc = desc;
        this.productLine = productLine;
    }

    /**
     * Computes this panel's figure for the given date range and filter condition.
     */
    public abstract StatisticsInfo get(StatisticsCondition condition);

    /**
     * Appends any extra conditions this panel needs to the supplied mutable list.
     */
    public abstract void addStatistics(List<FieldCondition> fields, StatisticsCondition condition);

    /**
     * Returns the (number, code) pairs of invoices issued successfully, taken from
     * TAX_CLIENT_ISSUE monitor points.
     */
    protected Set<Tuple2<String, String>> getMakeInvoices(StatisticsCondition condition) {
        MonitorPointDao monitorPointDao = SpringCtxUtil.getBean(MonitorPointDao.class);
        List<MonitorPointEntity> monitorPoints = monitorPointDao.findByEventType(TAX_CLIENT_ISSUE.getValue(), condition, BusinessStatus.SUCCESS);
        return fromTraceRelation(monitorPoints);
    }

    /**
     * Returns the (number, code) pairs of invoices whose layout file arrived, taken from
     * TAX_MAKE_GET_PDF monitor points.
     */
    protected Set<Tuple2<String, String>> getPdfInvoices(StatisticsCondition condition) {
        MonitorPointDao monitorPointDao = SpringCtxUtil.getBean(MonitorPointDao.class);
        List<MonitorPointEntity> monitorPoints = monitorPointDao.findByEventType(TAX_MAKE_GET_PDF.getValue(), condition, BusinessStatus.SUCCESS);
        return fromTraceRelation(monitorPoints);
    }

    /**
     * Returns null rather than an empty set when there are no monitor points or no invoice
     * relations, so callers must check for null.
     */
    protected  Set<Tuple2<String, String>> fromTraceRelation(List<MonitorPointEntity> monitorPoints) {
        if (CollectionUtils.isEmpty(monitorPoints)) return null;

        final TraceRelationDao traceRelationDao = SpringCtxUtil.getBean(TraceRelationDao.class);
        Set<Long> mpIds = monitorPoints.stream().map(MonitorPointEntity::getId).collect(Collectors.toSet());

        List<TraceRelationEntity> traceRelations = traceRelationDao.findByMonitorPointId(mpIds, IndexDataType.INVOICE);
        if(CollectionUtils.isEmpty(traceRelations)) return null;

        // keywords 形如 "发票号码,发票代码"
        return traceRelations.stream().map(tr -> {
            // ArrayUtils.get yields null for a missing index, so a keyword with no comma becomes
            // (number, null); identical pairs collapse in the resulting set.
            String[] keywords = StringUtils.split(tr.getKeywords(), ",");
            return Tuple.of(ArrayUtils.get(keywords, 0), ArrayUtils.get(keywords, 1));
        }).collect(Collectors.toSet());
    }

    /**
     * The value is lowercased for the count query, while buildWith reports the value unchanged.
     */
    protected StatisticsInfo getDefault(StatisticsCondition condition, ReceiveStatusEnum statusEnum, BusinessStatus businessStatus) {
        MonitorPointDao monitorPointDao = SpringCtxUtil.getBean(MonitorPointDao.class);
        long count = monitorPointDao.countByEventType(getValue().toLowerCase(), condition, businessStatus);
        return buildWith(condition, statusEnum, count, false);
    }

    /**
     * Assembles the panel result, echoing the condition's start and end dates as strings through
     * GeneralUtil.asString.
     */
    protected StatisticsInfo buildWith(StatisticsCondition condition, ReceiveStatusEnum statusEnum, Long count, boolean link) {
        return StatisticsInfo.builder()
                .count(count)
                .link(link)
                .type(getValue())
                .name(getDesc())
                .startDate(GeneralUtil.asString(condition.getStartDate()))
                .endDate(GeneralUtil.asString(condition.getEndDate()))
                .status(statusEnum.getStringValue())
                .build();
    }

    /**
     * Exposes the event-type code as the EnumValue value.
     */
    @Override
    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Lets callers group panels by product line.
     */
    public ProductLine getProductLine() {
        return productLine;
    }
}
