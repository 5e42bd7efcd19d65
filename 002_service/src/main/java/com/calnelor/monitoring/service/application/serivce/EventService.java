/*
 * Declares read operations over monitored events and segments: events for several segment ids,
 * event statuses within one segment and trace, and paged searches of events and segment groups.
 */
package com.calnelor.monitoring.service.application.serivce;

import com.calnelor.monitoring.service.api.model.EventDTO;
import com.calnelor.monitoring.service.api.model.EventRequest;
import com.calnelor.monitoring.service.api.model.EventStatusDTO;
import com.calnelor.monitoring.service.api.model.SegmentDTO;
import com.calnelor.monitoring.service.api.model.SegmentRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;

import java.util.List;

public interface EventService {
    List<EventDTO> listSegmentEvents(List<String> segmentIds);

    List<EventStatusDTO> listEvents(String segmentId, String traceId);

    /**
     * This listEvents overload pages results from a request, while the two-string form returns
     * statuses.
     */
    Page<EventDTO> listEvents(EventRequest request);

    Page<SegmentDTO> listGroups(SegmentRequest request);

}
