/*
 * Maps one t_trace_relation row for MyBatis-Plus, pairing a my_trace_id value with an
 * otlp_trace_id plus tenant, monitor point, chain and audit columns. Lombok generates the
 * accessors, equals/hashCode, the builder and both constructors.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

@EqualsAndHashCode
@Data
@TableName(value = "t_trace_relation")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TraceRelationEntity implements Serializable {


    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID makes MyBatis-Plus fill a null id on insert with a generated Long, so callers may
     * leave it unset.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;
    private String keywords;

    @TableField(value = "my_trace_id")
    private String myTraceId;

    @TableField(value = "otlp_trace_id")
    private String otlpTraceId;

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

    /**
     * Held as a String rather than a boolean, so its stored values are compared as text.
     */
    @TableField(value = "delete_flag")
    private String deleteFlag;

    @TableField(value = "index_data_type")
    private String indexDataType;

    @TableField(value = "monitor_point_id")
    private Long monitorPointId;

    @TableField(value = "business_time")
    private Date businessTime;

    @TableField(value = "chain_id")
    private Long chainId;

}
