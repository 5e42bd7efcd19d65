/*
 * Holds warn types as code and label pairs; only one is defined, coded "0", so fromCode resolves
 * "0" and nothing else.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.dict;

/**
 * 预警类型 (warn rule warn_type); the code is the value of WarnTypeEnum.
 */
public enum WarnType {
    /** 销方开具失败订单 */
    _0("0", "销方开具失败订单");

    private final String code;

    private final String desc;

    WarnType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * A null or unmatched code, including " 0" with a space, yields null rather than throwing.
     */
    public static WarnType fromCode(String code) {
        for (WarnType value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
