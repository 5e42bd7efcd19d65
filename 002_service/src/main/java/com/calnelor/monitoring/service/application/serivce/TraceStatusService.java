/*
 * Declares two trace status operations built from a chain, a monitor event, its Event metadata and
 * index data: creating a TraceStatusEntity when none exists, and updating the progress of a given
 * one.
 */
package com.calnelor.monitoring.service.application.serivce;

import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.MonitorEvent;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;

public interface TraceStatusService {
    TraceStatusEntity createTraceStatusIfAbsent(Chain chainInfo, MonitorEvent event, Event eventInfo, IndexDataExpand indexDataExpand, String myTraceId);

    /**
     * Takes the entity itself rather than a trace id, so callers must already hold it, for example
     * from createTraceStatusIfAbsent.
     */
    void updateTraceStatusProgress(Chain chainInfo, MonitorEvent event, Event eventInfo, IndexDataExpand indexDataExpand, TraceStatusEntity traceStatus);
}
