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
 * @desc 预警规则关联公司实体类
 */
@TableName(value = "t_warn_rule_company")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnRuleCompanyEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    // 预警规则id
    @TableField(value = "warn_rule_id")
    private Long warnRuleId;

    // 公司税号
    @TableField(value = "tax_no")
    private String taxNo;

    // 公司名称
    @TableField(value = "tax_name")
    private String taxName;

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
