/*
 * MyBatis-Plus entity for t_warn_rule_company: each row links one warn rule id to one company tax
 * number and name, so a rule covering several companies has several rows.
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

    /**
     * ASSIGN_ID generates a Long id at insert when none is set.
     */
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
}
