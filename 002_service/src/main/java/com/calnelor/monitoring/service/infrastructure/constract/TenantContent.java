package com.calnelor.monitoring.service.infrastructure.constract;

import lombok.Data;

/**
 * 用户中心租户信息
 */
@Data
public class TenantContent {
    /**
     * 租户id
     */
    private Long tenantId;
    /**
     * 租户代码
     */
    private String tenantCode;
    /**
     * 租户名称
     */
    private String tenantName;
}
