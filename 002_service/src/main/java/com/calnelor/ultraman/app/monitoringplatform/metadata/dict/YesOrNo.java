/*
 * Defines only YES, coded "yes"; fromCode maps "yes" to it and any other input, including "no" or
 * null, to null.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.dict;

/**
 * 是否.
 */
public enum YesOrNo {
    /** 是 */
    YES("yes");

    private final String code;

    YesOrNo(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public static YesOrNo fromCode(String code) {
        for (YesOrNo value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
