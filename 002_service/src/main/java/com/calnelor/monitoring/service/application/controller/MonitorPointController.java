/*
 * Implements MonitorPointApi by forwarding each call to MonitorPointService and wrapping the
 * result in CommonResponse.ok with an empty message. The read methods are keyed by a trace id,
 * some also taking a chain or segment id. The one write, bindChain, takes a body and returns a
 * response with no data.
 */
package com.calnelor.monitoring.service.application.controller;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.MonitorPointApi;
import com.calnelor.monitoring.service.api.model.ChainDetailMultiResult;
import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.MonitorPointChainBindRequest;
import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;
import com.calnelor.monitoring.service.application.serivce.MonitorPointService;
import com.calnelor.monitoring.service.infrastructure.annotation.MonitoringApiV1;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.RequestBody;

@MonitoringApiV1
@RequiredArgsConstructor
public class MonitorPointController implements MonitorPointApi {

    private final MonitorPointService monitorPointService;

    @Override
    public CommonResponse<List<IndexDataExpand>> listExtensionKeys(String traceId) {
        return CommonResponse.ok("", monitorPointService.listExtensionKeys(traceId));
    }

    @Override
    public CommonResponse<MonitorPointProgressDTO> getGlobalProgress(String traceId) {
        return CommonResponse.ok("", monitorPointService.getGlobalProgress(traceId));
    }

    @Override
    public CommonResponse<List<MonitorPointProgressDTO>> listChain(String traceId, String segmentId) {
        return CommonResponse.ok("", monitorPointService.listChain(traceId, segmentId));
    }

    @Override
    public CommonResponse<ChainDetailMultiResult> getMultiAttribute(String chain, String traceId) {
        // The API name getMultiAttribute maps to the service's listMultiAttribute. The chain
        // argument is passed first, matching the order of this method.
        return CommonResponse.ok("", monitorPointService.listMultiAttribute(chain, traceId));
    }

    @Override
    public CommonResponse<MonitorPointProgressDTO> getProgress(String chain, String traceId) {
        return CommonResponse.ok("", monitorPointService.getProgress(chain, traceId));
    }

    @Override
    public CommonResponse bindChain(@RequestBody MonitorPointChainBindRequest request) {
        monitorPointService.bindChain(request);
        // The service call returns nothing, so the response carries only the empty message. An
        // exception from bindChain propagates before this line.
        return CommonResponse.ok("");
    }
}
