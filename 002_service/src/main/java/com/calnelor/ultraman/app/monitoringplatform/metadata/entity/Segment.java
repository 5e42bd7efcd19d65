/*
 * Lombok @Data bean for a segment; its event types are held in one eventTypes string, and its
 * fields match the EntityMeta.Segment codes.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.entity;

import lombok.Data;

/**
 * 环节 (事件分组), OQS entity segment.
 */
@Data
public class Segment {

    private Long id;
    private String groupCode;
    private String groupName;
    private String productLine;
    private String eventTypes;
    private String flowDefinition;
    private Boolean isGenDefaultEvent;
}
