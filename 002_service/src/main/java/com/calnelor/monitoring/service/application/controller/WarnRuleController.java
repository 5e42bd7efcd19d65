/*
 * Handles creating, updating, enabling or disabling, and batch-deleting warning rules. Each
 * handler passes a request object to WarnRuleService and then replies with the fixed success text
 * "操作成功" ("operation succeeded"). If the service throws, no reply is built.
 */
package com.calnelor.monitoring.service.application.controller;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.WarnRuleApi;
import com.calnelor.monitoring.service.api.model.WarnRuleBatchDeleteRequest;
import com.calnelor.monitoring.service.api.model.WarnRuleRequest;
import com.calnelor.monitoring.service.application.serivce.WarnRuleService;
import com.calnelor.monitoring.service.infrastructure.annotation.MonitoringApiV1;
import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.RequestBody;

@MonitoringApiV1
@AllArgsConstructor
public class WarnRuleController implements WarnRuleApi {

  private final WarnRuleService warnRuleService;

  @Override
  public CommonResponse insertWarnRule(@RequestBody WarnRuleRequest request) {

    warnRuleService.insertWarnRule(request);
    return CommonResponse.ok("操作成功");
  }

  @Override
  public CommonResponse updateWarnRule(Long id, @RequestBody WarnRuleRequest request) {

    // The path id overwrites any id sent in the body, so the rule that gets changed is always the
    // one named by the path.
    request.setId(id);
    warnRuleService.updateWarnRule(request);
    return CommonResponse.ok("操作成功");
  }

  @Override
  public CommonResponse enabledWarnRule(Long id, Boolean enabled) {

    // Toggling reuses WarnRuleRequest with only the id and the enabled flag set; every other field
    // stays unset.
    WarnRuleRequest request = new WarnRuleRequest();
    request.setId(id);
    request.setEnabled(enabled);

    warnRuleService.enabledWarnRule(request);
    return CommonResponse.ok("操作成功");
  }

  @Override
  public CommonResponse deleteWarnRule(@RequestBody WarnRuleBatchDeleteRequest request) {

    warnRuleService.deleteWarnRule(request);
    return CommonResponse.ok("操作成功");
  }
}
