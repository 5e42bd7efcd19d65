/*
 * Groups an event, its log index type, a trace expression, a keyword, event and chain ids, a
 * monitor point, a chain and index expansion data into one value built through a Lombok builder.
 */
package com.calnelor.monitoring.service.api.model;

import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TraceRelationCreator {

    private Event eventType;

    // 日志类型， 包含 error、warn、info、metric、business-detail、 trace 等
    private IndexDataType indexDataType;

    // trace 表达式
    private String myTraceId;

    // 关键字
    private String keyword;

    // eventMpId
    private Long mpId;

    // chain id
    private Long chainId;

    // 监控点
    private MonitorEvent monitorEvent;

    // 链路实体
    private Chain chain;

    // 索引扩展
    private IndexDataExpand indexDataExpand;
}
