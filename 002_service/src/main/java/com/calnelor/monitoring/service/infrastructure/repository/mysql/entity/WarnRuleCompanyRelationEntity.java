/*
 * Extends the fields inherited from WarnRuleEntity with tax_name and tax_no columns for a
 * company's tax details.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import lombok.Data;

@Data
public class WarnRuleCompanyRelationEntity extends WarnRuleEntity{

    @TableField(value = "tax_name")
    private String taxName;

    @TableField(value = "tax_no")
    private String taxNo;

}
