/*
 * MyBatis-Plus entity for one row of table t_janus_mapping, with each field bound to its column by
 * @TableField. It links an SQS message id and a message id to an invoice number and code within a
 * tenant, and carries audit fields, a delete flag and two arrival flags. Lombok generates the
 * accessors, the builder and both constructors.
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

/*
JanusMappingEntity Table
*/
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@TableName("t_janus_mapping")
public class JanusMappingEntity implements Serializable {
    /**
     * A fixed serialization version, so changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * With ASSIGN_ID, MyBatis-Plus generates the id on insert when this field is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /**
     * sqs消息id
     */
    @TableField("sqs_id")
    private String sqsId;

    /**
     * 消息id
     */
    @TableField("msg_id")
    private String msgId;

    @TableField("invoice_no")
    private String invoiceNo;

    @TableField("invoice_code")
    private String invoiceCode;

    @TableField("tenant_id")
    private Long tenantId;

    @TableField("tenant_code")
    private String tenantCode;

    /**
     * No fill strategy is declared here, so callers must set the timestamps and user fields
     * themselves.
     */
    @TableField("create_time")
    private Date createTime;

    @TableField("update_time")
    private Date updateTime;

    @TableField("create_user_id")
    private Long createUserId;

    @TableField("update_user_id")
    private Long updateUserId;

    @TableField("create_user_name")
    private String createUserName;

    @TableField("update_user_name")
    private String updateUserName;

    /**
     * 删除标记
     */
    @TableField("delete_flag")
    private String deleteFlag;

    /**
     * 是否经历属地
     */
    @TableField("has_territory_receipt")
    private Boolean hasTerritoryReceipt;

    /**
     * 是否到达
     */
    @TableField("is_arrived")
    private Boolean isArrived;
}
