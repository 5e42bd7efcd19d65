/*
 * Lombok @Data bean linking a chain id to an event id, with a terminal flag.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.entity;

import lombok.Data;

/**
 * 链路与事件的关系, OQS entity chainEventRelation.
 */
@Data
public class ChainEventRelation {

    private Long id;
    private Long chainId;
    private Long eventId;
    private Boolean terminal;
}
