/*
 * Serializable Lombok data holder that pairs a request name and a territory user with that user's
 * receipt status string.
 */
package com.calnelor.monitoring.service.api.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 集成平台属地回执记录
 */
@Data
public class ReceiptDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 回执状态，"2"为未回执
     */
    private String status;
    /**
     * 请求名称
     */
    private String requestName;
    /**
     * 回执用户
     */
    private String userName;
}
