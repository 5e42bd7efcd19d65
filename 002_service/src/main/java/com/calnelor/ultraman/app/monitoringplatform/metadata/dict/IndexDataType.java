package com.calnelor.ultraman.app.monitoringplatform.metadata.dict;

/**
 * 链路业务主属性: indexData 的关键字类型, code 即 IndexDataExpand 的属性名.
 */
public enum IndexDataType {
    /** pid */
    PID("pid"),
    /** 发票 (发票号码,发票代码) */
    INVOICE("invoice"),
    /** 流水号 */
    SERIAL_NO("serialNo"),
    /** 业务单号 */
    BIZ_ORDER("bizOrder"),
    /** 影像id */
    IMAGE_ID("imageId"),
    /** 批次号 */
    BATCH_NO("batchNo"),
    /** sqs id */
    SQS_ID("sqsId"),
    /** 消息id */
    MSG_ID("msgId");

    private final String code;

    IndexDataType(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public static IndexDataType fromCode(String code) {
        for (IndexDataType value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
