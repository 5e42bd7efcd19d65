/*
 * Contract for trace relations: getPrepareRelation returns a relation entity for a chain and its
 * index data, and createTraceRelationIfAbsent creates one from a creator when missing, returning a
 * string paired with a set.
 */
package com.calnelor.monitoring.service.application.serivce;

import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.TraceRelationCreator;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;

import io.vavr.Tuple2;

import java.util.Set;

public interface TraceRelationService {
    TraceRelationEntity getPrepareRelation(Chain chain, IndexDataExpand indexData);

    Tuple2<String, Set<String>> createTraceRelationIfAbsent(TraceRelationCreator creator);
}
