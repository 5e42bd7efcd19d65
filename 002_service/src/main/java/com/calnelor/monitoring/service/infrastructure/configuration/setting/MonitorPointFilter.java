/*
 * Decides whether an event is dropped by checking its product line or event type against the
 * configured exclusion lists.
 */
package com.calnelor.monitoring.service.infrastructure.configuration.setting;

import java.util.List;

import lombok.Data;
import org.apache.commons.collections4.ListUtils;

@Data
public class MonitorPointFilter {
  /**
   * 需要过滤的事件的产品线
   */
  private List<String> excludeEventProductLines;
  /**
   * 需要过滤的事件的事件类型
   */
  private List<String> excludeEventTypes;

  /**
   * A null list counts as empty, so nothing is filtered until the list is configured, and
   * List.contains matches values exactly.
   */
  public boolean isFilterEventProductLine(String productLine) {
    return ListUtils.emptyIfNull(excludeEventProductLines).contains(productLine);
  }

  public boolean isFilterEventType(String eventType) {
    return ListUtils.emptyIfNull(excludeEventTypes).contains(eventType);
  }
}
