/*
 * Carries a monitor point's chain, chain name, node relations and flow definition, with accessors
 * generated by Lombok @Data.
 */
package com.calnelor.monitoring.service.api.model;

import java.util.List;

import lombok.Data;

@Data
public class MonitorPointProgressDTO {

    /**
     * Sets only id, chain and chainName; chainId, traceId, relations and flowDefinition stay null
     * until set.
     */
    public MonitorPointProgressDTO(final Long id, final String chain, final String chainName) {
        this.id = id;
        this.chain = chain;
        this.chainName = chainName;
    }

    public MonitorPointProgressDTO() {
    }

    private Long id;

    private Long chainId;

    private String traceId;
    /**
     * 监控点链路
     */
    private String chain;

    /**
     * 监控点链路名称
     */
    private String chainName;

    /**
     * 监控点节点关系
     */
    private List<NodeRelationDTO> relations;

    /**
     * 监控点流程图
     */
    private String flowDefinition;

}
