/*
 * Answers event queries for the monitoring API. It resolves segment ids to event ids through
 * segment attributes and pages events or segments by the current user's tenant. For a given trace
 * it builds per-event status rows. Monitor points are grouped by event type and drive the business
 * status, timing, index data and receipt users. A row is added for each monitor point of the same
 * type.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import com.google.common.collect.Lists;
import com.calnelor.monitoring.service.api.model.EventDTO;
import com.calnelor.monitoring.service.api.model.EventRequest;
import com.calnelor.monitoring.service.api.model.EventStatusDTO;
import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.ReceiptDTO;
import com.calnelor.monitoring.service.api.model.SegmentDTO;
import com.calnelor.monitoring.service.api.model.SegmentRequest;
import com.calnelor.monitoring.service.application.serivce.EventService;
import com.calnelor.monitoring.service.application.translator.DataTranslator;
import com.calnelor.monitoring.service.infrastructure.adapter.AidedServiceAdapter;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentAttributeMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceStatusDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.monitoring.service.infrastructure.utils.DateUtils;
import com.calnelor.monitoring.service.infrastructure.utils.HandlerSupport;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.BusinessStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Segment;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.SegmentAttribute;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 事件服务
 *
 */
@Service
public class EventServiceImpl implements EventService {
    private static final Logger log = LoggerFactory.getLogger(EventServiceImpl.class);

    private final EventMapper eventMapper;
    private final SegmentMapper segmentMapper;
    private final SegmentAttributeMapper segmentAttributeMapper;
    private final HandlerSupport handlerSupport;
    private final DataTranslator dataTranslator;
    private final TraceStatusDao traceStatusDao;
    private final AidedServiceAdapter aidedServiceAdapter;

    /**
     * Rows are keyed on the segment attributes' node ids, so an event linked to several of the
     * requested segments appears once.
     */
    @Override
    public List<EventDTO> listSegmentEvents(final List<String> segmentIds) {
        ValidatorUtils.isEmpty(segmentIds, "环节不能为空");
        // Ids for which parseLong yields null are dropped and duplicates collapse in the Set, so
        // ["12","abc","12"] becomes {12} when "abc" does not parse; the second check guards
        // against nothing usable remaining.
        Set<Long> segIds = segmentIds.stream().map(CommonUtils::parseLong).filter(Objects::nonNull).collect(Collectors.toSet());
        ValidatorUtils.isEmpty(segIds, "环节格式不正确");
        List<SegmentAttribute> segmentAttributes = segmentAttributeMapper.findByGroupIds(segIds);
        ValidatorUtils.isEmpty(segmentAttributes, "环节Id:{}未找到事件信息", segIds);
        Set<Long> eventIds = segmentAttributes.stream().map(SegmentAttribute::getNodeId).collect(Collectors.toSet());
        List<Event> events = eventMapper.findByIds(eventIds);
        return dataTranslator.convertEvents(events);
    }

    /**
     * Each lookup stage (segment attributes, trace status, monitor points) is validated before the
     * next, with its own message.
     */
    @Override
    public List<EventStatusDTO> listEvents(final String segmentId, final String traceId) {

        Long segId = CommonUtils.parseLong(segmentId);
        ValidatorUtils.isNull(segId, "环节Id不能为空");

        List<SegmentAttribute> segmentAttributes = segmentAttributeMapper.findByGroupId(segId);
        ValidatorUtils.isEmpty(segmentAttributes, "环节Id:{}未找到事件信息", segId);

        TraceStatusEntity traceStatus = traceStatusDao.findOneByTraceId(traceId);
        ValidatorUtils.isNull(traceStatus, "业务链路[{}]无效", traceId);

        List<MonitorPointEntity> monitorPoints = handlerSupport.listMonitorPoints(traceId);
        ValidatorUtils.isEmpty(monitorPoints, "未找到有效数据");
        // Points are matched to events only by event type, so every point of one type feeds the
        // same event row and its clones.
        Map<String, List<MonitorPointEntity>> monitorPointsMap =
                monitorPoints.stream().collect(Collectors.groupingBy(MonitorPointEntity::getEventType));
        Set<Long> eventIds = segmentAttributes.stream().map(SegmentAttribute::getNodeId).collect(Collectors.toSet());
        List<Event> events = eventMapper.findByIds(eventIds);
        List<EventStatusDTO> result = Lists.newArrayList();
        // Rows start from the translated events; events with no monitor points are still returned,
        // carrying only the placeholder status set below.
        List<EventStatusDTO> eventStatusList = dataTranslator.convert(events);
        /*填充其他信息*/
        if (CollectionUtils.isNotEmpty(eventStatusList)) {
            for (EventStatusDTO eventStatus : eventStatusList) {
                // A blank status becomes "未收到" before any monitor point is looked at, and stays so
                // if no point of this type passes the PID filter in setIndexData.
                if (StringUtils.isBlank(eventStatus.getBusinessStatus())) {
                    eventStatus.setBusinessStatus("未收到");
                }
                Optional.ofNullable(monitorPointsMap.get(eventStatus.getEventType()))
                        .ifPresentOrElse((mps) -> {
                            // Failures take precedence: if any point of the type is FAILED, the
                            // row is marked failed from the failed points. Otherwise the remaining
                            // points mark it successful.
                            List<MonitorPointEntity> failMps = mps.stream().filter(p -> BusinessStatus.FAILED.getCode().equals(p.getBusinessStatus())).collect(Collectors.toList());
                            List<MonitorPointEntity> sucMps = mps.stream().filter(p -> !BusinessStatus.FAILED.getCode().equals(p.getBusinessStatus())).collect(Collectors.toList());
                            if (CollectionUtils.size(failMps) > 0) {
                                setIndexData(traceStatus, eventStatus, BusinessStatus.FAILED, failMps);
                            } else if (CollectionUtils.size(sucMps) > 0) {
                                setIndexData(traceStatus, eventStatus, BusinessStatus.SUCCESS, sucMps);
                            }
                            // Message and index data always come from the first point of the
                            // group, not from the point chosen in setIndexData. For three points
                            // where only the second failed, the row is FAILED but shows the first
                            // point's index data.
                            eventStatus.setStatusMessage(mps.get(0).getStatusMessage());
                            eventStatus.setIndexData(mps.get(0).getIndexData());
                            fillReceipt(eventStatus);

                            result.add(eventStatus);
                            // Points after the first each yield another row built by the
                            // translator from the first row, with their own index data and
                            // receipts. Three points of one type therefore give three rows.
                            if (mps.size() > 1) {
                                mps.stream().skip(1L).forEach(mp -> {
                                    EventStatusDTO cloneStatus = dataTranslator.convert(eventStatus);
                                    cloneStatus.setIndexData(mp.getIndexData());
                                    fillReceipt(cloneStatus);
                                    result.add(cloneStatus);
                                });
                            }
                        }, () -> result.add(eventStatus));
            }
        }
        return result;
    }

    /**
     * Only rows of the "janus_territory_receive_complete" type carry receipts. A blank msgId, or
     * an empty receipt list from the adapter, leaves both user fields unset.
     */
    private void fillReceipt(EventStatusDTO eventStatus) {
        if ("janus_territory_receive_complete".equals(eventStatus.getEventType())) {
            IndexDataExpand indexDataExpand = CommonUtils.fromIndexData(eventStatus.getIndexData());
            if (StringUtils.isNotBlank(indexDataExpand.getMsgId())) {
                List<ReceiptDTO> receipts = aidedServiceAdapter.listReceipt(indexDataExpand.getMsgId());
                if (CollectionUtils.isNotEmpty(receipts)) {
                    // Receipts with status "2" go to the not-receipt list and every other status
                    // to the receipt list, each as comma-joined user names.
                    eventStatus.setReceiptUser(receipts.stream()
                            .filter(p -> !"2".equals(p.getStatus())).map(ReceiptDTO::getUserName).collect(Collectors.joining(",")));
                    eventStatus.setNotReceiptUser(receipts.stream()
                            .filter(p -> "2".equals(p.getStatus())).map(ReceiptDTO::getUserName).collect(Collectors.joining(",")));
                }
            }
        }
    }

    /**
     * For PID-typed traces only points with a blank pid or the trace's own pid count. If none
     * remain, the row keeps its earlier status, interval and time untouched.
     */
    private void setIndexData(TraceStatusEntity traceStatus, EventStatusDTO eventStatus, BusinessStatus businessStatus,
                              List<MonitorPointEntity> monitorPoints) {
        if (IndexDataType.PID.getCode().equals(traceStatus.getIndexDataType())) {
            monitorPoints = monitorPoints.stream().filter(p -> StringUtils.isBlank(p.getPid()) ||
                    p.getPid().equals(traceStatus.getPid())).collect(Collectors.toList());
            if (monitorPoints.isEmpty()) {
                return;
            }
        }
        // Interval and business time are taken from the first surviving point, so the order the
        // points arrived in decides which one is shown.
        setInterval(eventStatus, monitorPoints.get(0).getClientInterval());
        eventStatus.setBusinessStatus(businessStatus.getDesc());
        eventStatus.setBusinessTime(monitorPoints.get(0).getBusinessTime().getTime());

    }


    /**
     * The interval is in milliseconds and is truncated to whole seconds. A value of 1500 becomes a
     * 1-second span from now, formatted by DateUtils.diff. Null, zero or negative yields "0".
     */
    private void setInterval(final EventStatusDTO eventStatus, final Long interval) {
        if (null != interval && interval > 0L) {
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime end = now.plusSeconds(interval / 1000L);
            eventStatus.setInterval(DateUtils.diff(now, end));
        } else {
            eventStatus.setInterval("0");
        }
    }

    /**
     * The tenant comes from the current user context rather than the request, so results are
     * always limited to the caller's tenant.
     */
    @Override
    public Page<EventDTO> listEvents(final EventRequest request) {
        Page<Event> eventCollectionPage = eventMapper.findPageByEvent(dataTranslator.convert(request), UserInfoHolder.get().getTenantId(), request.getCurrent(), request.getSize());
        return dataTranslator.convert(eventCollectionPage);
    }

    @Override
    public Page<SegmentDTO> listGroups(final SegmentRequest request) {
        // Segment paging mirrors the event paging above: translated filter, tenant taken from the
        // user context, and the request's current page and size.
        Page<Segment> eventGroupPage = segmentMapper.findPageByEventGroup(dataTranslator.convert(request), UserInfoHolder.get().getTenantId(), request.getCurrent(), request.getSize());
        return dataTranslator.convertSegment(eventGroupPage);
    }

    /**
     * Spring injects all seven collaborators through this sole constructor. They are final, and
     * the service keeps no other state between calls.
     */
    public EventServiceImpl(final EventMapper eventMapper, final SegmentMapper segmentMapper,
                            final SegmentAttributeMapper segmentAttributeMapper,
                            final HandlerSupport handlerSupport, final DataTranslator dataTranslator,
                            final TraceStatusDao traceStatusDao, final AidedServiceAdapter aidedServiceAdapter) {
        this.eventMapper = eventMapper;
        this.segmentMapper = segmentMapper;
        this.segmentAttributeMapper = segmentAttributeMapper;
        this.handlerSupport = handlerSupport;
        this.dataTranslator = dataTranslator;
        this.traceStatusDao = traceStatusDao;
        this.aidedServiceAdapter = aidedServiceAdapter;
    }


}
