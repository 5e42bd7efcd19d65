/*
 * Carries the ids of the warn rules to delete; validation rejects a null or empty list.
 */
package com.calnelor.monitoring.service.api.model;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 预警规则批量删除
 */
@Data
public class WarnRuleBatchDeleteRequest {

    @NotEmpty(message = "请选择要删除的预警规则")
    private List<Long> ids;

}
