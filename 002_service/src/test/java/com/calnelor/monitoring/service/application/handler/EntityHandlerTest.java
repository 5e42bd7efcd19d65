/*
 * Drives the entity endpoints under /oqs/ with a fixed tenant token. A POST to an entity code
 * creates a row, PUT and DELETE with an id update and remove it, and a POST to code/query searches
 * with field conditions and sort orders. Answers are maps whose ok flag marks success and whose
 * value holds the new id, the changed-row count or a page of rows. Each test then checks the
 * stored effect through the mappers and DAOs. The trace tests seed their own chain, status,
 * relations and points through those same mappers.
 */
package com.calnelor.monitoring.service.application.handler;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.monitoring.service.ServiceTestBase;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainEventRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.NodeRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceStatusDao;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ChainType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.ChainEventRelation;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * The entity handlers, reached as the OQS host dispatches the front end's commands.
 */
class EntityHandlerTest extends ServiceTestBase {

    static final String TOKEN = "{\"id\":7,\"userName\":\"tester\",\"tenantId\":1001,\"tenantCode\":\"t1001\"}";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private EventMapper eventMapper;
    @Autowired
    private ChainMapper chainMapper;
    @Autowired
    private NodeRelationMapper nodeRelationMapper;
    @Autowired
    private ChainEventRelationMapper chainEventRelationMapper;
    @Autowired
    private MonitorPointDao monitorPointDao;
    @Autowired
    private TraceRelationDao traceRelationDao;
    @Autowired
    private TraceStatusDao traceStatusDao;

    /**
     * An instance field, so each test gets a fresh suffix and its codes do not clash with rows
     * from other tests or runs.
     */
    private final String sfx = UUID.randomUUID().toString().substring(0, 8);

    @SuppressWarnings("unchecked")
    private Map<String, Object> oqs(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("x-access-token", TOKEN);
        return rest.exchange("/oqs/" + path, method, new HttpEntity<>(body, headers), Map.class).getBody();
    }

    /**
     * Asserts ok is true and returns the value, the new id, as a string ready for paths and node
     * ids.
     */
    private String create(String code, Map<String, Object> body) {
        Map<String, Object> answer = oqs(HttpMethod.POST, code, body);
        assertThat(answer).containsEntry("ok", true);
        return String.valueOf(answer.get("value"));
    }

    /**
     * Shorthand for a single equality condition on one field with no sort.
     */
    private List<Map<String, Object>> query(String code, String field, Object value) {
        return query(code, Map.of("conditions", Map.of("fields", List.of(condition(field, "eq", value)))));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> query(String code, Map<String, Object> request) {
        Map<String, Object> answer = oqs(HttpMethod.POST, code + "/query", request);
        assertThat(answer).containsEntry("ok", true);
        // The page's rows sit under value.rows.
        return (List<Map<String, Object>>) ((Map<String, Object>) answer.get("value")).get("rows");
    }

    private static Map<String, Object> condition(String field, String operation, Object... values) {
        // Values always go as a list, so a range operation such as ge_le takes two.
        return Map.of("code", field, "operation", operation, "value", List.of(values));
    }

    private static Map<String, Object> node(String id, List<String> next) {
        // Every node gets an empty prev list and the flow id f plus its id. Only the next links
        // carry the order.
        return Map.of("nodeId", id, "flowId", "f" + id, "prevNodeIds", List.of(), "nextNodeIds", next);
    }

    @Test
    void eventCreateUpdateDelete() {
        String id = create("event", Map.of("eventType", "ev_" + sfx, "eventName", "E"));
        // An update answers the count of rows changed, 1 here.
        assertThat(oqs(HttpMethod.PUT, "event/" + id, Map.of("eventType", "ev2_" + sfx, "eventName", "E2"))).containsEntry("value", 1);
        assertThat(eventMapper.findOneByEventType("ev2_" + sfx).getEventName()).isEqualTo("E2");
        assertThat(oqs(HttpMethod.DELETE, "event/" + id, null)).containsEntry("value", 1);
        assertThat(eventMapper.findOneById(Long.valueOf(id))).isNull();
    }

    @Test
    void eventRefusals() {
        // Event types beginning with auto_ are refused. That prefix is what a segment's default
        // event receives, as the segment test shows.
        assertThat(oqs(HttpMethod.POST, "event", Map.of("eventType", "auto_" + sfx)))
                .containsEntry("ok", false).containsEntry("message", "事件类型不能以auto_开头");
        create("event", Map.of("eventType", "dup_" + sfx));
        // Creating a second event with an existing type is refused with a message naming that
        // type.
        assertThat(oqs(HttpMethod.POST, "event", Map.of("eventType", "dup_" + sfx)))
                .containsEntry("message", "事件类型[dup_" + sfx + "]已被[他人]注册!");
    }

    @Test
    void segmentWithDefaultEventCreateUpdateDelete() {
        // A minimal flow definition with one cell. After the create, its stored copy holds the
        // default event's id, as checked below.
        String flow = "{\"cells\":[{\"attrs\":{\"text\":{\"textWrap\":{}}}}]}";
        String id = create("segment", Map.of("groupCode", "sg_" + sfx, "groupName", "Seg", "productLine", "xforce",
                "isGenDefaultEvent", true, "flowDefinition", flow, "nodeRelation", List.of(Map.of("flowId", "f1"))));
        // isGenDefaultEvent makes an event whose type is auto_ plus the group code.
        Long autoId = eventMapper.findOneByEventType("auto_sg_" + sfx).getId();
        assertThat(query("segment", "id", id).get(0).get("flowDefinition").toString()).contains("\"id\":\"" + autoId + "\"");

        assertThat(oqs(HttpMethod.PUT, "segment/" + id, Map.of("groupCode", "sg2_" + sfx, "groupName", "Seg2",
                "isGenDefaultEvent", true, "flowDefinition", flow, "nodeRelation", List.of(Map.of("flowId", "f1")))))
                .containsEntry("value", 1);
        // Changing the group code drops the old default event and makes one under the new code,
        // named after the new group name.
        assertThat(eventMapper.findOneByEventType("auto_sg_" + sfx)).isNull();
        assertThat(eventMapper.findOneByEventType("auto_sg2_" + sfx).getEventName()).isEqualTo("Seg2");
        // the default event is made anew when the update sends no node relations
        assertThat(oqs(HttpMethod.PUT, "segment/" + id, Map.of("groupCode", "sg2_" + sfx, "groupName", "Seg2b",
                "isGenDefaultEvent", true, "flowDefinition", flow))).containsEntry("value", 1);
        assertThat(eventMapper.findOneByEventType("auto_sg2_" + sfx).getEventName()).isEqualTo("Seg2b");

        // a segment used in a chain is refused and keeps its default event
        String chain = create("chain", Map.of("chain", "sch_" + sfx, "productLine", "xforce", "nodeRelation", List.of(node(id, List.of()))));
        // The chain references the segment, so delete answers ok false and the default event
        // stays.
        assertThat(oqs(HttpMethod.DELETE, "segment/" + id, null)).containsEntry("ok", false);
        assertThat(eventMapper.findOneByEventType("auto_sg2_" + sfx)).isNotNull();
        // Removing the chain frees the segment, so the next delete succeeds and also removes the
        // default event.
        oqs(HttpMethod.DELETE, "chain/" + chain, null);

        assertThat(oqs(HttpMethod.DELETE, "segment/" + id, null)).containsEntry("value", 1);
        assertThat(eventMapper.findOneByEventType("auto_sg2_" + sfx)).isNull();
    }

    @Test
    void chainOverSegmentsSearchedWithItsEndEvent() {
        String a = create("event", Map.of("eventType", "ca_" + sfx, "eventName", "A"));
        String b = create("event", Map.of("eventType", "cb_" + sfx, "eventName", "B"));
        // Within the segment, a leads to b and b ends the flow.
        String seg = create("segment", Map.of("groupCode", "cs_" + sfx, "productLine", "xforce",
                "nodeRelation", List.of(node(a, List.of(b)), node(b, List.of()))));
        // endEventId marks b as the chain's terminal event.
        String chain = create("chain", Map.of("chain", "ch_" + sfx, "productLine", "xforce", "endEventId", b,
                "nodeRelation", List.of(node(seg, List.of()))));

        Map<String, Object> row = query("chain", "chain", "ch_" + sfx).get(0);
        // endEvent is shown as the event type and name joined by a space.
        assertThat(row).containsEntry("endEvent", "cb_" + sfx + " B");
        // Exactly one chain-event relation is terminal, the one for b.
        assertThat(chainEventRelationMapper.findByChainId(Long.valueOf(chain)))
                .filteredOn(ChainEventRelation::getTerminal).extracting(ChainEventRelation::getEventId).containsExactly(Long.valueOf(b));

        assertThat(oqs(HttpMethod.PUT, "chain/" + chain, Map.of("chainName", "renamed", "nodeRelation", List.of(node(seg, List.of())))))
                .containsEntry("value", 1);
        assertThat(chainMapper.findOneById(Long.valueOf(chain)).getChainName()).isEqualTo("renamed");
        // Event a still belongs to the segment, so its delete is refused.
        assertThat(oqs(HttpMethod.DELETE, "event/" + a, null)).containsEntry("ok", false);

        // a chain with no node relations stored gets the ones its update sends
        long bare = chainMapper.insert(Map.of("chain", "bare_" + sfx, "productLine", "xforce"));
        // The chain was inserted directly from a map of column values, bypassing the create
        // handler.
        assertThat(oqs(HttpMethod.PUT, "chain/" + bare, Map.of("nodeRelation", List.of(node(seg, List.of()))))).containsEntry("value", 1);
        assertThat(nodeRelationMapper.findByChainId(ChainType.EVENT_GROUP_CHAIN, bare)).extracting(r -> r.getNodeId()).containsExactly(Long.valueOf(seg));
        oqs(HttpMethod.DELETE, "chain/" + bare, null);

        // Deleting a chain removes both its node relations and its chain-event relations.
        assertThat(oqs(HttpMethod.DELETE, "chain/" + chain, null)).containsEntry("value", 1);
        assertThat(nodeRelationMapper.findByChainId(ChainType.EVENT_GROUP_CHAIN, Long.valueOf(chain))).isEmpty();
        assertThat(chainEventRelationMapper.findByChainId(Long.valueOf(chain))).isEmpty();

        // the segment's events can be deleted once the segment is
        assertThat(oqs(HttpMethod.DELETE, "segment/" + seg, null)).containsEntry("value", 1);
        assertThat(oqs(HttpMethod.DELETE, "event/" + a, null)).containsEntry("value", 1);
    }

    @Test
    void eventChainCreateUpdateDelete() {
        String a = create("event", Map.of("eventType", "ea_" + sfx));
        String b = create("event", Map.of("eventType", "eb_" + sfx));
        List<Map<String, Object>> nodes = List.of(node(a, List.of(b)), node(b, List.of()));
        String id = create("eventChain", Map.of("chain", "ec_" + sfx, "nodeRelation", nodes));
        // Event-chain nodes resolve to their event types.
        assertThat(nodeRelationMapper.findByChainId(ChainType.EVENT_CHAIN, Long.valueOf(id)))
                .extracting(r -> r.getNode()).containsExactlyInAnyOrder("ea_" + sfx, "eb_" + sfx);

        // An enabled event chain refuses deletion. Disabling it through an update lets the delete
        // pass, and its node relations go with it.
        assertThat(oqs(HttpMethod.PUT, "eventChain/" + id, Map.of("enabled", true, "nodeRelation", nodes))).containsEntry("value", 1);
        assertThat(oqs(HttpMethod.DELETE, "eventChain/" + id, null)).containsEntry("message", "已启用的链路不能直接删除!");
        assertThat(oqs(HttpMethod.PUT, "eventChain/" + id, Map.of("enabled", false))).containsEntry("value", 1);
        assertThat(oqs(HttpMethod.DELETE, "eventChain/" + id, null)).containsEntry("value", 1);
        assertThat(nodeRelationMapper.findByChainId(ChainType.EVENT_CHAIN, Long.valueOf(id))).isEmpty();
    }

    /** A trace of two points on a chain whose events are ordered b, a; plus a point of another trace. */
    private String seedTrace() {
        // Chain-event relations are inserted with event 2 before event 1, which is the order the
        // point search follows.
        long chainId = chainMapper.insert(Map.of("chain", "tc_" + sfx, "chainName", "Trace chain", "enabled", true));
        chainEventRelationMapper.insertBatch(List.of(relation(chainId, 2L), relation(chainId, 1L)));
        String myTraceId = "mt_" + sfx;
        // Start and end lie 65 000 ms apart, reported as the duration 1分5秒.
        traceStatusDao.insert(Map.of("myTraceid", myTraceId, "chain", "tc_" + sfx, "chainId", chainId, "pid", "P_" + sfx,
                "indexDataType", "pid", "startTime", new java.util.Date(0), "endTime", new java.util.Date(65000)));
        // Three points whose eventRelationId is n and event type e plus n, each with 65 000 ms as
        // client interval. Only the first two get trace relations under myTraceId, so the third
        // belongs to another trace.
        for (long n = 1; n <= 3; n++) {
            String traceId = "ot" + n + "_" + sfx;
            if (n < 3) {
                traceRelationDao.insert(Map.of("keywords", "P_" + sfx, "myTraceId", myTraceId, "otlpTraceId", traceId,
                        "indexDataType", "pid", "chainId", chainId));
            }
            monitorPointDao.insert(Map.of("traceId", traceId, "eventRelationId", n, "pid", "P_" + sfx, "eventType", "e" + n,
                    "clientInterval", 65000L));
        }
        return myTraceId;
    }

    private static ChainEventRelation relation(long chainId, long eventId) {
        ChainEventRelation relation = new ChainEventRelation();
        relation.setChainId(chainId);
        relation.setEventId(eventId);
        relation.setTerminal(false);
        return relation;
    }

    @Test
    void monitorPointSearchByMyTraceIdInChainOrder() {
        String myTraceId = seedTrace();
        List<Map<String, Object>> rows = query("monitorPoint", "myTraceId", myTraceId);
        // e3 has no relation to myTraceId and is absent. The others follow the chain's event
        // order: 2, then 1.
        assertThat(rows).extracting(r -> r.get("eventType")).containsExactly("e2", "e1");
        // 65 000 ms is 65 seconds, which formats as one minute and five seconds.
        assertThat(rows.get(0)).containsEntry("clientInterval", "1分5秒");
        // a trace id with no status or relation matches no monitor point
        assertThat(query("monitorPoint", "myTraceId", "none_" + sfx)).isEmpty();
    }

    @Test
    void monitorPointSearchWithARangeOnOneFieldSortedOnTwo() {
        seedTrace();
        // ge and le on the same field form the range 1 to 2, which leaves out e3. Sorting by
        // eventType descending then puts e2 before e1.
        List<Map<String, Object>> rows = query("monitorPoint", Map.of("conditions", Map.of("fields", List.of(condition("pid", "eq", "P_" + sfx),
                        condition("eventRelationId", "ge", "1"), condition("eventRelationId", "le", "2"))),
                "sort", List.of(Map.of("field", "eventType", "order", "desc"), Map.of("field", "traceId", "order", "desc"))));
        assertThat(rows).extracting(r -> r.get("eventType")).containsExactly("e2", "e1");
    }

    @Test
    void traceStatusSearchByPidWithChainNameAndDuration() {
        seedTrace();
        // In the row, chain shows the chain's name and chainCode shows its code.
        Map<String, Object> row = query("traceStatus", "pid", "P_" + sfx).get(0);
        assertThat(row).containsEntry("myTraceid", "mt_" + sfx).containsEntry("chain", "Trace chain")
                .containsEntry("chainCode", "tc_" + sfx).containsEntry("duration", "1分5秒");
    }

    @Test
    void unreceivedPdfPanelListsTheStatusesOfUnreceivedInvoicePairsOnly() {
        // A random base time, truncated to whole seconds, so the ±1000 ms window sees only this
        // test's points.
        long at = 946684800000L + (long) (Math.random() * 3e11) / 1000 * 1000;
        // issued (A,1), (B,2) and (A,2); the pdf of (A,2) came
        String[][] points = {{"A", "1", "client_issue_response"}, {"B", "2", "client_issue_response"},
                {"A", "2", "client_issue_response"}, {"A", "2", "tax_voucher_send2top"}};
        // Each point gets a relation keyed invoice number, a comma, then code. Each pair gets one
        // status; (A,2) appears twice, so its status is inserted only once.
        for (String[] point : points) {
            String no = point[0] + "_" + sfx;
            long mp = monitorPointDao.insert(Map.of("eventType", point[2], "businessStatus", "success", "businessTime", new java.util.Date(at)));
            traceRelationDao.insert(Map.of("keywords", no + "," + point[1], "myTraceId", "st_" + no + point[1], "indexDataType", "invoice", "monitorPointId", mp));
            if (null == traceStatusDao.findOneByTraceId("st_" + no + point[1])) {
                traceStatusDao.insert(Map.of("myTraceid", "st_" + no + point[1], "invoiceNo", no, "invoiceCode", point[1]));
            }
        }
        // type 1 selects the unreceived panel. All four points lie in the range, but (A,2) also
        // has the pdf send event, which leaves only (A,1) and (B,2).
        List<Map<String, Object>> rows = query("traceStatus", Map.of("conditions", Map.of("fields", List.of(condition("type", "eq", "1"),
                condition("businessTime", "ge_le", String.valueOf(at - 1000), String.valueOf(at + 1000))))));
        assertThat(rows).extracting(r -> r.get("myTraceid")).containsExactlyInAnyOrder("st_A_" + sfx + "1", "st_B_" + sfx + "2");
    }

    @Test
    void traceRelationSearch() {
        String myTraceId = seedTrace();
        // Only ot1 and ot2 are related to myTraceId; ot3 has a point but no relation.
        assertThat(query("traceRelation", "myTraceId", myTraceId)).extracting(r -> r.get("otlpTraceId"))
                .containsExactlyInAnyOrder("ot1_" + sfx, "ot2_" + sfx);
    }
}
