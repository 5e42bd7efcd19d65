package com.calnelor.monitoring.service.infrastructure.constract;

import lombok.Data;

/**
 * 用户中心公司信息
 */
@Data
public class CompanyContent {
    /**
     * 公司id
     */
    private Long companyId;
    /**
     * 公司名称
     */
    private String companyName;
    /**
     * 公司税号
     */
    private String taxNum;
}
