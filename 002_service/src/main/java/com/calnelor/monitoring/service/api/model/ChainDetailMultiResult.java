package com.calnelor.monitoring.service.api.model;

import com.google.common.collect.Sets;

import java.util.Set;

import lombok.Data;

/**
 * 多维模式查看详情结果
 */
@Data
public class ChainDetailMultiResult {
    /**
     * pid
     */
    private Set<String> pid = Sets.newHashSet();

    /**
     * 发票号+发票代码
     */
    private Set<String> invoice = Sets.newHashSet();
}
