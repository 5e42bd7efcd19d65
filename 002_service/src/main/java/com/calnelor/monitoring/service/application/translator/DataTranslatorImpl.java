/*
 * Translates between the service's API request and response models, its MySQL storage entities and
 * the metadata platform's entities, and keeps no state, so one shared instance can serve every
 * caller. Every method returns null, or for the void forms does nothing, when its source is null.
 * Otherwise it builds a new object or fills a target the caller supplies. List methods keep the
 * size and order of the input, and each null element maps to null. Page methods rebuild the page
 * around converted rows while carrying its summary, size and current values unchanged. Field-level
 * conversions such as joining, integer, date, JSON and status codes are delegated to
 * TranslatorUtils.
 */
package com.calnelor.monitoring.service.application.translator;

import com.calnelor.monitoring.service.api.model.CallbackMapping;
import com.calnelor.monitoring.service.api.model.ChainDTO;
import com.calnelor.monitoring.service.api.model.EventDTO;
import com.calnelor.monitoring.service.api.model.EventRequest;
import com.calnelor.monitoring.service.api.model.EventStatusDTO;
import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.MonitorEvent;
import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;
import com.calnelor.monitoring.service.api.model.ReceiptDTO;
import com.calnelor.monitoring.service.api.model.SegmentDTO;
import com.calnelor.monitoring.service.api.model.SegmentRequest;
import com.calnelor.monitoring.service.api.model.TraceRelationCreator;
import com.calnelor.monitoring.service.api.model.WarnRuleRequest;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.JanusMappingEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.JanusTerritoryReceiveStatusEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleEntity;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.WarnType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.EventChain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Segment;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;
import com.calnelor.ultraman.oqsengine.sdk.vo.Summary;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, so callers get it injected through the DataTranslator interface
 * rather than constructing it.
 */
@Component
public class DataTranslatorImpl implements DataTranslator {
    /**
     * Merges two sources into one rule entity and returns null only when both are null. If only
     * warnRuleReq is null, the result carries just the warn type name and code. If only warnType
     * is null, it carries just the request fields. Fields whose source is absent are left unset on
     * the builder.
     */
    @Override
    public WarnRuleEntity convert(WarnRuleRequest warnRuleReq, WarnType warnType) {
        if ( warnRuleReq == null && warnType == null ) {
            return null;
        }

        WarnRuleEntity.WarnRuleEntityBuilder warnRuleEntity = WarnRuleEntity.builder();

        if ( warnRuleReq != null ) {
            // Receive emails and trigger times are lists on the request but single joined values
            // in storage, so reading them back needs the matching split.
            warnRuleEntity.receiveEmails( TranslatorUtils.join( warnRuleReq.getReceiveEmails() ) );
            warnRuleEntity.triggerTime( TranslatorUtils.join( warnRuleReq.getTriggerTimes() ) );
            // The recent days and config type values go through asInteger to reach the entity's
            // integer columns. The remaining request fields are copied by reference unchanged.
            warnRuleEntity.recentDays( TranslatorUtils.asInteger( warnRuleReq.getRecentDays() ) );
            warnRuleEntity.configType( TranslatorUtils.asInteger( warnRuleReq.getConfigType() ) );
            warnRuleEntity.id( warnRuleReq.getId() );
            warnRuleEntity.configValue( warnRuleReq.getConfigValue() );
            warnRuleEntity.noticeType( warnRuleReq.getNoticeType() );
            warnRuleEntity.enabled( warnRuleReq.getEnabled() );
        }
        if ( warnType != null ) {
            // The warn type supplies both its description, stored as a readable name, and its
            // code, converted to an integer.
            warnRuleEntity.warnTypeName( warnType.getDesc() );
            warnRuleEntity.warnType( TranslatorUtils.asInteger( warnType.getCode() ) );
        }

        return warnRuleEntity.build();
    }

    /**
     * Output index i is always the conversion of input element i, so callers can pair results with
     * their receipts by position. An empty input gives an empty list, not null.
     */
    @Override
    public List<JanusTerritoryReceiveStatusEntity> convertByReceipt(List<ReceiptDTO> dtoList) {
        if ( dtoList == null ) {
            return null;
        }

        List<JanusTerritoryReceiveStatusEntity> list = new ArrayList<JanusTerritoryReceiveStatusEntity>( dtoList.size() );
        for ( ReceiptDTO receiptDTO : dtoList ) {
            list.add( receiptDTOToJanusTerritoryReceiveStatusEntity( receiptDTO ) );
        }

        return list;
    }

    /**
     * Fills an existing mapping entity in place with tenant and audit fields from the relation. A
     * null relation leaves the target untouched. When the relation is non-null, the target must
     * also be non-null, because it is written without a check. Create time is not copied, so the
     * target keeps whatever create time it already had.
     */
    @Override
    public void convert(TraceRelationEntity traceRelationEntity, JanusMappingEntity janusMappingEntity) {
        if ( traceRelationEntity == null ) {
            return;
        }

        janusMappingEntity.setTenantId( traceRelationEntity.getTenantId() );
        janusMappingEntity.setTenantCode( traceRelationEntity.getTenantCode() );
        janusMappingEntity.setUpdateTime( traceRelationEntity.getUpdateTime() );
        janusMappingEntity.setCreateUserId( traceRelationEntity.getCreateUserId() );
        janusMappingEntity.setUpdateUserId( traceRelationEntity.getUpdateUserId() );
        janusMappingEntity.setCreateUserName( traceRelationEntity.getCreateUserName() );
        janusMappingEntity.setUpdateUserName( traceRelationEntity.getUpdateUserName() );
        janusMappingEntity.setDeleteFlag( traceRelationEntity.getDeleteFlag() );
    }

    /**
     * Builds a fresh mapping holding only the queue and message identifiers. Tenant and audit
     * fields are expected to come from the in-place overload above.
     */
    @Override
    public JanusMappingEntity convert(CallbackMapping callbackMapping) {
        if ( callbackMapping == null ) {
            return null;
        }

        JanusMappingEntity.JanusMappingEntityBuilder janusMappingEntity = JanusMappingEntity.builder();

        janusMappingEntity.sqsId( callbackMapping.getSqsId() );
        janusMappingEntity.msgId( callbackMapping.getMsgId() );

        return janusMappingEntity.build();
    }

    /**
     * Converts each chain through chainToChainDTO, keeping only id, chain and name. The flow
     * definition is dropped here, unlike in the progress conversions further down.
     */
    @Override
    public List<ChainDTO> convertChains(List<Chain> chains) {
        if ( chains == null ) {
            return null;
        }

        List<ChainDTO> list = new ArrayList<ChainDTO>( chains.size() );
        for ( Chain chain : chains ) {
            list.add( chainToChainDTO( chain ) );
        }

        return list;
    }

    /**
     * Fills the caller's relation entity in place from two optional sources and returns early only
     * when both are null. The target must be non-null whenever either source is non-null.
     */
    @Override
    public void convert(TraceRelationCreator traceRelationCreator, MonitorEvent monitorEvent, TraceRelationEntity traceRelationEntity) {
        if ( traceRelationCreator == null && monitorEvent == null ) {
            return;
        }

        // The creator supplies the identifying fields. Its keyword is stored as keywords, and its
        // index data type is stored as a code through asIndexDataTypeCode.
        if ( traceRelationCreator != null ) {
            traceRelationEntity.setMonitorPointId( traceRelationCreator.getMpId() );
            traceRelationEntity.setKeywords( traceRelationCreator.getKeyword() );
            traceRelationEntity.setIndexDataType( TranslatorUtils.asIndexDataTypeCode( traceRelationCreator.getIndexDataType() ) );
            traceRelationEntity.setMyTraceId( traceRelationCreator.getMyTraceId() );
            traceRelationEntity.setChainId( traceRelationCreator.getChainId() );
        }
        // A null time on the event explicitly clears the matching field on the target. So reusing
        // an already populated entity never keeps a stale business, create or update time once an
        // event is supplied.
        if ( monitorEvent != null ) {
            if ( monitorEvent.getBusinessTime() != null ) {
                traceRelationEntity.setBusinessTime( TranslatorUtils.asDate( monitorEvent.getBusinessTime() ) );
            }
            else {
                traceRelationEntity.setBusinessTime( null );
            }
            // The event's trace id is stored as the OTLP trace id. It is kept separate from
            // myTraceId, which comes from the creator.
            traceRelationEntity.setOtlpTraceId( monitorEvent.getTraceId() );
            // The tenant id is converted with asLong before it is stored in the relation entity.
            traceRelationEntity.setTenantId( TranslatorUtils.asLong( monitorEvent.getTenantId() ) );
            traceRelationEntity.setTenantCode( monitorEvent.getTenantCode() );
            if ( monitorEvent.getCreateTime() != null ) {
                // The local date-time is read as if it were UTC. For example, 2020-01-01T08:00
                // becomes the instant 08:00Z, whatever the JVM's default zone is.
                traceRelationEntity.setCreateTime( Date.from( monitorEvent.getCreateTime().toInstant( ZoneOffset.UTC ) ) );
            }
            else {
                traceRelationEntity.setCreateTime( null );
            }
            if ( monitorEvent.getUpdateTime() != null ) {
                traceRelationEntity.setUpdateTime( Date.from( monitorEvent.getUpdateTime().toInstant( ZoneOffset.UTC ) ) );
            }
            else {
                traceRelationEntity.setUpdateTime( null );
            }
            traceRelationEntity.setCreateUserId( monitorEvent.getCreateUserId() );
            traceRelationEntity.setUpdateUserId( monitorEvent.getUpdateUserId() );
            traceRelationEntity.setCreateUserName( monitorEvent.getCreateUserName() );
            traceRelationEntity.setUpdateUserName( monitorEvent.getUpdateUserName() );
            traceRelationEntity.setDeleteFlag( monitorEvent.getDeleteFlag() );
        }
    }

    /**
     * Same in-place pattern as the relation overload, but it targets the status entity. The index
     * data's keyword collection is joined into one value with joinString.
     */
    @Override
    public void convert(IndexDataExpand indexDataExpand, MonitorEvent monitorEvent, TraceStatusEntity traceStatusEntity) {
        if ( indexDataExpand == null && monitorEvent == null ) {
            return;
        }

        // All index fields except keywords are copied as they are, with no code conversion. This
        // differs from the relation overload, which converts the index data type.
        if ( indexDataExpand != null ) {
            traceStatusEntity.setKeywords( TranslatorUtils.joinString( indexDataExpand.getKeywords() ) );
            traceStatusEntity.setIndexDataType( indexDataExpand.getIndexDataType() );
            traceStatusEntity.setPid( indexDataExpand.getPid() );
            traceStatusEntity.setInvoiceNo( indexDataExpand.getInvoiceNo() );
            traceStatusEntity.setInvoiceCode( indexDataExpand.getInvoiceCode() );
            traceStatusEntity.setSerialNo( indexDataExpand.getSerialNo() );
            traceStatusEntity.setImageId( indexDataExpand.getImageId() );
            traceStatusEntity.setBatchNo( indexDataExpand.getBatchNo() );
            traceStatusEntity.setBizOrder( indexDataExpand.getBizOrder() );
        }
        // The event's business time becomes the status start time, and its interval becomes the
        // trace interval. Null times clear the target fields, as in the relation overload.
        if ( monitorEvent != null ) {
            if ( monitorEvent.getBusinessTime() != null ) {
                traceStatusEntity.setStartTime( TranslatorUtils.asDate( monitorEvent.getBusinessTime() ) );
            }
            else {
                traceStatusEntity.setStartTime( null );
            }
            traceStatusEntity.setTenantId( TranslatorUtils.asLong( monitorEvent.getTenantId() ) );
            traceStatusEntity.setTraceInterval( monitorEvent.getInterval() );
            traceStatusEntity.setChain( monitorEvent.getChain() );
            traceStatusEntity.setTenantCode( monitorEvent.getTenantCode() );
            if ( monitorEvent.getCreateTime() != null ) {
                traceStatusEntity.setCreateTime( Date.from( monitorEvent.getCreateTime().toInstant( ZoneOffset.UTC ) ) );
            }
            else {
                traceStatusEntity.setCreateTime( null );
            }
            if ( monitorEvent.getUpdateTime() != null ) {
                traceStatusEntity.setUpdateTime( Date.from( monitorEvent.getUpdateTime().toInstant( ZoneOffset.UTC ) ) );
            }
            else {
                traceStatusEntity.setUpdateTime( null );
            }
            traceStatusEntity.setCreateUserId( monitorEvent.getCreateUserId() );
            traceStatusEntity.setUpdateUserId( monitorEvent.getUpdateUserId() );
            traceStatusEntity.setCreateUserName( monitorEvent.getCreateUserName() );
            traceStatusEntity.setUpdateUserName( monitorEvent.getUpdateUserName() );
            traceStatusEntity.setDeleteFlag( monitorEvent.getDeleteFlag() );
            // Only this in-place overload copies the status message. The relation overload does
            // not carry it.
            traceStatusEntity.setStatusMessage( monitorEvent.getStatusMessage() );
        }
    }

    /**
     * Builds progress data from an event chain, copying id, chain, name and flow definition. The
     * other MonitorPointProgressDTO fields are left unset for the caller to fill.
     */
    @Override
    public MonitorPointProgressDTO convert(EventChain eventChain) {
        if ( eventChain == null ) {
            return null;
        }

        MonitorPointProgressDTO monitorPointProgressDTO = new MonitorPointProgressDTO();

        monitorPointProgressDTO.setId( eventChain.getId() );
        monitorPointProgressDTO.setChain( eventChain.getChain() );
        monitorPointProgressDTO.setChainName( eventChain.getChainName() );
        monitorPointProgressDTO.setFlowDefinition( eventChain.getFlowDefinition() );

        return monitorPointProgressDTO;
    }

    /**
     * Produces the same four progress fields from a plain chain, so both chain sources feed the
     * same progress view.
     */
    @Override
    public MonitorPointProgressDTO convert(Chain chain) {
        if ( chain == null ) {
            return null;
        }

        MonitorPointProgressDTO monitorPointProgressDTO = new MonitorPointProgressDTO();

        monitorPointProgressDTO.setId( chain.getId() );
        monitorPointProgressDTO.setChain( chain.getChain() );
        monitorPointProgressDTO.setChainName( chain.getChainName() );
        monitorPointProgressDTO.setFlowDefinition( chain.getFlowDefinition() );

        return monitorPointProgressDTO;
    }

    /**
     * The locals start with placeholder values, but each is overwritten before the page is built.
     * Rows go through convertEvents, so null rows stay null and an empty page stays empty.
     * Summary, size and current are passed through so paging metadata matches the source page.
     */
    @Override
    public Page<EventDTO> convert(Page<Event> eventPage) {
        if ( eventPage == null ) {
            return null;
        }

        List<EventDTO> rows = null;
        Summary summary = null;
        long size = 0L;
        long current = 0L;

        rows = convertEvents( eventPage.getRows() );
        summary = eventPage.getSummary();
        size = eventPage.getSize();
        current = eventPage.getCurrent();

        Page<EventDTO> page = new Page<EventDTO>( rows, summary, size, current );

        return page;
    }

    /**
     * Builds status entries carrying only id, type and name. The status-related fields stay unset
     * so the caller can attach runtime state afterwards.
     */
    @Override
    public List<EventStatusDTO> convert(List<Event> events) {
        if ( events == null ) {
            return null;
        }

        List<EventStatusDTO> list = new ArrayList<EventStatusDTO>( events.size() );
        for ( Event event : events ) {
            list.add( eventToEventStatusDTO( event ) );
        }

        return list;
    }

    /**
     * Copies ten fields into a fresh EventStatusDTO. Setting a field on the result does not touch
     * the input, but object values such as the index data and user lists are the same references,
     * not clones.
     */
    @Override
    public EventStatusDTO convert(EventStatusDTO eventStatusData) {
        if ( eventStatusData == null ) {
            return null;
        }

        EventStatusDTO eventStatusDTO = new EventStatusDTO();

        eventStatusDTO.setId( eventStatusData.getId() );
        eventStatusDTO.setEventType( eventStatusData.getEventType() );
        eventStatusDTO.setEventName( eventStatusData.getEventName() );
        eventStatusDTO.setInterval( eventStatusData.getInterval() );
        eventStatusDTO.setBusinessStatus( eventStatusData.getBusinessStatus() );
        eventStatusDTO.setBusinessTime( eventStatusData.getBusinessTime() );
        eventStatusDTO.setStatusMessage( eventStatusData.getStatusMessage() );
        eventStatusDTO.setIndexData( eventStatusData.getIndexData() );
        eventStatusDTO.setReceiptUser( eventStatusData.getReceiptUser() );
        eventStatusDTO.setNotReceiptUser( eventStatusData.getNotReceiptUser() );

        return eventStatusDTO;
    }

    /**
     * Maps the request onto a new metadata Event. The id is copied too, so a non-null id on the
     * request carries an existing event's identity, while a null id leaves it unset.
     */
    @Override
    public Event convert(EventRequest eventReq) {
        if ( eventReq == null ) {
            return null;
        }

        Event event = new Event();

        event.setEventName( eventReq.getEventName() );
        event.setApplyUserName( eventReq.getApplyUserName() );
        event.setId( eventReq.getId() );
        event.setEventType( eventReq.getEventType() );
        event.setProductLine( eventReq.getProductLine() );

        return event;
    }

    /**
     * Only group code and name are taken from the request, so the resulting segment has no id.
     */
    @Override
    public Segment convert(SegmentRequest segmentRequest) {
        if ( segmentRequest == null ) {
            return null;
        }

        Segment segment = new Segment();

        segment.setGroupCode( segmentRequest.getGroupCode() );
        segment.setGroupName( segmentRequest.getGroupName() );

        return segment;
    }

    /**
     * Builds a monitor point record from an event. Trace data is stored as JSON, success becomes a
     * business status value, and the environment and index data pass through TranslatorUtils.
     */
    @Override
    public MonitorPointEntity convert(MonitorEvent monitorEvent) {
        if ( monitorEvent == null ) {
            return null;
        }

        MonitorPointEntity.MonitorPointEntityBuilder monitorPointEntity = MonitorPointEntity.builder();

        monitorPointEntity.traceData( TranslatorUtils.asJson( monitorEvent.getTraceData() ) );
        // A null business time is simply not set on the builder. This differs from the in-place
        // overloads, which explicitly write null.
        if ( monitorEvent.getBusinessTime() != null ) {
            monitorPointEntity.businessTime( TranslatorUtils.asDate( monitorEvent.getBusinessTime() ) );
        }
        monitorPointEntity.businessStatus( TranslatorUtils.asBusinessStatus( monitorEvent.isSuccess() ) );
        monitorPointEntity.env( TranslatorUtils.getEnv( monitorEvent.getEnv() ) );
        monitorPointEntity.indexData( TranslatorUtils.indexData( monitorEvent.getIndexData() ) );
        // The tenant id goes into the tenant field unconverted. The trace entities above pass it
        // through asLong instead.
        monitorPointEntity.tenant( monitorEvent.getTenantId() );
        monitorPointEntity.clientInterval( monitorEvent.getInterval() );
        monitorPointEntity.chain( monitorEvent.getChain() );
        monitorPointEntity.traceId( monitorEvent.getTraceId() );
        monitorPointEntity.eventType( monitorEvent.getEventType() );
        monitorPointEntity.statusCode( monitorEvent.getStatusCode() );
        monitorPointEntity.ip( monitorEvent.getIp() );
        monitorPointEntity.tenantCode( monitorEvent.getTenantCode() );
        // Create and update times are converted from UTC in the same way as in the in-place
        // overloads, and they are skipped when null.
        if ( monitorEvent.getCreateTime() != null ) {
            monitorPointEntity.createTime( Date.from( monitorEvent.getCreateTime().toInstant( ZoneOffset.UTC ) ) );
        }
        if ( monitorEvent.getUpdateTime() != null ) {
            monitorPointEntity.updateTime( Date.from( monitorEvent.getUpdateTime().toInstant( ZoneOffset.UTC ) ) );
        }
        monitorPointEntity.createUserId( monitorEvent.getCreateUserId() );
        monitorPointEntity.updateUserId( monitorEvent.getUpdateUserId() );
        monitorPointEntity.createUserName( monitorEvent.getCreateUserName() );
        monitorPointEntity.updateUserName( monitorEvent.getUpdateUserName() );
        monitorPointEntity.deleteFlag( monitorEvent.getDeleteFlag() );
        monitorPointEntity.clientId( monitorEvent.getClientId() );
        monitorPointEntity.statusMessage( monitorEvent.getStatusMessage() );

        return monitorPointEntity.build();
    }

    /**
     * Returns a new event with every listed field copied. Scalar and object fields share
     * references with the source, while the two maps are rebuilt.
     */
    @Override
    public MonitorEvent copy(MonitorEvent monitorEvent) {
        if ( monitorEvent == null ) {
            return null;
        }

        MonitorEvent copy = new MonitorEvent();

        copy.setTenantName( monitorEvent.getTenantName() );
        copy.setTenantId( monitorEvent.getTenantId() );
        copy.setTenantCode( monitorEvent.getTenantCode() );
        copy.setCreateTime( monitorEvent.getCreateTime() );
        copy.setUpdateTime( monitorEvent.getUpdateTime() );
        copy.setCreateUserId( monitorEvent.getCreateUserId() );
        copy.setUpdateUserId( monitorEvent.getUpdateUserId() );
        copy.setCreateUserName( monitorEvent.getCreateUserName() );
        copy.setUpdateUserName( monitorEvent.getUpdateUserName() );
        copy.setDeleteFlag( monitorEvent.getDeleteFlag() );
        copy.setChain( monitorEvent.getChain() );
        copy.setTraceId( monitorEvent.getTraceId() );
        copy.setEventType( monitorEvent.getEventType() );
        // The index data map is rebuilt as a LinkedHashMap that keeps the source's iteration
        // order. Adding or removing keys on the copy leaves the original untouched, but the value
        // lists are shared, so changing a list changes both. A null map leaves the copy's field at
        // whatever the MonitorEvent constructor set.
        Map<String, List<String>> indexData = monitorEvent.getIndexData();
        if ( indexData != null ) {
            copy.setIndexData( new LinkedHashMap<String, List<String>>( indexData ) );
        }
        copy.setInterval( monitorEvent.getInterval() );
        copy.setSuccess( monitorEvent.isSuccess() );
        copy.setStatusCode( monitorEvent.getStatusCode() );
        copy.setStatusMessage( monitorEvent.getStatusMessage() );
        copy.setIp( monitorEvent.getIp() );
        copy.setClientId( monitorEvent.getClientId() );
        copy.setEnv( monitorEvent.getEnv() );
        copy.setVersion( monitorEvent.getVersion() );
        copy.setBusinessTime( monitorEvent.getBusinessTime() );
        // Trace data gets its own map in the same way. Because its values are strings, the copy is
        // fully independent for this field.
        Map<String, String> traceData = monitorEvent.getTraceData();
        if ( traceData != null ) {
            copy.setTraceData( new LinkedHashMap<String, String>( traceData ) );
        }

        return copy;
    }

    /**
     * Mirrors the event page conversion. Rows go through segmentListToSegmentDTOList, and summary,
     * size and current are carried over unchanged.
     */
    @Override
    public Page<SegmentDTO> convertSegment(Page<Segment> segmentPage) {
        if ( segmentPage == null ) {
            return null;
        }

        List<SegmentDTO> rows = null;
        Summary summary = null;
        long size = 0L;
        long current = 0L;

        rows = segmentListToSegmentDTOList( segmentPage.getRows() );
        summary = segmentPage.getSummary();
        size = segmentPage.getSize();
        current = segmentPage.getCurrent();

        Page<SegmentDTO> page = new Page<SegmentDTO>( rows, summary, size, current );

        return page;
    }

    /**
     * Also used by the event page conversion, so any change to eventToEventDTO affects both list
     * and page results.
     */
    @Override
    public List<EventDTO> convertEvents(List<Event> events) {
        if ( events == null ) {
            return null;
        }

        List<EventDTO> list = new ArrayList<EventDTO>( events.size() );
        for ( Event event : events ) {
            list.add( eventToEventDTO( event ) );
        }

        return list;
    }

    /**
     * Copies status, request name and user name onto a new receive-status entity. Any other entity
     * fields are left unset on the builder.
     */
    protected JanusTerritoryReceiveStatusEntity receiptDTOToJanusTerritoryReceiveStatusEntity(ReceiptDTO receiptDTO) {
        if ( receiptDTO == null ) {
            return null;
        }

        JanusTerritoryReceiveStatusEntity.JanusTerritoryReceiveStatusEntityBuilder janusTerritoryReceiveStatusEntity = JanusTerritoryReceiveStatusEntity.builder();

        janusTerritoryReceiveStatusEntity.status( receiptDTO.getStatus() );
        janusTerritoryReceiveStatusEntity.requestName( receiptDTO.getRequestName() );
        janusTerritoryReceiveStatusEntity.userName( receiptDTO.getUserName() );

        return janusTerritoryReceiveStatusEntity.build();
    }

    /**
     * Flow definition is not copied. Use the progress conversion when that field is needed.
     */
    protected ChainDTO chainToChainDTO(Chain chain) {
        if ( chain == null ) {
            return null;
        }

        ChainDTO chainDTO = new ChainDTO();

        chainDTO.setId( chain.getId() );
        chainDTO.setChain( chain.getChain() );
        chainDTO.setChainName( chain.getChainName() );

        return chainDTO;
    }

    /**
     * Carries only the three identity fields. The interval, business and receipt fields of the
     * status DTO stay empty.
     */
    protected EventStatusDTO eventToEventStatusDTO(Event event) {
        if ( event == null ) {
            return null;
        }

        EventStatusDTO eventStatusDTO = new EventStatusDTO();

        eventStatusDTO.setId( event.getId() );
        eventStatusDTO.setEventType( event.getEventType() );
        eventStatusDTO.setEventName( event.getEventName() );

        return eventStatusDTO;
    }

    /**
     * Unlike the request-to-segment conversion, this one copies the id, so listed segments can be
     * referenced later.
     */
    protected SegmentDTO segmentToSegmentDTO(Segment segment) {
        if ( segment == null ) {
            return null;
        }

        SegmentDTO segmentDTO = new SegmentDTO();

        segmentDTO.setId( segment.getId() );
        segmentDTO.setGroupCode( segment.getGroupCode() );
        segmentDTO.setGroupName( segment.getGroupName() );

        return segmentDTO;
    }

    /**
     * Keeps the input order, and each null segment becomes a null entry, so the page row count
     * matches the source.
     */
    protected List<SegmentDTO> segmentListToSegmentDTOList(List<Segment> segments) {
        if ( segments == null ) {
            return null;
        }

        List<SegmentDTO> segmentDTOs = new ArrayList<SegmentDTO>( segments.size() );
        for ( Segment segment : segments ) {
            segmentDTOs.add( segmentToSegmentDTO( segment ) );
        }

        return segmentDTOs;
    }

    /**
     * Copies the same three fields as eventToEventStatusDTO but into the lighter EventDTO used by
     * list and page results.
     */
    protected EventDTO eventToEventDTO(Event event) {
        if ( event == null ) {
            return null;
        }

        EventDTO eventDTO = new EventDTO();

        eventDTO.setId( event.getId() );
        eventDTO.setEventType( event.getEventType() );
        eventDTO.setEventName( event.getEventName() );

        return eventDTO;
    }
}
