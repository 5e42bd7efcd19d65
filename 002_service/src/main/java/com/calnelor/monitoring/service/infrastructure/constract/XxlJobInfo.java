package com.calnelor.monitoring.service.infrastructure.constract;

import lombok.Data;

/**
 * xxl-job-admin 任务信息(jobinfo/add、jobinfo/update 的表单字段)
 */
@Data
public class XxlJobInfo {
    /**
     * 任务id,新增时为空
     */
    private Integer id;
    /**
     * 执行器主键id
     */
    private String jobGroup;
    /**
     * 任务描述
     */
    private String jobDesc;
    /**
     * 负责人
     */
    private String author;
    /**
     * 报警邮件
     */
    private String alarmEmail;
    /**
     * 调度类型(CRON)
     */
    private String scheduleType;
    /**
     * 调度配置(cron表达式)
     */
    private String scheduleConf;
    /**
     * 调度过期策略
     */
    private String misfireStrategy;
    /**
     * 执行器路由策略
     */
    private String executorRouteStrategy;
    /**
     * 执行器任务handler
     */
    private String executorHandler;
    /**
     * 执行器任务参数
     */
    private String executorParam;
    /**
     * 阻塞处理策略
     */
    private String executorBlockStrategy;
    /**
     * 任务执行超时时间(秒)
     */
    private Integer executorTimeout;
    /**
     * 失败重试次数
     */
    private Integer executorFailRetryCount;
    /**
     * GLUE类型
     */
    private String glueType;
    /**
     * GLUE源代码
     */
    private String glueSource;
    /**
     * GLUE备注
     */
    private String glueRemark;
    /**
     * 子任务id,多个逗号分隔
     */
    private String childJobId;
}
