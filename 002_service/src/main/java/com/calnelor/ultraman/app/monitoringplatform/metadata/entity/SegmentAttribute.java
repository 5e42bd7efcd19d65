/*
 * Same node shape as NodeRelation, but tied to a segment through groupId instead of a chain;
 * neighbour ids stay plain strings.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.entity;

import lombok.Data;

/**
 * 环节内的事件节点关系, OQS entity segmentAttribute.
 */
@Data
public class SegmentAttribute {

    private Long id;
    private Long groupId;
    private Long nodeId;
    private String node;
    private String prevNodeIds;
    private String nextNodeIds;
    private String flowId;
}
