/*
 * Maps each environment constant to its lowercase code, and fromCode turns a stored code back into
 * its constant.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.dict;

/**
 * 埋点事件发生的环境 (monitor point env).
 */
public enum Env {
    /** 开发 */
    DEV("dev"),
    /** 测试 */
    TEST("test"),
    /** 预发布 */
    UAT("uat"),
    /** 生产 */
    PROD("prod");

    private final String code;

    Env(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Case-sensitive scan in declaration order, so "PROD", an unknown code or null all return null
     * rather than throwing.
     */
    public static Env fromCode(String code) {
        for (Env value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
