/*
 * Exercises the DAOs and mapper that Spring wires in: a monitor point and two trace relations are
 * inserted, paged, sorted and moved to a new my-trace id, then two events are inserted and found
 * by type, by ids and through a filtered page.
 */
package com.calnelor.monitoring.service.infrastructure.repository;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.monitoring.service.ServiceTestBase;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DataLayerTest extends ServiceTestBase {

    @Autowired
    private MonitorPointDao monitorPointDao;

    @Autowired
    private TraceRelationDao traceRelationDao;

    @Autowired
    private EventMapper eventMapper;

    @Test
    void monitorPointAndTraceRelationsThroughTheDaos() {
        // A fresh UUID per run keeps the trace-id lookups to the rows this test wrote.
        String traceId = UUID.randomUUID().toString();
        MonitorPointEntity point = new MonitorPointEntity();
        point.setTraceId(traceId);
        point.setEventType("dl_event");
        point.setBusinessStatus("success");
        // insert answers the new row's id, and looking up by the trace id must then give exactly
        // that one row.
        Long pointId = monitorPointDao.insert(point);
        assertThat(pointId).isNotNull();
        assertThat(monitorPointDao.findByTraceIds(List.of(traceId)))
                .extracting(MonitorPointEntity::getId).containsExactly(pointId);

        // Both relations share this my-trace id, the OTLP trace id, chain 7 and the monitor point;
        // only their keywords differ, pid-1 and pid-2.
        String myTraceId = "my-" + traceId;
        for (String keyword : List.of("pid-1-" + traceId, "pid-2-" + traceId)) {
            TraceRelationEntity relation = new TraceRelationEntity();
            relation.setKeywords(keyword);
            relation.setMyTraceId(myTraceId);
            relation.setOtlpTraceId(traceId);
            relation.setChainId(7L);
            relation.setIndexDataType("pid");
            relation.setMonitorPointId(pointId);
            traceRelationDao.insert(relation);
        }

        // Keywords sorted descending put pid-2 first and pid-1 second, so with one row per page,
        // page 2 holds pid-1, while the summary total still counts both matching rows.
        Page<TraceRelationEntity> page = traceRelationDao.findPageByCondition(new RequestBuilder()
                .field(EntityMeta.TraceRelation.OTLP_TRACE_ID.code(), ConditionOp.eq, traceId)
                .sort(EntityMeta.TraceRelation.KEYWORDS.code(), "desc")
                .pageNo(2).pageSize(1).build());
        assertThat(page.getSummary().getTotal()).isEqualTo(2);
        assertThat(page.getRows()).extracting(TraceRelationEntity::getKeywords).containsExactly("pid-1-" + traceId);

        // Both rows carry the old my-trace id and chain id 7, so both move to the merged id and 2
        // is reported.
        assertThat(traceRelationDao.updateMyTraceIds("merged-" + traceId, List.of(myTraceId), 7L)).isEqualTo(2);
        assertThat(traceRelationDao.findByMyTraceId("merged-" + traceId)).hasSize(2);
        assertThat(traceRelationDao.findByMyTraceId(myTraceId)).isEmpty();
    }

    @Test
    void oqsEntityFoundThroughAMapperByCondition() {
        // Eight characters of a UUID keep this run's event types apart from those of other runs.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        Event first = event("a_" + suffix, "manual");
        Event second = event("b_" + suffix, "系统自动根据环节生成");
        Long firstId = eventMapper.insert(first);
        Long secondId = eventMapper.insert(second);

        assertThat(eventMapper.findOneByEventType("a_" + suffix).getId()).isEqualTo(firstId);
        // The first event is the only one of its type, so leaving its own id out finds nothing.
        assertThat(eventMapper.findOneExcludeId(firstId, "a_" + suffix)).isNull();
        assertThat(eventMapper.findByIds(List.of(firstId, secondId))).hasSize(2);

        Event filter = new Event();
        filter.setEventType("b_" + suffix);
        // Though the second event was inserted, a filter on its type gives an empty page while the
        // first's type gives the first; besides type, the two differ only in description.
        assertThat(eventMapper.findPageByEvent(filter, 1L, 1, 10).getRows()).isEmpty();
        filter.setEventType("a_" + suffix);
        assertThat(eventMapper.findPageByEvent(filter, 1L, 1, 10).getRows())
                .extracting(Event::getId).containsExactly(firstId);
    }

    private static Event event(String type, String description) {
        Event event = new Event();
        event.setEventType(type);
        event.setEventName(type);
        event.setDescription(description);
        return event;
    }
}
