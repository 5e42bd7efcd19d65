/*
 * Declares one GET endpoint that looks up a chain's detail by a chain type and an id, both taken
 * from the URL path, and returns the monitor-point progress for it.
 */
package com.calnelor.monitoring.service.api;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;

import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

public interface EventChainApi {
    @ApiOperation(value = "链路详情查询", notes = "链路详情查询")
    @GetMapping("event-chain/{chain-type}/{id}")
    CommonResponse<MonitorPointProgressDTO> getEventChain(@PathVariable("chain-type") String chainType,
                                                          @PathVariable("id") Long id);
}
