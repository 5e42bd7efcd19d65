/*
 * Two business outcomes, each holding a lowercase code and a Chinese label; fromCode maps a code
 * back to its constant.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.dict;

/**
 * 业务状态: 埋点事件的业务结果 (monitor point business_status).
 */
public enum BusinessStatus {
    /** 成功 */
    SUCCESS("success", "成功"),
    /** 失败 */
    FAILED("failed", "失败");

    private final String code;

    private final String desc;

    BusinessStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * code() and getCode() return the same field.
     */
    public String code() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static BusinessStatus fromCode(String code) {
        for (BusinessStatus value : values()) {
            // Matching is exact and case-sensitive, so "SUCCESS" or null yields null, and callers
            // must handle that.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
