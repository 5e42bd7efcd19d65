/*
 * Declares one lookup returning a chain's progress as a MonitorPointProgressDTO, chosen by chain
 * type and chain id.
 */
package com.calnelor.monitoring.service.application.serivce;

import com.calnelor.monitoring.service.api.model.MonitorPointProgressDTO;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;

public interface EventChainService {
    MonitorPointProgressDTO getEventChain(ChainType chainType, Long chainId);
}
