/*
 * Contract for publishing a callback mapping and for pulling territory receipts.
 */
package com.calnelor.monitoring.service.application.serivce;

import com.calnelor.monitoring.service.api.model.CallbackMapping;

public interface JanusService {
    void pubCallback(CallbackMapping callbackMapping);

    void pullTerritoryReceipt();
}
