package com.calnelor.monitoring.service.infrastructure.constract;

import lombok.Data;

/**
 * xxl-job-admin 应答(ReturnT: code/msg/content)
 */
@Data
public class XxlJobResponse {
    /**
     * 200 成功, 500 失败
     */
    private Integer code;
    /**
     * 错误信息
     */
    private String msg;
    /**
     * 内容,新增任务时为任务id
     */
    private String content;
}
