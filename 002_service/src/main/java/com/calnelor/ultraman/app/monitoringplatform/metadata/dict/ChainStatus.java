/*
 * Three chain states keyed by short lowercase codes; fromCode does an exact, case-sensitive lookup
 * and returns null for unknown or null codes, so "ING" yields null.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.dict;

/**
 * 链路状态 (trace status chain_status).
 */
public enum ChainStatus {
    /** 进行中 */
    ING("ing"),
    /** 已完成 */
    DONE("done"),
    /** 失败 */
    FAIL("fail");

    private final String code;

    ChainStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ChainStatus fromCode(String code) {
        for (ChainStatus value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
