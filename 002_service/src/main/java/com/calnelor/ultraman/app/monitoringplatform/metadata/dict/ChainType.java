/*
 * Two chain kinds with camelCase codes; code() and getCode() return the same string.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.dict;

/**
 * 链路类型: 事件链路或环节链路 (node relation chain_type, event-chain/{chain-type} path).
 */
public enum ChainType {
    /** 事件链路 (eventChain) */
    EVENT_CHAIN("eventChain"),
    /** 环节链路 (chain) */
    EVENT_GROUP_CHAIN("eventGroupChain");

    private final String code;

    ChainType(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public static ChainType fromCode(String code) {
        // The code must match exactly, so "eventchain" or null maps to null.
        for (ChainType value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
