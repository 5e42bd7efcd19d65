/*
 * Lombok @Data bean for an event chain; its chain, flowDefinition, id and tenantId fields are the
 * ones EntityMeta.EventChain names.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.entity;

import lombok.Data;

/**
 * 事件链路, OQS entity eventChain.
 */
@Data
public class EventChain {

    private Long id;
    private String chain;
    private String chainName;
    private String flowDefinition;
    private Boolean enabled;
    private Long tenantId;
}
