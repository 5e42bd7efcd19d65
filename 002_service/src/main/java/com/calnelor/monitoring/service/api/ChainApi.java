/*
 * Declares the HTTP contract for listing chains, a GET on chain/chains with no parameters.
 */
package com.calnelor.monitoring.service.api;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.model.ChainDTO;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;

public interface ChainApi {

    /**
     * The result is a list of chain DTOs inside the common response wrapper.
     */
    @ApiOperation(value = "链路列表", notes = "链路列表")
    @GetMapping("chain/chains")
    CommonResponse<List<ChainDTO>> listChains();
}
