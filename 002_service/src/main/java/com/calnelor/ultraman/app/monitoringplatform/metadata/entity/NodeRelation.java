/*
 * Lombok @Data bean for one node of a chain; prevNodeIds and nextNodeIds are kept as single
 * strings, not as lists.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.entity;

import lombok.Data;

/**
 * 链路上的节点关系, OQS entity nodeRelation.
 */
@Data
public class NodeRelation {

    private Long id;
    private Long chainId;
    private String chainType;
    private Long nodeId;
    private String node;
    private String prevNodeIds;
    private String nextNodeIds;
    private String flowId;
}
