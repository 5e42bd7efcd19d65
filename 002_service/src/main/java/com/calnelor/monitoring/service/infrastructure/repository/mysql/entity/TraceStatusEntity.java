/*
 * Maps one row of table t_trace_status to a MyBatis-Plus entity whose getters, setters, equals,
 * hashCode, builder and constructors Lombok generates. The no-argument constructor lets the mapper
 * create an instance before filling its columns, and the all-arguments constructor backs the
 * builder, so its parameters follow field order and reordering the fields changes that signature.
 * Fields without @TableField, such as keywords, chain, duration, pid, channel and disabled, map to
 * columns by their own names. With IdType.ASSIGN_ID, MyBatis-Plus generates the id on insert when
 * it is null. Status, flag and duration values are held as plain strings, and times as
 * java.util.Date.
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
 * 描述: TraceStatusEntity 对象.
 */

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@TableName("t_trace_status")
public class TraceStatusEntity implements Serializable {

    /**
     * A fixed version id keeps serialized forms of this class compatible when fields are added.
     * Changing the value makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键id
     */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /**
     * check keywords
     */
    private String keywords;
    
    /**
     * 透传给各链路的traceid
     */
    @TableField("my_traceid")
    private String myTraceid;

    /**
     * 链路
     */
    private String chain;

    /**
     * 链ID
     */
    @TableField("chain_id")
    private Long chainId;

    /**
     * 多久时间内未完成，视为链路异常
     */
    @TableField("trace_interval")
    private Long traceInterval;

    /**
     * 链路开始时间
     */
    @TableField("start_time")
    private Date startTime;

    /**
     * 链路结束时间
     */
    @TableField("end_time")
    private Date endTime;

    /**
     * 租户ID
     */
    @TableField("tenant_id")
    private Long tenantId;

    /**
     * 租户号
     */
    @TableField("tenant_code")
    private String tenantCode;

    /**
     * 创建时间
     */
    @TableField("create_time")
    private Date createTime;

    /**
     * 更新时间
     */
    @TableField("update_time")
    private Date updateTime;

    /**
     * 创建人ID
     */
    @TableField("create_user_id")
    private Long createUserId;

    /**
     * 更新人ID
     */
    @TableField("update_user_id")
    private Long updateUserId;

    /**
     * 创建人姓名
     */
    @TableField("create_user_name")
    private String createUserName;

    /**
     * 更新人姓名
     */
    @TableField("update_user_name")
    private String updateUserName;

    /**
     * 删除标志
     */
    @TableField("delete_flag")
    private String deleteFlag;

    /**
     * 链路状态
     */
    @TableField("chain_status")
    private String chainStatus;

    /**
     * 耗费时间
     */
    private String duration;

    /**
     * 链路原始数据类型
     */
    @TableField("index_data_type")
    private String indexDataType;

    /**
     * 渠道
     */
    private String channel;

    /**
     * 原始单据类型
     */
    @TableField("biz_order_type")
    private String bizOrderType;

    /**
     * 原始业务标识 pid
     */
    private String pid;

    /**
     * 发票号码
     */
    @TableField("invoice_no")
    private String invoiceNo;

    /**
     * 发票代码
     */
    @TableField("invoice_code")
    private String invoiceCode;

    /**
     * 流水号
     */
    @TableField("serial_no")
    private String serialNo;

    /**
     * 图片id
     */
    @TableField("image_id")
    private String imageId;

    /**
     * 任务批次号
     */
    @TableField("batch_no")
    private String batchNo;

    /**
     * 链路编码
     */
    @TableField("chain_code")
    private String chainCode;

    /**
     * 业务主键
     */
    @TableField("biz_order")
    private String bizOrder;

    /**
     * 禁用标志
     */
    private String disabled;

    /**
     * 错误异常信息
     */
    @TableField("status_message")
    private String statusMessage;
}
