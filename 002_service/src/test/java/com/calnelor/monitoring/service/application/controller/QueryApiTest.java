/*
 * Seeds one shared fixture through the mappers and DAOs, then reads it back through the GET and
 * POST query endpoints. The fixture holds two events in two segments, a two-segment chain, a
 * two-event event chain, and monitor points of one trace with its trace relations and status.
 * Every code carries a random suffix, so rows from other runs do not match. Requests go through
 * call, which always sends a fixed token, and get, which also requires code 1 and returns only the
 * result node. Some tests add rows of their own on top of the fixture.
 */
package com.calnelor.monitoring.service.application.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.monitoring.service.ServiceTestBase;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventChainMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.NodeRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentAttributeMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.JanusMappingDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceStatusDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.JanusMappingEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.EventChain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.NodeRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Segment;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.SegmentAttribute;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** The query API over events, segments, chains and a trace made through the mappers and DAOs. */
class QueryApiTest extends ServiceTestBase {

    private static final String API = "/api/monitoring-platform/v1/";
    /**
     * Drawn once per class load. Being static, it and the ids below outlive the per-test instances
     * JUnit creates, which is what lets data() seed only once.
     */
    private static final String S = UUID.randomUUID().toString().substring(0, 8);
    /**
     * The my-trace id that ties the trace status and every trace relation together; tests pass it
     * as traceId.
     */
    private static final String MY = "my-" + S;
    /**
     * Null until the first data() run; e1 doubles as the already-seeded flag.
     */
    private static Long e1, e2, s1, s2, chainId, eventChainId;

    @Autowired private TestRestTemplate rest;
    @Autowired private EventMapper eventMapper;
    @Autowired private SegmentMapper segmentMapper;
    @Autowired private SegmentAttributeMapper segmentAttributeMapper;
    @Autowired private ChainMapper chainMapper;
    @Autowired private EventChainMapper eventChainMapper;
    @Autowired private NodeRelationMapper nodeRelationMapper;
    @Autowired private MonitorPointDao monitorPointDao;
    @Autowired private TraceRelationDao traceRelationDao;
    @Autowired private TraceStatusDao traceStatusDao;
    @Autowired private JanusMappingDao janusMappingDao;

    @BeforeEach
    void data() {
        // JUnit runs @BeforeEach before every test on a new instance, so this guard on a static id
        // limits seeding to once per class.
        if (null != e1) {
            return;
        }
        e1 = event("q_created_" + S, "订单创建");
        e2 = event("q_issued_" + S, "发票开具");
        s1 = segment("q_seg_a_" + S, "下单", e1);
        s2 = segment("q_seg_b_" + S, "开票", e2);
        Chain chain = new Chain();
        chain.setChain("q_chain_" + S);
        chain.setChainName("开票链路");
        chain.setProductLine("tax");
        chain.setIndexDataType("pid");
        chain.setEnabled(true);
        chainId = chainMapper.insert(chain);
        // Each segment is linked both ways. s1 has no prev and s2 as next, and s2 has s1 as prev
        // and no next, giving the order s1, s2.
        relation(chainId, "eventGroupChain", s1, null, s2);
        relation(chainId, "eventGroupChain", s2, s1, null);
        EventChain eventChain = new EventChain();
        eventChain.setChain("q_echain_" + S);
        eventChain.setChainName("事件链路");
        eventChainId = eventChainMapper.insert(eventChain);
        relation(eventChainId, "eventChain", e1, null, e2);
        relation(eventChainId, "eventChain", e2, e1, null);
        // The global chain code has no suffix, so a row left by an earlier run is reused rather
        // than inserted again.
        if (null == chainMapper.findOneByChain("global_chain_xforce")) {
            Chain global = new Chain();
            global.setChain("global_chain_xforce");
            global.setEnabled(true);
            relation(chainMapper.insert(global), "eventGroupChain", segment("global_seg_tax", "税务"), null, null);
        }
        // Current time truncated to whole seconds, minus 90 000 ms. The second point lies exactly
        // 90 000 ms later, which progress reports for the second segment as 1分30秒.
        long t0 = System.currentTimeMillis() / 1000 * 1000 - 90_000L;
        // Carries a client interval of 5000 ms, which the event details report for s1 as 5秒. Its
        // index data names the pid the trace status holds.
        Long mp1 = point("otlp-" + S, "q_created_" + S, "success", t0, "pid:P-" + S, 5000L);
        Long mp2 = point("otlp-" + S, "q_issued_" + S, "failed", t0 + 90_000L, "pid:P-" + S + ";invoice:N-" + S + ",C1", null);
        // Two pid relations point at mp1 with different keywords. multi-attribute returns only P-,
        // the status's pid, so the P2- relation is the one it leaves out.
        trace("P-" + S, "pid", mp1);
        trace("P2-" + S, "pid", mp1);
        trace("N-" + S + ",C1", "invoice", mp2);
        // This status row is what resolves MY to the chain and its pid and invoice. Endpoints
        // taking a traceId with no such row refuse it, as the none cases below show.
        TraceStatusEntity status = new TraceStatusEntity();
        status.setMyTraceid(MY);
        status.setChain("q_chain_" + S);
        status.setChainId(chainId);
        status.setIndexDataType("pid");
        status.setPid("P-" + S);
        status.setInvoiceNo("N-" + S);
        status.setInvoiceCode("C1");
        traceStatusDao.insert(status);
    }

    @Test
    void chainsListsTheEnabledChains() {
        assertThat(get("chain/chains").findValuesAsText("chain")).contains("q_chain_" + S);
    }

    @Test
    void segmentEventsOfTheGivenSegments() {
        assertThat(get("event/segment-events?segmentIds=" + s1 + "," + s2).findValuesAsText("eventType"))
                .containsExactlyInAnyOrder("q_created_" + S, "q_issued_" + S);
    }

    @Test
    void eventDetailsGiveStatusAndIntervalOrRefuseAMissingTrace() {
        // s1 holds only e1, whose point succeeded with a 5000 ms client interval. s2 holds only
        // e2, whose point failed.
        JsonNode first = get("event/details?segmentId=" + s1 + "&traceId=" + MY).get(0);
        assertThat(first.get("businessStatus").asText()).isEqualTo("成功");
        assertThat(first.get("interval").asText()).isEqualTo("5秒");
        assertThat(get("event/details?segmentId=" + s2 + "&traceId=" + MY).get(0).get("businessStatus").asText()).isEqualTo("失败");
        assertThat(call(HttpMethod.GET, "event/details?segmentId=" + s1 + "&traceId=none", null).get("message").asText())
                .isEqualTo("业务链路[none]无效");

        // not received: an event with no point in the trace, and one whose points carry only another pid
        Long s3 = segment("q_seg_c_" + S, "收票", event("q_unseen_" + S, "未收事件"), event("q_other_" + S, "他单事件"));
        // The point is in the same otlp trace, but its pid P9- is not the status's pid, so
        // q_other_ still counts as not received.
        MonitorPointEntity otherPid = new MonitorPointEntity();
        otherPid.setTraceId("otlp-" + S);
        otherPid.setEventType("q_other_" + S);
        otherPid.setBusinessStatus("success");
        otherPid.setPid("P9-" + S);
        otherPid.setBusinessTime(new Date());
        monitorPointDao.insert(otherPid);
        JsonNode details = get("event/details?segmentId=" + s3 + "&traceId=" + MY);
        assertThat(details.findValuesAsText("eventType")).containsExactlyInAnyOrder("q_unseen_" + S, "q_other_" + S);
        assertThat(details.findValuesAsText("businessStatus")).containsOnly("未收到");
    }

    @Test
    void eventsArePaged() {
        JsonNode page = get("event/events?eventType=q_issued_" + S + "&current=1&size=5");
        // Only e2 has this exact event type, so the page totals 1 row.
        assertThat(page.get("summary").get("total").asLong()).isEqualTo(1);
        assertThat(page.get("rows").get(0).get("id").asLong()).isEqualTo(e2);
    }

    @Test
    void groupsArePaged() {
        JsonNode page = get("event/groups?groupCode=q_seg_b_" + S);
        assertThat(page.get("rows").get(0).get("groupName").asText()).isEqualTo("开票");
    }

    @Test
    void eventChainOfBothTypesWithLevelsAndNamesOrRefusesABadType() {
        JsonNode events = get("event-chain/eventChain/" + eventChainId).get("relations");
        assertThat(events.findValuesAsText("nodeName")).containsExactly("订单创建", "发票开具");
        // Levels are numbers that findValuesAsText renders as text. e1 has no prev and is level 0;
        // e2 follows it and is level 1.
        assertThat(events.findValuesAsText("level")).containsExactly("0", "1");
        JsonNode segments = get("event-chain/eventGroupChain/" + chainId).get("relations");
        assertThat(segments.findValuesAsText("node")).containsExactly("q_seg_a_" + S, "q_seg_b_" + S);
        // A type path segment other than eventChain or eventGroupChain is refused with a message.
        assertThat(call(HttpMethod.GET, "event-chain/other/" + chainId, null).get("message").asText()).isEqualTo("链路类型错误");
    }

    @Test
    void progressGivesEachSegmentsStatusAndIntervalOrRefusesAMissingTrace() {
        JsonNode relations = get("event-flow/progress?chain=q_chain_" + S + "&traceId=" + MY).get("relations");
        // Statuses come in chain order, s1 first, whose event succeeded, then s2, whose event
        // failed.
        assertThat(relations.findValuesAsText("receiveStatus")).containsExactly("2", "3");
        // The interval of s2 is the 90 000 ms gap between the business times of the two seeded
        // points.
        assertThat(relations.get(1).get("interval").asText()).isEqualTo("1分30秒");
        assertThat(call(HttpMethod.GET, "event-flow/progress?chain=q_chain_" + S + "&traceId=none", null).get("message").asText())
                .contains("my-traceId[none]");

        // a segment after one with no events has no interval
        Chain chain = new Chain();
        chain.setChain("q_chain_e_" + S);
        chain.setEnabled(true);
        Long id = chainMapper.insert(chain);
        // The segment has no events, so s2, which follows it, has no earlier time to measure from
        // and reports 0.
        Long empty = segment("q_seg_e_" + S, "空环节");
        relation(id, "eventGroupChain", empty, null, s2);
        relation(id, "eventGroupChain", s2, empty, null);
        assertThat(get("event-flow/progress?chain=q_chain_e_" + S + "&traceId=" + MY).get("relations").get(1).get("interval").asText()).isEqualTo("0");
    }

    @Test
    void globalProgressMarksTheProductLineSegment() {
        // Reads the global chain seeded in data(), whose first node is the global_seg_tax segment.
        JsonNode relations = get("event-flow/global-progress?traceId=" + MY).get("relations");
        assertThat(relations.get(0).get("node").asText()).isEqualTo("global_seg_tax");
        assertThat(relations.get(0).get("receiveStatus").asInt()).isEqualTo(3);
    }

    @Test
    void chainsOfTheSegmentsProductLine() {
        assertThat(get("event-flow/chain?traceId=" + MY + "&segmentId=" + s1).findValuesAsText("chain")).contains("q_chain_" + S);
    }

    @Test
    void extensionKeysOfEachPoint() {
        assertThat(get("event-flow/extension-keys?traceId=" + MY).findValuesAsText("invoiceNo")).contains("N-" + S);
    }

    @Test
    void multiAttributeKeepsTheTracesPidAndItsInvoicesOrRefusesAnUnknownChain() {
        JsonNode result = get("event-flow/multi-attribute?chain=q_chain_" + S + "&traceId=" + MY);
        // toString gives compact JSON, so the comparison checks both the array form and its single
        // element.
        assertThat(result.get("pid").toString()).isEqualTo("[\"P-" + S + "\"]");
        assertThat(result.get("invoice").toString()).isEqualTo("[\"N-" + S + ",C1\"]");
        assertThat(call(HttpMethod.GET, "event-flow/multi-attribute?chain=nope&traceId=" + MY, null).get("message").asText())
                .isEqualTo("链路代码nope无效");
    }

    @Test
    void bindChainRewritesTheTracesPoints() {
        // Binding rewrites the chain of every point under the trace's otlp id, including the one
        // the event-details test adds, which is why containsOnly covers them all.
        assertThat(call(HttpMethod.POST, "event-flow/bind-chain", Map.of("chain", "q_echain_" + S, "traceId", MY)).get("code").asInt()).isEqualTo(1);
        assertThat(monitorPointDao.findByTraceIds(List.of("otlp-" + S))).extracting(MonitorPointEntity::getChain).containsOnly("q_echain_" + S);
    }

    @Test
    void tabsOnePerProductLine() {
        assertThat(get("statistics/tabs").findValuesAsText("productLine")).containsExactly("tax", "seller", "purchaser");
    }

    @Test
    void metricsCountSuccessfulPointsOfAPanelInTheTimeRange() {
        // A base time plus a random offset of up to 3e11 ms, truncated to whole seconds. This
        // keeps the panel's narrow time window clear of points from other runs.
        long at = 946684800000L + (long) (Math.random() * 3e11) / 1000 * 1000;
        // Two successes and one failure at the same instant; only the successes are counted,
        // giving 2.
        point("stat-" + S, "pur_publish_completed_janus", "success", at, null, null);
        point("stat-" + S, "pur_publish_completed_janus", "success", at, null, null);
        point("stat-" + S, "pur_publish_completed_janus", "failed", at, null, null);
        // The window starts one second before the points. Ending one second after includes all
        // three; ending at the start itself includes none, giving zero.
        String query = "statistics/metrics?productLine=purchaser&startDate=" + (at - 1000) + "&endDate=";
        assertThat(get(query + (at + 1000)).get(0).get("count").asLong()).isEqualTo(2);
        assertThat(get(query + (at - 1000)).get(0).get("count").asLong()).isZero();
    }

    @Test
    void addMappingStoresAJanusMapping() {
        // The result is the new row's id, which is then read back through the DAO.
        long id = call(HttpMethod.POST, "common/store/add-mapping", Map.of("msgId", "msg-" + S, "sqsId", "sqs-" + S)).get("result").asLong();
        assertThat(janusMappingDao.findOneById(id).getMsgId()).isEqualTo("msg-" + S);
    }

    @Test
    void clearDeletesOldRowsOfTheNamedDaoAndRefusesAnUnknownBean() {
        JanusMappingEntity old = new JanusMappingEntity();
        old.setMsgId("old-" + S);
        Long id = janusMappingDao.insert(old);
        // Backdated by 40 × 24 × 3600 × 1000 ms, that is 40 days. This is past the 30 days passed
        // to clear, and the date is set through an update after the insert.
        old.setCreateTime(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
        janusMappingDao.updateById(old);
        assertThat(call(HttpMethod.POST, "common/store/clear", Map.of("beanName", "janusMappingDao", "days", 30)).get("code").asInt()).isEqualTo(1);
        assertThat(janusMappingDao.findOneById(id)).isNull();
        // A bean name that resolves to no DAO answers code -1.
        assertThat(call(HttpMethod.POST, "common/store/clear", Map.of("beanName", "noSuchDao")).get("code").asInt()).isEqualTo(-1);
    }

    /**
     * Fails the test when code is not 1, using the whole body as the description, then returns
     * only the result node.
     */
    private JsonNode get(String path) {
        JsonNode body = call(HttpMethod.GET, path, null);
        assertThat(body.get("code").asInt()).as(body.toString()).isEqualTo(1);
        return body.get("result");
    }

    /**
     * Always sends a token for user 1 in tenant 1. The body is read as a JsonNode, so callers can
     * also inspect the code and message of refusals.
     */
    private JsonNode call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("x-access-token", "{\"id\":1,\"userName\":\"tester\",\"tenantId\":1}");
        return rest.exchange(API + path, method, new HttpEntity<>(body, headers), JsonNode.class).getBody();
    }

    /**
     * Every event and segment seeded here uses product line tax.
     */
    private Long event(String type, String name) {
        Event event = new Event();
        event.setEventType(type);
        event.setEventName(name);
        event.setProductLine("tax");
        return eventMapper.insert(event);
    }

    /**
     * Inserts the segment, then one attribute row per event id linking that event to it. With no
     * ids, the segment has no events.
     */
    private Long segment(String code, String name, Long... eventIds) {
        Segment segment = new Segment();
        segment.setGroupCode(code);
        segment.setGroupName(name);
        segment.setProductLine("tax");
        Long id = segmentMapper.insert(segment);
        for (Long eventId : eventIds) {
            SegmentAttribute attribute = new SegmentAttribute();
            attribute.setGroupId(id);
            attribute.setNodeId(eventId);
            segmentAttributeMapper.insert(attribute);
        }
        return id;
    }

    /**
     * prev and next are single ids or null, stored as their decimal strings.
     */
    private void relation(Long chain, String type, Long node, Long prev, Long next) {
        NodeRelation relation = new NodeRelation();
        relation.setChainId(chain);
        relation.setChainType(type);
        relation.setNodeId(node);
        relation.setPrevNodeIds(null == prev ? null : prev.toString());
        relation.setNextNodeIds(null == next ? null : next.toString());
        nodeRelationMapper.insert(relation);
    }

    /**
     * Both indexData and interval may be null. The interval goes into clientInterval, and the
     * business time is given in epoch milliseconds.
     */
    private Long point(String trace, String eventType, String status, long businessTime, String indexData, Long interval) {
        MonitorPointEntity point = new MonitorPointEntity();
        point.setTraceId(trace);
        point.setEventType(eventType);
        point.setBusinessStatus(status);
        point.setBusinessTime(new Date(businessTime));
        point.setIndexData(indexData);
        point.setClientInterval(interval);
        return monitorPointDao.insert(point);
    }

    /**
     * Every relation hangs off MY, the otlp id otlp- plus S, and the seeded chain. chainId must
     * therefore already be set when this is called.
     */
    private void trace(String keywords, String type, Long pointId) {
        TraceRelationEntity relation = new TraceRelationEntity();
        relation.setKeywords(keywords);
        relation.setMyTraceId(MY);
        relation.setOtlpTraceId("otlp-" + S);
        relation.setChainId(chainId);
        relation.setIndexDataType(type);
        relation.setMonitorPointId(pointId);
        traceRelationDao.insert(relation);
    }
}
