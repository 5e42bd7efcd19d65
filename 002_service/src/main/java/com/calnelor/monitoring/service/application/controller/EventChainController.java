/*
 * Serves one endpoint that resolves a chain type code to a ChainType and returns the event chain
 * progress that EventChainService builds for that type and chain id.
 */
package com.calnelor.monitoring.service.application.controller;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.EventChainApi;
import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;
import com.calnelor.monitoring.service.application.serivce.EventChainService;
import com.calnelor.monitoring.service.infrastructure.annotation.MonitoringApiV1;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;

import lombok.RequiredArgsConstructor;

@MonitoringApiV1
@RequiredArgsConstructor
public class EventChainController implements EventChainApi {

    private final EventChainService eventChainService;

    @Override
    public CommonResponse<MonitorPointProgressDTO> getEventChain(String chainTypeCode, Long chainId) {
        final ChainType chainType = ChainType.fromCode(chainTypeCode);
        // The fromCode result is passed to isNull before the service runs, while chainId is
        // forwarded without any check here.
        ValidatorUtils.isNull(chainType, "链路类型错误");
        return CommonResponse.ok("", eventChainService.getEventChain(chainType, chainId));
    }
}
