/*
 * Maps one monitoring-event row of table t_monitor_point to a MyBatis-Plus entity. The row holds
 * the call chain, trace identifiers, client timing and status, tenant and audit columns, invoice
 * and order fields, and the JSON trace payload. Lombok generates the accessors, equals/hashCode,
 * toString, both constructors and a builder, so the class has no logic of its own. Fields with
 * @TableField use the column name given there; the others use MyBatis-Plus default name mapping.
 * Because the id uses IdType.ASSIGN_ID, MyBatis-Plus fills it on insert when it is left null.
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
import java.math.BigDecimal;
import java.util.Date;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@TableName("t_monitor_point")
public class MonitorPointEntity implements Serializable {

	/**
	 * A fixed value keeps serialized instances readable after compatible field changes; changing
	 * it makes previously serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** 主键ID */
	@TableId(type = IdType.ASSIGN_ID)
	private Long id;
	/** 当前事件所属的调用链 */
	private String chain;
	/** 调用链关联的id */
	@TableField(value = "chain_relation_id")
	private Long chainRelationId;
	/** 事件关联的id */
	@TableField(value = "event_relation_id")
	private Long eventRelationId;
	/** 当前事件id */
	@TableField(value = "trace_id")
	private String traceId;
	/** 事件类型 */
	@TableField(value = "event_type")
	private String eventType;
	/** 该事件对应的客户端耗时 */
	@TableField(value = "client_interval")
	private Long clientInterval;
	/** 该事件对应的客户端返回的的错误代码 */
	@TableField(value = "status_code")
	private String statusCode;
	/** 客户端的IP */
	private String ip;
	/** 埋点事件的详细数据（请求参数、响应、耗时等），以json的类型存储 */
	@TableField(value = "trace_data")
	private String traceData;
	/** 租户ID */
	@TableField(value = "tenant_id")
	private Long tenantId;
	/** 租户编码 */
	@TableField(value = "tenant_code")
	private String tenantCode;
	/** 创建时间 */
	@TableField(value = "create_time")
	private Date createTime;
	/** 更新时间 */
	@TableField(value = "update_time")
	private Date updateTime;
	/** 创建人ID */
	@TableField(value = "create_user_id")
	private Long createUserId;
	/** 更新人ID */
	@TableField(value = "update_user_id")
	private Long updateUserId;
	/** 创建人名称 */
	@TableField(value = "create_user_name")
	private String createUserName;
	/** 更新人名称 */
	@TableField(value = "update_user_name")
	private String updateUserName;
	/** 删除标记 */
	@TableField(value = "delete_flag")
	private String deleteFlag;
	/** 业务发生时间 */
	@TableField(value = "business_time")
	private Date businessTime;
	/**
	 * 事件发生的环境
	 */
	private String env;
	/** 客户端ID */
	@TableField(value = "client_id")
	private String clientId;
	/** 对应的业务状态（成功、失败） */
	@TableField(value = "business_status")
	private String businessStatus;
	/** 返回的具体信息 */
	@TableField(value = "status_message")
	private String statusMessage;
	/** 来源 */
	private String tenant;
	/** 索引字段 */
	@TableField(value = "index_data")
	private String indexData;
	/** 父id */
	private String pid;
	/** 发票号码 */
	@TableField(value = "invoice_no")
	private String invoiceNo;
	/** 发票代码 */
	@TableField(value = "invoice_code")
	private String invoiceCode;
	/** 业务单 发票id 或者订单号 */
	@TableField(value = "biz_order")
	private String bizOrder;
	/** 业务单类型 */
	@TableField(value = "biz_order_type")
	private String bizOrderType;
	/** imageID */
	@TableField(value = "image_id")
	private Long imageId;

	/** 流水号 */
	@TableField(value = "serial_no")
	private String serialNo;
	/** 批次号 */
	@TableField(value = "batch_no")
	private String batchNo;
	/** 金额 */
	@TableField(value = "order_amount")
	private BigDecimal orderAmount;
	/** 销方税号 */
	@TableField(value = "seller_tax_no")
	private String sellerTaxNo;
}
