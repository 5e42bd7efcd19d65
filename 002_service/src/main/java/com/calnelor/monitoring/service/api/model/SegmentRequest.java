package com.calnelor.monitoring.service.api.model;

import lombok.Data;

/**
 * 环节列表查询条件
 */
@Data
public class SegmentRequest {
    /**
     * 环节代码
     */
    private String groupCode;
    /**
     * 环节名称
     */
    private String groupName;
    /**
     * 页码
     */
    private int current = 1;
    /**
     * 每页条数
     */
    private int size = 10;
}
