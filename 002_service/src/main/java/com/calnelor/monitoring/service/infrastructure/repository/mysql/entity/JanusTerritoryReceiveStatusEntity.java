/*
 * MyBatis-Plus entity for t_janus_territory_receive_status: each row records one territory user's
 * receipt status for a message and request name, linked by janusMappingId, alongside tenant and
 * audit columns. @Builder needs the all-args constructor, and the no-args constructor serves
 * frameworks that build the object empty.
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
JanusTerritoryReceiveStatusEntity Table: 集成下发消息在各属地的接收情况
*/
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@TableName("t_janus_territory_receive_status")
public class JanusTerritoryReceiveStatusEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID has MyBatis-Plus fill id with a generated Long when it is null at insert, so
     * callers need not set it.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /**
     * 关联的集成下发关系id(t_janus_mapping.id)
     */
    @TableField("janus_mapping_id")
    private Long janusMappingId;

    /**
     * 消息id
     */
    @TableField("msg_id")
    private String msgId;

    /**
     * 请求名称
     */
    @TableField("request_name")
    private String requestName;

    /**
     * 属地用户
     */
    @TableField("user_name")
    private String userName;

    /**
     * 回执状态
     */
    @TableField("status")
    private String status;

    /**
     * tenantId is a Long here, while MonitorEvent carries tenantId as a String.
     */
    @TableField("tenant_id")
    private Long tenantId;

    @TableField("tenant_code")
    private String tenantCode;

    /**
     * Audit times here are java.util.Date values, not LocalDateTime.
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
}
