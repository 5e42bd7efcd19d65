/*
 * Warn rule config types keyed by the codes "0" and "1"; the constant names prefix the code with
 * an underscore because a Java identifier cannot begin with a digit.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.dict;

/**
 * 预警规则配置类型 (warn rule config_type).
 */
public enum ConfigType {
    /** 按订单数量 */
    _0("0"),
    /** 按订单金额 */
    _1("1");

    private final String code;

    ConfigType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ConfigType fromCode(String code) {
        for (ConfigType value : values()) {
            // Exact string match, so "2", " 0" or null yields null.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
