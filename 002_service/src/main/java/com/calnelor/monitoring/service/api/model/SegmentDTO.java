package com.calnelor.monitoring.service.api.model;

import lombok.Data;

/**
 * 环节dto
 */
@Data
public class SegmentDTO {
    /**
     * 环节id
     */
    private Long id;
    /**
     * 环节代码
     */
    private String groupCode;
    /**
     * 环节名称
     */
    private String groupName;
}
