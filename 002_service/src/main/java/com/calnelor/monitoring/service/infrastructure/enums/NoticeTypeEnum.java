/*
 * Maps each notification channel to a fixed integer code, exposed through EnumValue.getValue, so a
 * channel can be stored or compared as a number.
 */
package com.calnelor.monitoring.service.infrastructure.enums;

import com.calnelor.general.utils.EnumValue;

/**
 * @ClassName: NoticeTypeEnum
 */
public enum  NoticeTypeEnum implements EnumValue {

    /**
     * 邮件
     */
    EMAIL(1),
    /**
     * 短信
     */
    SMS(2),
    /**
     * 微信公众号
     */
    WECHAT(3);

    private final Integer value;

    NoticeTypeEnum(Integer value) {
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
