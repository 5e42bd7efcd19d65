/*
 * Maps each delivery status to a fixed integer code, which callers can read as an Integer through
 * getValue or as text through getStringValue.
 */
package com.calnelor.monitoring.service.infrastructure.enums;

import com.calnelor.general.utils.EnumValue;

/**
 * @ClassName: ReceiveStatusEnum
 */
public enum ReceiveStatusEnum implements EnumValue {

    /**
     * 尚未发送
     */
    NOT(0),
    /**
     * 发送失败
     */
    WARN(1),
    /**
     * 发送成功
     */
    RECEIVED(2),
    /**
     * 超时
     */
    ERROR(3);


    private final Integer value;

    ReceiveStatusEnum(Integer value) {
        this.value = value;
    }

    /**
     * Returns the code as decimal text; for example, RECEIVED gives "2".
     */
    public String getStringValue() {
        return value.toString();
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
