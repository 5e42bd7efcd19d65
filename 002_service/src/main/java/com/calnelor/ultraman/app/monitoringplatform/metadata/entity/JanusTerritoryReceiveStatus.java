/*
 * Lombok @Data bean with only an id and a janusMappingId, the field EntityMeta lists under a
 * longer constant name.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.entity;

import lombok.Data;

/**
 * 属地接收状态, OQS entity janusTerritoryReceiveStatus.
 */
@Data
public class JanusTerritoryReceiveStatus {

    private Long id;
    private Long janusMappingId;
}
