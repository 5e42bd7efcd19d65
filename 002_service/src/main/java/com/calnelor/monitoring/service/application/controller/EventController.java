/*
 * Serves EventApi by passing each call straight to EventService and wrapping the returned list or
 * page in CommonResponse.ok with an empty message. No checking or reshaping happens here, and the
 * only state is the injected service.
 */
package com.calnelor.monitoring.service.application.controller;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.EventApi;
import com.calnelor.monitoring.service.api.model.EventDTO;
import com.calnelor.monitoring.service.api.model.EventRequest;
import com.calnelor.monitoring.service.api.model.EventStatusDTO;
import com.calnelor.monitoring.service.api.model.SegmentDTO;
import com.calnelor.monitoring.service.api.model.SegmentRequest;
import com.calnelor.monitoring.service.application.serivce.EventService;
import com.calnelor.monitoring.service.infrastructure.annotation.MonitoringApiV1;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.RequestParam;

@MonitoringApiV1
@RequiredArgsConstructor
public class EventController implements EventApi {

    private final EventService eventService;

    @Override
    public CommonResponse<List<EventDTO>> listSegmentEvents(@RequestParam("segmentIds") List<String> segmentIds) {
        return CommonResponse.ok("", eventService.listSegmentEvents(segmentIds));
    }

    @Override
    public CommonResponse<List<EventStatusDTO>> listEvents(String segmentId, String traceId) {
        return CommonResponse.ok("", eventService.listEvents(segmentId, traceId));
    }

    @Override
    public CommonResponse<Page<EventDTO>> listEvents(EventRequest request) {
        return CommonResponse.ok("", eventService.listEvents(request));
    }

    @Override
    public CommonResponse<Page<SegmentDTO>> listGroups(SegmentRequest request) {
        return CommonResponse.ok("", eventService.listGroups(request));
    }
}
