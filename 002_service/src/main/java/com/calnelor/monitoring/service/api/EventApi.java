/*
 * Declares event-query endpoints under event/: events for a set of segment ids, status details for
 * one segment and trace, and paged event and segment lists driven by request objects.
 */
package com.calnelor.monitoring.service.api;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.model.EventDTO;
import com.calnelor.monitoring.service.api.model.EventRequest;
import com.calnelor.monitoring.service.api.model.EventStatusDTO;
import com.calnelor.monitoring.service.api.model.SegmentDTO;
import com.calnelor.monitoring.service.api.model.SegmentRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;

public interface EventApi {

    /**
     * Takes several segment ids at once and returns a flat list, not a page.
     */
    @ApiOperation(value = "环节下的事件", notes = "环节下的事件")
    @GetMapping("event/segment-events")
    CommonResponse<List<EventDTO>> listSegmentEvents(List<String> segmentIds);

    /**
     * Shares the name listEvents with the paged query below; the two overloads differ by
     * parameters and map to separate GET paths.
     */
    @ApiOperation(value = "事件详情列表", notes = "事件详情列表")
    @GetMapping("event/details")
    CommonResponse<List<EventStatusDTO>> listEvents(String segmentId, String traceId);

    @ApiOperation(value = "事件列表", notes = "事件列表查询")
    @GetMapping("event/events")
    CommonResponse<Page<EventDTO>> listEvents(EventRequest request);

    @ApiOperation(value = "环节列表", notes = "环节列表查询")
    @GetMapping("event/groups")
    CommonResponse<Page<SegmentDTO>> listGroups(SegmentRequest request);
}
