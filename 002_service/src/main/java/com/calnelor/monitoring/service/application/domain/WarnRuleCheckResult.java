/*
 * Result of checking a warning rule: an alarm flag, a subject and a map of values.
 */
package com.calnelor.monitoring.service.application.domain;

import lombok.Builder;
import lombok.Data;

import java.util.Map;

@Data
@Builder
public class WarnRuleCheckResult {

  private boolean alarmFlag;

  private String subject;

  private Map<String, Object> holder;
}
