package com.calnelor.monitoring.service.infrastructure.constract;

import java.util.List;

import lombok.Data;

/**
 * 用户中心公司分页查询结果
 */
@Data
public class CompanyResult {
    /**
     * 当前页公司列表
     */
    private List<CompanyContent> content;
    /**
     * 总条数
     */
    private int totalElements;
}
