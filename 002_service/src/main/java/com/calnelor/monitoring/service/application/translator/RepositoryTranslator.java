/*
 * Declares a MapStruct mapper whose generated Spring bean copies data into existing trace entities
 * in place rather than building new ones. Each method writes into its @MappingTarget argument, so
 * callers load or create the target entity first and then persist it. Null source properties are
 * skipped, so a partial source keeps the target's stored values. Named conversions such as asDate
 * and asLong are resolved from TranslatorUtils.
 */
package com.calnelor.monitoring.service.application.translator;

import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.MonitorEvent;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.NullValuePropertyMappingStrategy;

/**
 * IGNORE makes the generated update methods skip null source properties instead of writing null
 * over the target's field.
 */
@Mapper(componentModel = "spring", uses = TranslatorUtils.class, nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE)
public interface RepositoryTranslator {
    /**
     * Copies expanded index data onto a status entity while the target keeps its own
     * indexDataType, keywords and myTraceid.
     */
    @Mappings({
            @Mapping(target = "indexDataType", ignore = true),
            @Mapping(target = "keywords", ignore = true),
            @Mapping(target = "myTraceid", ignore = true)
    })
    void convert(IndexDataExpand indexDataExpand, @MappingTarget TraceStatusEntity traceStatusEntity);

    /**
     * Copies one relation onto another but leaves id alone, so the target keeps its primary key.
     */
    @Mapping(target = "id", ignore = true)
    void convert(TraceRelationEntity traceRelationEntity, @MappingTarget TraceRelationEntity newTraceRelationEntity);

    /**
     * Merges a newer status entity into the stored one; id, myTraceid and disabled are never
     * overwritten.
     */
    @Mappings({
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "myTraceid", ignore = true),
            @Mapping(target = "disabled", ignore = true)
    })
    void convert(TraceStatusEntity newTraceStateEntity, @MappingTarget TraceStatusEntity traceStatusEntity);

    /**
     * Fills a status entity from index data plus a monitor event: endTime comes from the event's
     * businessTime through asDate, traceInterval from its interval, tenantId through asLong, and
     * the listed identity and business fields stay untouched.
     */
    @Mappings({
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "keywords", ignore = true),
            @Mapping(target = "chain", ignore = true),
            @Mapping(target = "createTime", ignore = true),
            @Mapping(target = "endTime", source = "monitorEvent.businessTime", qualifiedByName = "asDate"),
            @Mapping(target = "tenantId", qualifiedByName = "asLong", nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE),
            @Mapping(target = "traceInterval", source = "monitorEvent.interval"),
            @Mapping(target = "indexDataType", ignore = true),
            @Mapping(target = "pid", ignore = true),
            @Mapping(target = "invoiceNo", ignore = true),
            @Mapping(target = "invoiceCode", ignore = true),
            @Mapping(target = "serialNo", ignore = true),
            @Mapping(target = "imageId", ignore = true),
            @Mapping(target = "batchNo", ignore = true),
            @Mapping(target = "bizOrder", ignore = true),
            @Mapping(target = "myTraceid", ignore = true),
            @Mapping(target = "disabled", ignore = true)
    })
    void convertModify(IndexDataExpand indexDataExpand, MonitorEvent monitorEvent, @MappingTarget TraceStatusEntity traceStatusEntity);
}
