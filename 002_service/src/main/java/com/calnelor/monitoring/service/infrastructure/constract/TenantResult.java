package com.calnelor.monitoring.service.infrastructure.constract;

import java.util.List;

import lombok.Data;

/**
 * 用户中心租户查询结果
 */
@Data
public class TenantResult {
    /**
     * 租户列表
     */
    private List<TenantContent> content;
}
