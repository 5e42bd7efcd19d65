/*
 * Maps one row of table t_warn_rule to a Java object through MyBatis-Plus annotations, with Lombok
 * generating accessors, equals/hashCode, a builder and both constructors. Fields carrying
 * TableField name their column explicitly; the others rely on MyBatis-Plus default naming.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

/**
* @desc 预警规则实体类
*
*/

@TableName(value = "t_warn_rule")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnRuleEntity implements Serializable {

    /**
     * Fixed serial version keeps serialized instances compatible across recompiles.
     */
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID makes MyBatis-Plus fill a generated Long id on insert when this field is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    // 预警类型
    @TableField(value = "warn_type")
    private Integer warnType;

    // 近几天
    @TableField(value = "recent_days")
    private Integer recentDays;

    // 配置类型
    @TableField(value = "config_type")
    private Integer configType;

    // 配置值
    @TableField(value = "config_value")
    private String configValue;

    // 预警类型名称
    @TableField(value = "warn_type_name")
    private String warnTypeName;

    // 通知类型
    @TableField(value = "notice_type")
    private String noticeType;

    // 接收邮件地址
    @TableField(value = "receive_emails")
    private String receiveEmails;

    // 触发时间
    @TableField(value = "trigger_time")
    private String triggerTime;

    /**
     * No TableField annotation, so under default settings this maps to a column named cron.
     */
    private String cron;

    @TableField(value = "xxl_job_task_id")
    private String xxlJobTaskId;

    /**
     * Boxed Boolean, so null is possible besides true and false.
     */
    private Boolean enabled;

    /**
     * The tenant is stored both as a numeric id and as a code; nothing here keeps the two
     * consistent.
     */
    @TableField(value = "tenant_id")
    private Long tenantId;

    @TableField(value = "tenant_code")
    private String tenantCode;

    @TableField(value = "create_time")
    private Date createTime;

    @TableField(value = "update_time")
    private Date updateTime;

    @TableField(value = "create_user_id")
    private Long createUserId;

    @TableField(value = "update_user_id")
    private Long updateUserId;

    @TableField(value = "create_user_name")
    private String createUserName;

    @TableField(value = "update_user_name")
    private String updateUserName;

    @TableField(value = "delete_flag")
    private String deleteFlag;

}
