package com.calnelor.monitoring.service.api.model;

import lombok.Data;

/**
 * 链路
 */
@Data
public class ChainDTO {
    /**
     * 链路id
     */
    private Long id;
    /**
     * 链路代码
     */
    private String chain;
    /**
     * 链路名称
     */
    private String chainName;
}
