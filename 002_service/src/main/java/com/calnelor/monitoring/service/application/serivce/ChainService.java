/*
 * Contract for listing the available chains as ChainDTO objects.
 */
package com.calnelor.monitoring.service.application.serivce;

import com.calnelor.monitoring.service.api.model.ChainDTO;

import java.util.List;

public interface ChainService {
    List<ChainDTO> listChains();
}
