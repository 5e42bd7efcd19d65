/*
 * Takes in monitoring events, drops those that are unregistered or filtered, and stores each one
 * as a monitor point record, split per PID when there are several. It then links the stored record
 * to chains, trace relations and trace statuses. The collect path runs in this order: key
 * renaming, event lookup, filtering, PID fan-out, internalCollect (translate, flatten trace and
 * index data, insert) and generateTraceStatus (flat, chain lookup, relation creation, status
 * creation and progress update). The query methods read the same stores to list chains, extension
 * keys, PID and invoice details and progress, and bindChain rewrites the chain of every record of
 * a trace. Beyond the injected collaborators and the key-replace map, no state is shared between
 * calls.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.general.starter.logger.TraceContext;
import com.calnelor.general.utils.ReflectUtil;
import com.calnelor.general.utils.json.JsonUtil;
import com.calnelor.monitoring.service.api.model.ChainDetailMultiResult;
import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.MonitorEvent;
import com.calnelor.monitoring.service.api.model.MonitorPointChainBindRequest;
import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;
import com.calnelor.monitoring.service.api.model.TraceRelationCreator;
import com.calnelor.monitoring.service.application.serivce.MonitorPointService;
import com.calnelor.monitoring.service.application.serivce.ProgressCalculationContext;
import com.calnelor.monitoring.service.application.serivce.TraceRelationService;
import com.calnelor.monitoring.service.application.serivce.TraceStatusService;
import com.calnelor.monitoring.service.application.translator.DataTranslator;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.CommonProperties;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.TraceFilterProperties;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainEventRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventChainMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceStatusDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.monitoring.service.infrastructure.utils.HandlerSupport;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.ChainEventRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.EventChain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Segment;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.vavr.Tuple2;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Lombok builds the constructor from every final field, so each one is a required Spring
 * dependency except the Optional alarm service.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class MonitorPointServiceImpl implements MonitorPointService {

    private final TraceFilterProperties traceFilterProperties;

    private final CommonProperties commonProperties;

    private final DataTranslator dataTranslator;

    private final SegmentMapper segmentMapper;

    private final MonitorPointDao monitorPointDao;

    private final EventChainMapper eventChainMapper;

    private final ChainMapper chainMapper;

    private final EventMapper eventMapper;

    private final TraceRelationDao traceRelationDao;

    private final ChainEventRelationMapper chainEventRelationMapper;

    private final ProgressCalculationContext progressCalculationContext;

    private final HandlerSupport handlerSupport;

    private final TraceStatusService traceStatusService;

    private final TraceRelationService traceRelationService;

    private final TraceStatusDao traceStatusDao;

    /**
     * Held as Optional so the service still starts without an alarm bean; when the bean is absent,
     * unregistered events are only logged.
     */
    private final Optional<XplatExceptionAlarmService> alarmService;

    /**
     * 替换indexData key key:原有key value:替换成value
     */
    @Value("#{${indexData.key.replace:{salesbillNo:'bizOrder'}}}")
    private Map<String, String> indexDataKeyReplace;

    /**
     * Returns false without storing anything when metadata is not ready, the event type is
     * unregistered or the event is filtered; otherwise it stores one record per PID and returns
     * true.
     */
    @Override
    public boolean collect(final MonitorEvent monitorEvent, final boolean isTaxClient) {
        // 避免元数据未初始化OK提前调用
        try {
            // Serves only as a readiness probe: any RuntimeException here is taken to mean the
            // metadata is not loaded yet, so the event is dropped instead of failing on later
            // lookups.
            eventMapper.entityClass();
        } catch (RuntimeException e) {
            log.info("ultraman initialization incomplete event[{}]", monitorEvent.getEventType());
            return false;
        }

        // recordEvents is split on bare commas without trimming, so with "A,B" event B is logged
        // in full JSON, but with "A, B" the entry is " B" and event B is not.
        if (StringUtils.isNotBlank(commonProperties.getRecordEvents())
                && Splitter.on(",").splitToList(commonProperties.getRecordEvents()).contains(monitorEvent.getEventType())) {
            log.info("collect traceId[{}] event[{}] {}", monitorEvent.getTraceId(), monitorEvent.getEventType(), JsonUtil.toJsonString(monitorEvent));
        }

        // key替换
        replaceIndexDataKey(monitorEvent);
        // 查询事件
        Event eventType = eventMapper.findOneByEventType(monitorEvent.getEventType());
        // The alarm is tagged with the current trace context id, not the event's own traceId.
        if (eventType == null) { // 事件未注册
            log.info("event is null,eventType:{}", monitorEvent.getEventType());
            // The notice wraps an IllegalArgumentException naming the event type, under the
            // "collection" category.
            alarmService.ifPresent(service -> service.createNotice(TraceContext.getTraceId(), new IllegalArgumentException("event:" + monitorEvent.getEventType() + " 没有注册"), "collection"));
            return false;
        }
        // 事件过滤
        if (isFilterEvent(eventType, monitorEvent)) {
            log.info("mp was filtered");
            return false;
        }

        List<MonitorEvent> monitorEvents = Lists.newArrayList();
        Map<String, List<String>> indexMap = monitorEvent.getIndexData();
        // Fan-out happens only when the PID list has more than one value. For example, PID
        // ["p1","p2"] becomes two copies whose PID entry is ["p1"] and ["p2"]; a single PID or no
        // PID keeps the event as it is.
        if (null != indexMap && null != indexMap.get(IndexDataType.PID.getCode()) && CollectionUtils.size(indexMap.get(IndexDataType.PID.getCode())) > 1) {

            log.info("collect monitorPoint pid has many");
            for (String pid : monitorEvent.getIndexData().get(IndexDataType.PID.getCode())) {
                // Each copy gets its PID entry replaced by a one-element list, so every stored
                // record carries exactly one PID.
                MonitorEvent event = dataTranslator.copy(monitorEvent);
                event.getIndexData().put(
                        IndexDataType.PID.getCode(),
                        Lists.newArrayList(pid));

                monitorEvents.add(event);
            }
        } else {
            monitorEvents.add(monitorEvent);
        }

        // The boolean from internalCollect is ignored; collect reports true once every split event
        // has been processed.
        monitorEvents.forEach(m -> internalCollect(m, eventType));
        return true;
    }

    /**
     * For each configured pair, moves the list from the old key to the new key, overwriting any
     * entry already under the new key. With the default, {salesbillNo:[X]} becomes {bizOrder:[X]}.
     * This runs before lookup and storage, so everything after it sees only the new keys, and it
     * expects indexData to be non-null whenever the map has entries.
     */
    private void replaceIndexDataKey(final MonitorEvent monitorEvent) {
        indexDataKeyReplace.forEach((key, value) -> {
            if (monitorEvent.getIndexData().containsKey(key)) {
                monitorEvent.getIndexData().put(value, monitorEvent.getIndexData().get(key));
                monitorEvent.getIndexData().remove(key);
            }
        });
    }

    /**
     * 收集数据
     *
     * @param eventType 事件  可能为null
     */
    public boolean internalCollect(final MonitorEvent monitorEvent, final Event eventType) {

        // The status message is shortened through CommonUtils.substring with a limit of 1000 and
        // the suffix "..." before conversion, so the stored entity gets the shortened text.
        monitorEvent.setStatusMessage(CommonUtils.substring(monitorEvent.getStatusMessage(), 1000, "..."));

        // 转换为监控点实体
        MonitorPointEntity monitorPoint = dataTranslator.convert(monitorEvent);

        // Filled only from the flattened index data; the DAO receives it next to the entity on
        // insert.
        Map<String, Object> relationMap = Maps.newHashMap();

        // 填充租户ID
        monitorPoint.setTenantId(CommonUtils.parseLong(monitorPoint.getTenant()));

        if (eventType != null) {
            monitorPoint.setEventRelationId(eventType.getId());
        }

        // Trace data runs after conversion, so it can only fill fields that conversion left null.
        flatTraceData(monitorEvent, monitorPoint);
        relationMap.putAll(flatIndexData(monitorEvent.getIndexData()));

        //落地到数据库
        Long mpId = monitorPointDao.insert(monitorPoint, relationMap);
        log.info("collect success monitorPointId[{}] tenantId[{}]", mpId, monitorPoint.getTenantId());

        //生成跟踪状态
        generateTraceStatus(monitorEvent, eventType, mpId);
        return true;
    }

    /**
     * Trace-data keys containing an underscore are turned from lower_underscore into lowerCamel,
     * e.g. "biz_order_no" becomes "bizOrderNo". A key is applied only when a declared
     * MonitorPointEntity field has that name, the value is non-blank and the current property is
     * null; the setter is then called by name with the string value.
     */
    private void flatTraceData(MonitorEvent monitorEvent, MonitorPointEntity monitorPoint) {
        Map<String, String> traceData = monitorEvent.getTraceData();
        if (MapUtils.isNotEmpty(traceData)) {
            traceData.forEach((k, v) -> {
                String fieldName = k.contains("_") ? CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, k) : k;
                Field field = ReflectUtil.getAllDeclareFieldByCache(MonitorPointEntity.class, fieldName);

                if (StringUtils.isNotBlank(v) && null != field) {
                    Object value = ReflectUtil.getProperty(monitorPoint, fieldName);
                    if (null == value) {
                        ReflectUtil.invoke(monitorPoint, "set" + StringUtils.capitalize(fieldName), v);
                    }
                }
            });
        }
    }

    /**
     * Drops keys with empty lists and keeps only the first element of each list, e.g. {pid:[a,b],
     * x:[]} becomes {pid:a}. The Guava result is a lazy view, and splitInvoice copies it into a
     * plain map.
     */
    private Map<String, String> flatIndexData(final Map<String, List<String>> indexData) {
        // 只取List中第一个值
        Map<String, String> indexDataMap = Maps.transformEntries(Maps.filterValues(indexData, CollectionUtils::isNotEmpty),
                (k, v) -> v.get(0));

        // 拆分发票号，发票代码
        return splitInvoice(indexDataMap);

    }

    /**
     * Replaces the invoice key with invoiceNo and invoiceCode taken from its comma-separated
     * value, and copies every other key unchanged.
     */
    private Map<String, String> splitInvoice(final Map<String, String> indexDataMap) {
        Map<String, String> result = Maps.newHashMap();

        indexDataMap.forEach((key, value) -> {

            if (StringUtils.equals(key, IndexDataType.INVOICE.code())) {
                // 分割发票
                List<String> invoiceInfo = Splitter.on(",").omitEmptyStrings().trimResults().splitToList(value);
                if (invoiceInfo.size() >= 1) {
                    String invoiceNo = invoiceInfo.get(0);
                    if (StringUtils.isNotBlank(invoiceNo)) {
                        result.put("invoiceNo", invoiceNo);
                    }
                }
                if (invoiceInfo.size() >= 2) {
                    String invoiceCode = invoiceInfo.get(1);
                    if (StringUtils.isNotBlank(invoiceCode)) {
                        result.put("invoiceCode", invoiceCode);
                    }
                }
            } else {
                result.put(key, value);
            }
        });

        return result;
    }

    //判断事件是否需要过滤
    private boolean isFilterEvent(final Event event, final MonitorEvent monitorEvent) {
        if (traceFilterProperties.isFilterTenantId(monitorEvent.getTenantId())) {
            log.warn("mp was filtered by tenant:{}", monitorEvent.getTenantId());
            return true;
        }

        if (traceFilterProperties.isFilterEventProductLine(event.getProductLine())) {
            log.warn("mp was filtered by product line:{}", event.getProductLine());
            return true;
        }

        if (traceFilterProperties.isFilterEventType(event.getEventType())) {
            log.warn("mp was filtered by event type:{}", event.getEventType());
            return true;
        }

        return false;
    }

    /**
     * 生成跟踪状态
     */
    public void generateTraceStatus(final MonitorEvent monitorEvent, final Event eventType, final Long mpId) {
        Map<String, List<String>> indexData = monitorEvent.getIndexData();
        if (MapUtils.isEmpty(indexData)) {
            log.warn("未生产链路关系 客户端索引数据为空");
            return;
        }
        // Built once and shared by every chain in the loop, so relation and status creation for
        // all chains see the same keywords and extensions.
        IndexDataExpand indexDataExpand = flat(indexData);

        if (CollectionUtils.isEmpty(indexDataExpand.getKeywords())) {
            return;
        }

        List<Chain> chains = checkAndGetChains(indexDataExpand, indexData, eventType);
        for (Chain chain : chains) {
            TraceRelationCreator creator = TraceRelationCreator.builder().eventType(eventType)
                    .chainId(chain.getId())
                    .mpId(mpId)
                    .chain(chain)
                    .monitorEvent(monitorEvent)
                    .indexDataExpand(indexDataExpand)
                    .build();

            // 跟踪状态信息
            Tuple2<String, Set<String>> traceTuple = traceRelationService.createTraceRelationIfAbsent(creator);

            for (String myTraceId : traceTuple._2()) {
                createTraceStatus(monitorEvent, eventType, indexDataExpand, chain, myTraceId);
            }

            if (StringUtils.isNotBlank(traceTuple._1())) {
                createTraceStatus(monitorEvent, eventType, indexDataExpand, chain, traceTuple._1());
            }
        }
    }

    /**
     * A null result from createTraceStatusIfAbsent makes this method reload the status by the
     * incoming id. A status whose myTraceId differs from the incoming id triggers updateMyTraceIds
     * for this chain, with the existing id and the incoming one, and the status is reloaded under
     * the existing id. Progress is updated only when a status was finally found.
     */
    private void createTraceStatus(final MonitorEvent monitorEvent, final Event eventType, final IndexDataExpand indexDataExpand, final Chain chain, final String myTraceId) {
        TraceStatusEntity traceStatus = traceStatusService.createTraceStatusIfAbsent(chain, monitorEvent, eventType, indexDataExpand, myTraceId);

        if (traceStatus == null) {
            traceStatus = traceStatusDao.findOneByTraceId(myTraceId);
        } else {
            if (!StringUtils.equals(myTraceId, traceStatus.getMyTraceid())) {
                int rows = traceRelationDao.updateMyTraceIds(traceStatus.getMyTraceid(), Collections.singletonList(myTraceId), chain.getId());
                log.warn("MyTraceId不一致, 新链路[{}]未新增 已存在[{}] modifyRelations[{}]", myTraceId, traceStatus.getMyTraceid(), rows);
                // 重新查库
                traceStatus = traceStatusDao.findOneByTraceId(traceStatus.getMyTraceid());
            }
        }

        // 更新进度和状值
        Optional.ofNullable(traceStatus).ifPresent(status -> traceStatusService.updateTraceStatusProgress(chain, monitorEvent, eventType, indexDataExpand, status));
    }

    /**
     * Keys listed in generalTraceKeys have all their values joined by commas, nulls skipped, e.g.
     * ["1","2"] becomes "1,2", and the result goes to fillKeyExtension. Other keys keep only their
     * first value in the extend map. Keys with empty lists are skipped entirely.
     */
    private IndexDataExpand flat(final Map<String, List<String>> indexData) {
        IndexDataExpand indexDataExpand = new IndexDataExpand();
        indexData.forEach((key, dataList) -> {
            if (CollectionUtils.isNotEmpty(dataList)) {
                if (commonProperties.getGeneralTraceKeys().contains(key)) {
                    String value = Joiner.on(",").skipNulls().join(dataList);
                    CommonUtils.fillKeyExtension(indexDataExpand, key, value);
                } else {
                    indexDataExpand.getExtend().put(key, dataList.get(0));
                }
            }
        });

        return indexDataExpand;
    }

    /**
     * Returns an empty list when there are no keywords or the event has no chain relations. Chain
     * ids are deduplicated through a set before the lookup, and an empty lookup result is logged
     * and returned as it is.
     */
    private List<Chain> checkAndGetChains(final IndexDataExpand indexDataExpand, final Map<String, List<String>> indexData, final Event eventType) {
        List<String> keywords = indexDataExpand.getKeywords();
        if (CollectionUtils.isEmpty(keywords)) {
            log.warn("未生产链路关系 关键字为空 {}", JsonUtil.toJsonString(indexData));
            return Collections.emptyList();
        }

        List<ChainEventRelation> chainEventRelations = chainEventRelationMapper.findByEventIds(Collections.singletonList(eventType.getId()));
        if (CollectionUtils.isEmpty(chainEventRelations)) {
            log.warn("未生产链路关系 事件[{}]对应链路为空", eventType.getId());
            // 未配置链路关联关系
            return Collections.emptyList();
        }
        Set<Long> chainIds = chainEventRelations.stream().map(ChainEventRelation::getChainId).collect(Collectors.toSet());

        List<Chain> chains = chainMapper.findByIds(chainIds);

        if (CollectionUtils.isEmpty(chains)) {
            log.warn("未生产链路关系 eventType[{}] not attached any chain", eventType.getEventType());
        }

        return chains;
    }

    @Override
    public List<MonitorPointProgressDTO> listChain(final String traceId, final String segmentId) {
        ValidatorUtils.isNull(traceId, "traceId不能为空");
        Long segId = CommonUtils.parseLong(segmentId);
        ValidatorUtils.isNull(segId, "必须选择一个基础环节");

        List<MonitorPointEntity> eventFlows = handlerSupport.listMonitorPoints(traceId);
        ValidatorUtils.isEmpty(eventFlows, "未找到有效数据");

        List<MonitorPointProgressDTO> chainDTOS = Lists.newArrayList();

        // 取产线
        String productLine = Optional.ofNullable(segmentMapper.findOneById(segId)).map(Segment::getProductLine).orElse(null);
        ValidatorUtils.isBlank(productLine, "环节{}缺少所属产线", segId);

        // 取事件链路(事件链路)
        List<Chain> eventChains = chainMapper.findByProductLine(productLine);
        if (CollectionUtils.isNotEmpty(eventChains)) {
            List<MonitorPointProgressDTO> chains = eventChains.stream().map(c -> new MonitorPointProgressDTO(c.getId(), c.getChain(), c.getChainName())).collect(Collectors.toList());
            chainDTOS.addAll(chains);
        }

        return chainDTOS;
    }

    @Override
    public List<IndexDataExpand> listExtensionKeys(final String traceId) {
        ValidatorUtils.isBlank(traceId, "跟踪标识不能为空");
        List<MonitorPointEntity> monitorPoints = handlerSupport.listMonitorPoints(traceId);
        List<IndexDataExpand> extensions = Lists.newArrayList();
        monitorPoints.forEach(mp -> extensions.add(CommonUtils.fromIndexData(mp.getIndexData())));

        return extensions;
    }

    @Override
    public ChainDetailMultiResult listMultiAttribute(final String chainCode, final String traceId) {
        ValidatorUtils.isBlank(chainCode, "链路代码不能为空");
        ValidatorUtils.isBlank(traceId, "跟踪标识不能为空");
        Chain chain = chainMapper.findOneByChain(chainCode);
        ValidatorUtils.isNull(chain, "链路代码{}无效", chainCode);
        TraceStatusEntity traceStatus = traceStatusDao.findOneByTraceId(traceId);
        ValidatorUtils.isNull(traceStatus, "MyTraceId[{}]无效", traceId);

        // 以PID为主
        boolean pidMain = IndexDataType.PID.code().equals(chain.getIndexDataType());

        ChainDetailMultiResult result = new ChainDetailMultiResult();
        List<TraceRelationEntity> traceRelations = traceRelationDao.findByChainAndMyTraceId(chain.getId(), traceId, Arrays.asList(IndexDataType.PID.code(), IndexDataType.INVOICE.code()));
        if (CollectionUtils.isNotEmpty(traceRelations)) {
            // pid为主，补充发票
            if (pidMain) {
                Set<String> otlpTraceIds = traceRelations.stream().map(TraceRelationEntity::getOtlpTraceId).collect(Collectors.toSet());

                String invoices = CommonUtils.getInvoices(traceStatus.getInvoiceNo(), traceStatus.getInvoiceCode());

                List<TraceRelationEntity> invoiceRelations = traceRelationDao.findByOtlpTraceAndChainId(otlpTraceIds, chain.getId(), IndexDataType.INVOICE, invoices);

                if (CollectionUtils.isNotEmpty(invoiceRelations)) {
                    // Blank keywords are dropped, and the set removes duplicates across relations.
                    Set<String> keywords = invoiceRelations.stream().map(TraceRelationEntity::getKeywords).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
                    result.getInvoice().addAll(keywords);
                }
            }

            // 其他类型按链路类型取值
            Map<String, List<TraceRelationEntity>> traceRelationMap = traceRelations.stream().collect(Collectors.groupingBy(TraceRelationEntity::getIndexDataType));
            traceRelationMap.forEach((indexDataType, values) -> {
                Set<String> keywords = values.stream().map(TraceRelationEntity::getKeywords).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
                if (IndexDataType.INVOICE.getCode().equals(indexDataType)) {
                    if (pidMain) {
                        // In PID mode the invoice relations of this trace are only a fallback,
                        // used when the OTLP-based lookup found nothing.
                        if (CollectionUtils.isEmpty(result.getInvoice())) {
                            result.getInvoice().addAll(keywords);
                        }
                    } else {
                        result.getInvoice().addAll(keywords);
                    }
                } else if (IndexDataType.PID.getCode().equals(indexDataType)) {
                    // The filter applies only when the status has a PID. With pid "p1" and
                    // keywords {p1,p2}, only p1 is kept; with a blank status PID, all PID keywords
                    // are kept.
                    if (pidMain && StringUtils.isNotBlank(traceStatus.getPid())) {
                        // pid为主，只保留传入的PID
                        keywords.removeIf(k -> !k.equals(traceStatus.getPid()));
                    }
                    result.getPid().addAll(keywords);
                }
            });

        }

        return result;
    }

    @Override
    public MonitorPointProgressDTO getGlobalProgress(final String traceId) {
        // Uses the event-group strategy with a fixed chain code, so global progress differs from
        // getProgress only in which chain is measured.
        return progressCalculationContext.choose(ChainType.EVENT_GROUP_CHAIN).calculation("global_chain_xforce", traceId);
    }

    @Override
    public MonitorPointProgressDTO getProgress(final String chain, final String traceId) {
        return progressCalculationContext.choose(ChainType.EVENT_GROUP_CHAIN).calculation(chain, traceId);
    }

    @Override
    public void bindChain(final MonitorPointChainBindRequest request) {
        ValidatorUtils.isNull(request, "参数不合法");
        ValidatorUtils.isNull(request.getChain(), "链路不能为空");
        ValidatorUtils.isNull(request.getTraceId(), "traceId不能为空");

        Chain eventGroupChain = chainMapper.findOneByChain(request.getChain());
        if (null == eventGroupChain) {

            EventChain eventChain = eventChainMapper.findOneByChain(request.getChain());
            ValidatorUtils.isNull(eventChain, "链路代码{}无效", request.getChain());
        }

        List<MonitorPointEntity> eventFlows = handlerSupport.listMonitorPoints(request.getTraceId());
        ValidatorUtils.isEmpty(eventFlows, "未找到有效数据");

        Optional<MonitorPointEntity> eventFlowOptional = eventFlows.stream().filter(e -> StringUtils.isNotBlank(e.getChain())).findAny();
        // findAny logs the chain of just one already-bound record, not all of them.
        eventFlowOptional.ifPresent(eventFlow -> log.info("绑定链路 changeChain from[{}] to[{}]", eventFlow.getChain(), request.getChain()));

        // 更新数据
        List<MonitorPointEntity> updateEventFlows = eventFlows.stream().map(e -> {
            MonitorPointEntity updEventFlow = new MonitorPointEntity();
            updEventFlow.setId(e.getId());
            updEventFlow.setChain(request.getChain());
            return updEventFlow;
        }).collect(Collectors.toList());

        int rows = monitorPointDao.updateBatch(updateEventFlows);

        log.info("绑定链路 request[{}] row[{}]", request.toString(), rows);
    }
}
