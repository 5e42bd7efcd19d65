/*
 * Binds settings under the trace.filter prefix and answers whether a tenant, event product line,
 * event type or index-data pair should be dropped. Tenant checks accept everything when no include
 * list is set. Event checks defer to the monitor-point rules. Index-data checks look the key up in
 * the exclude map.
 */
package com.calnelor.monitoring.service.infrastructure.configuration.setting;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "trace.filter")
@Data
public class TraceFilterProperties {

  /**
   * 监控点的过滤规则
   */
  private MonitorPointFilter monitorPoint;
  /**
   * 只接收租户下的traceId,为空则接收所有的traceId
   */
  private List<String> includeTenantIds;

  /**
   * 过滤的traceId,key为indexData里的indexDataKey，value为indexDataKey的value
   */
  private Map<String, List<String>> excludeIndexData;

  /**
   * 租户筛选,不在includeTenantIds中的租户需要过滤
   */
  public boolean isFilterTenantId(String tenantId) {
    return !isIncludeTenantId(tenantId);
  }

  private boolean isIncludeTenantId(String tenantId) {
    boolean isInclude = true;
    // A null or empty list leaves isInclude true, so no tenant is filtered.
    if (!ListUtils.emptyIfNull(includeTenantIds).isEmpty()) {
      isInclude = includeTenantIds.contains(tenantId);
    }
    return isInclude;
  }

  public boolean isFilterEventProductLine(String productLine) {
    // Without a monitorPoint section the result is false, so nothing is filtered; the same holds
    // for event types.
    return Optional.ofNullable(monitorPoint)
        .map(m -> m.isFilterEventProductLine(productLine))
        .orElse(false);
  }

  public boolean isFilterEventType(String eventType) {
    return Optional.ofNullable(monitorPoint)
        .map(m -> m.isFilterEventType(eventType))
        .orElse(false);
  }

  public boolean isFilterTrace(String indexDataKey, String indexDataValue) {
    // Example: with excludeIndexData {"env": ["test"]}, ("env", "test") returns true; an unknown
    // key or a null map yields an empty list and false.
    return ListUtils.emptyIfNull(MapUtils.emptyIfNull(excludeIndexData).get(indexDataKey)).contains(indexDataValue);
  }

}
