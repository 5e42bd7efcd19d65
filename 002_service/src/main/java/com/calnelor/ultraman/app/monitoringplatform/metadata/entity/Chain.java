/*
 * Lombok @Data bean for a chain record with generated accessors, equals, hashCode and toString;
 * field names match the EntityMeta.Chain codes.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.entity;

import lombok.Data;

/**
 * 业务链路 (环节组成的链路), OQS entity chain.
 */
@Data
public class Chain {

    private Long id;
    private String chain;
    private String chainName;
    private String productLine;
    private String indexDataType;
    private String flowDefinition;
    private Boolean enabled;
    private String endEvent;
}
