/*
 * Data store access for monitor points that adds nothing to the inherited AbstractDataStoreAdapter
 * operations.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mapper;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.MonitorPoint;

public class MonitorPointMapper extends AbstractDataStoreAdapter<MonitorPoint> {

}
