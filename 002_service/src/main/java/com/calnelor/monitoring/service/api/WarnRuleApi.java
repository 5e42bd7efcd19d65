/*
 * Declares the warning-rule endpoints under warn-rule/warn-rule: create with POST, replace by id
 * with PUT, switch enablement by id with PATCH, and batch delete with DELETE. Each returns an
 * untyped CommonResponse.
 */
package com.calnelor.monitoring.service.api;

import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.api.model.WarnRuleBatchDeleteRequest;
import com.calnelor.monitoring.service.api.model.WarnRuleRequest;

import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;

public interface WarnRuleApi {
    @ApiOperation(value = "保存预警规则", notes = "保存预警规则")
    @PostMapping("warn-rule/warn-rule")
    CommonResponse insertWarnRule(WarnRuleRequest request);

    @ApiOperation(value = "修改预警规则", notes = "修改预警规则")
    @PutMapping("warn-rule/warn-rule/{id}")
    CommonResponse updateWarnRule(@PathVariable(value = "id") Long id, WarnRuleRequest request);

    /**
     * The enabled flag travels as a path segment, so Spring converts text such as true or false
     * into the Boolean.
     */
    @ApiOperation(value = "修改预警规则", notes = "修改预警规则")
    @PatchMapping("warn-rule/warn-rule/{id}/{enabled}")
    CommonResponse enabledWarnRule(@PathVariable(value = "id") Long id, @PathVariable(value = "enabled") Boolean enabled);

    /**
     * Deletion takes no id in the path; the rules to remove come from the batch request object.
     */
    @ApiOperation(value = "删除预警规则", notes = "删除预警规则")
    @DeleteMapping("warn-rule/warn-rule")
    CommonResponse deleteWarnRule(WarnRuleBatchDeleteRequest batchDeleteRequest);
}
