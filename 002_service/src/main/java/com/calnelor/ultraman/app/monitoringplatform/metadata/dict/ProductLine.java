/*
 * Pairs each product line with a lowercase code and a Chinese label; fromCode resolves a stored
 * code to its constant.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.dict;

/**
 * 产线 (chain/segment/event product_line, statistics tabs).
 */
public enum ProductLine {
    /** 税务 */
    TAX("tax", "税务"),
    /** 销项 */
    SELLER("seller", "销项"),
    /** 进项 */
    PURCHASER("purchaser", "进项");

    private final String code;

    /**
     * Display label only; fromCode never matches on it.
     */
    private final String desc;

    ProductLine(String code, String desc) {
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
     * Case-sensitive linear scan: "tax" gives TAX, while "Tax", an unknown code or null gives
     * null.
     */
    public static ProductLine fromCode(String code) {
        for (ProductLine value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
