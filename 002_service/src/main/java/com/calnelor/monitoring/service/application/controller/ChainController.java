/*
 * Serves ChainApi's chain listing by delegating to ChainService and wrapping the result in
 * CommonResponse.ok with an empty message.
 */
package com.calnelor.monitoring.service.application.controller;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.ChainApi;
import com.calnelor.monitoring.service.api.model.ChainDTO;
import com.calnelor.monitoring.service.application.serivce.ChainService;
import com.calnelor.monitoring.service.infrastructure.annotation.MonitoringApiV1;

import java.util.List;

import lombok.RequiredArgsConstructor;

@MonitoringApiV1
@RequiredArgsConstructor
public class ChainController implements ChainApi {

    /**
     * Final, so the Lombok-generated constructor injects it.
     */
    private final ChainService chainService;

    @Override
    public CommonResponse<List<ChainDTO>> listChains() {
        // The service's list is returned unchanged inside the response.
        return CommonResponse.ok("", chainService.listChains());
    }

}
