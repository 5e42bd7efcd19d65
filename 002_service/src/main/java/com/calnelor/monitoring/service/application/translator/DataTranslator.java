/*
 * Declares a MapStruct mapper that Spring exposes as a bean, converting monitoring requests,
 * events and metadata entities into MySQL entities and DTOs, and back. MapStruct generates the
 * implementation at build time: properties with the same name are copied automatically, and the
 * annotations cover only renamed, ignored or converted fields. Each qualifiedByName refers to a
 * named method in TranslatorUtils. Methods that take an @MappingTarget write into an entity the
 * caller already holds instead of creating a new one, so the caller must create or load that
 * entity first.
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

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring", uses = {TranslatorUtils.class})
public interface DataTranslator {

    // The rule's type name and code both come from the WarnType argument rather than the request,
    // so the caller must resolve the WarnType before converting. The list fields are merged into
    // single columns through joinList, and the remaining request fields are copied by name.
    @Mappings({
            @Mapping(target = "warnTypeName", source = "warnType.desc"),
            @Mapping(target = "warnType", source = "warnType.code", qualifiedByName = "asInteger"),
            @Mapping(target = "receiveEmails", source = "request.receiveEmails", qualifiedByName = "joinList"),
            @Mapping(target = "triggerTime", source = "request.triggerTimes", qualifiedByName = "joinList"),
            @Mapping(target = "recentDays", source = "request.recentDays", qualifiedByName = "asInteger"),
            @Mapping(target = "configType", source = "request.configType", qualifiedByName = "asInteger")
    })
    WarnRuleEntity convert(WarnRuleRequest request, WarnType warnType);

    // Each ReceiptDTO becomes one status entity by matching property names.
    List<JanusTerritoryReceiveStatusEntity> convertByReceipt(List<ReceiptDTO> receipts);

    // Updates an existing mapping row from a trace relation. The id and createTime are ignored, so
    // the row keeps its own identity and creation time; copying them from the relation would
    // overwrite its primary key.
    @Mappings({
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "createTime", ignore = true)
    })
    void convert(TraceRelationEntity traceRelationEntity, @MappingTarget JanusMappingEntity entity);

    JanusMappingEntity convert(CallbackMapping callbackMapping);

    List<ChainDTO> convertChains(List<Chain> chains);

    // Properties are drawn from both the creator and the event. When a mapping names no source, as
    // for tenantId, MapStruct matches that name among the two parameters and converts the value
    // through asLong.
    @Mappings({
            @Mapping(target = "monitorPointId", source = "creator.mpId"),
            @Mapping(target = "keywords", source = "creator.keyword"),
            @Mapping(target = "businessTime", source = "monitorEvent.businessTime", qualifiedByName = "asDate"),
            @Mapping(target = "otlpTraceId", source = "monitorEvent.traceId"),
            @Mapping(target = "tenantId", qualifiedByName = "asLong"),
            @Mapping(target = "indexDataType", source = "creator.indexDataType", qualifiedByName = "asIndexDataTypeCode")
    })
    void convert(TraceRelationCreator creator, MonitorEvent monitorEvent, @MappingTarget TraceRelationEntity entity);

    // Fills the status entity from the index data and the event. The event's businessTime becomes
    // startTime, and its interval becomes traceInterval.
    @Mappings({
            @Mapping(target = "keywords", qualifiedByName = "joinString"),
            @Mapping(target = "indexDataType", source = "indexDataExpand.indexDataType"),
            @Mapping(target = "startTime", source = "monitorEvent.businessTime", qualifiedByName = "asDate"),
            @Mapping(target = "tenantId", qualifiedByName = "asLong"),
            @Mapping(target = "traceInterval", source = "monitorEvent.interval")
    })
    void convert(IndexDataExpand indexDataExpand, MonitorEvent monitorEvent, @MappingTarget TraceStatusEntity entity);

    // Both overloads build a progress DTO, one from an event chain and one from a chain, by
    // property name.
    MonitorPointProgressDTO convert(EventChain eventChain);

    MonitorPointProgressDTO convert(Chain chain);

    Page<EventDTO> convert(Page<Event> events);

    List<EventStatusDTO> convert(List<Event> events);

    // Returns a new EventStatusDTO whose properties are copied from the given one.
    EventStatusDTO convert(EventStatusDTO statusDTO);

    Event convert(EventRequest request);

    Segment convert(SegmentRequest request);

    // Moves the event's tenantId into tenant and leaves the entity's own tenantId unset. The
    // success flag becomes businessStatus through asBusinessStatus, and interval becomes
    // clientInterval.
    @Mappings({
            @Mapping(target = "traceData", qualifiedByName = "asJson"),
            @Mapping(target = "businessTime", qualifiedByName = "asDate"),
            @Mapping(target = "businessStatus", source = "success", qualifiedByName = "asBusinessStatus"),
            @Mapping(target = "env", qualifiedByName = "getEnv"),
            @Mapping(target = "indexData", qualifiedByName = "indexData"),
            @Mapping(target = "tenant", source = "tenantId"),
            @Mapping(target = "clientInterval", source = "interval"),
            @Mapping(target = "tenantId", ignore = true)
    })
    MonitorPointEntity convert(MonitorEvent monitorEvent);

    // Produces a new MonitorEvent whose properties are set from raw by name, so later changes to
    // the copy's fields do not touch raw itself.
    MonitorEvent copy(MonitorEvent raw);

    Page<SegmentDTO> convertSegment(Page<Segment> segments);

    // Converts each Event to an EventDTO as a plain list, with no Page wrapper.
    List<EventDTO> convertEvents(List<Event> events);
}
