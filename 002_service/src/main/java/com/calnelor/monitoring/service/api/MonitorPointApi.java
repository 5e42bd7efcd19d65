/*
 * Declares event-flow endpoints that read progress for a trace, either for the whole flow or for
 * one chain. Other endpoints list the chains bound to a trace, read a chain's multi-valued
 * attributes and extension keys, and bind a chain to a trace through a POST.
 */
package com.calnelor.monitoring.service.api;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.model.ChainDetailMultiResult;
import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.MonitorPointChainBindRequest;
import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

public interface MonitorPointApi {
    @ApiOperation(value = "查询全局链路进度", notes = "查询全局链路进度")
    @GetMapping("/event-flow/extension-keys")
    CommonResponse<List<IndexDataExpand>> listExtensionKeys(String traceId);

    @ApiOperation(value = "查询全局链路进度", notes = "查询全局链路进度")
    @GetMapping("/event-flow/global-progress")
    CommonResponse<MonitorPointProgressDTO> getGlobalProgress(String traceId);

    /**
     * Filters by segmentId as well as traceId and returns a list of progress records, unlike the
     * single record from getProgress.
     */
    @ApiOperation(value = "查询traceId绑定的链路", notes = "查询traceId绑定的链路")
    @GetMapping("/event-flow/chain")
    CommonResponse<List<MonitorPointProgressDTO>> listChain(String traceId, String segmentId);

    @ApiOperation(value = "查询链路多值属性", notes = "查询链路多值属性")
    @GetMapping("/event-flow/multi-attribute")
    CommonResponse<ChainDetailMultiResult> getMultiAttribute(String chain, String traceId);

    /**
     * Per-chain counterpart of getGlobalProgress, keyed by both the chain and the trace.
     */
    @ApiOperation(value = "查询链路进度", notes = "查询链路进度")
    @GetMapping("/event-flow/progress")
    CommonResponse<MonitorPointProgressDTO> getProgress(String chain, String traceId);

    /**
     * Writes the chain-to-trace binding that listChain reads back by traceId.
     */
    @ApiOperation(value = "绑定chain和trace关系", notes = "绑定chain和trace关系")
    @PostMapping("/event-flow/bind-chain")
    CommonResponse bindChain(MonitorPointChainBindRequest request);
}
