/*
 * Declares the monitor point operations: collecting an incoming MonitorEvent, listing chain
 * progress and extension keys for a trace, reading multi-attribute chain details, reporting
 * overall or per-chain progress, and binding chains.
 */
package com.calnelor.monitoring.service.application.serivce;

import com.calnelor.monitoring.service.api.model.ChainDetailMultiResult;
import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.MonitorEvent;
import com.calnelor.monitoring.service.api.model.MonitorPointChainBindRequest;
import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;

import java.util.List;

public interface MonitorPointService {
    boolean collect(MonitorEvent event, boolean updated);

    List<MonitorPointProgressDTO> listChain(String traceId, String segmentId);

    List<IndexDataExpand> listExtensionKeys(String traceId);

    ChainDetailMultiResult listMultiAttribute(String chainCode, String traceId);

    MonitorPointProgressDTO getGlobalProgress(String traceId);

    /**
     * Unlike getGlobalProgress, which covers the whole trace, this narrows progress to one chain
     * named by a String.
     */
    MonitorPointProgressDTO getProgress(String chain, String traceId);

    void bindChain(MonitorPointChainBindRequest request);
}
